/*
 * Pushes demand applications into sourcing project bills. onPreparePropertys loads the fields that
 * the checks and the conversion read. beforeExecuteOperationTransaction cancels the whole
 * operation when src_project has no code rule; otherwise it filters each valid demand through
 * isAllowPush, which checks audit status and decision result, and hands the accepted demands to
 * createProject. createProject fills a SrcBotpContext with source, target and purchase-list keys
 * and runs SrcBotpUtils.createProject. Its result map goes back through the interaction context of
 * the operation result.
 */
package kd.scm.src.opplugin.convert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.srcbotp.SrcBotpContext;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

/**
 * 需求申请单-立项单转换构件
 */
public class SrcDemandToProjectBOTP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // A set is used so that repeated keys, such as title listed twice, are added to the field
        // keys once.
        Set<String> fieldSet = new HashSet<>();
        Collections.addAll(fieldSet,
            "billstatus", "purdecision", "decision", "sumamount", "sumtaxamount", "entry",
                "sceneno_des1");
        Collections.addAll(fieldSet, "title","isspecial","srcemotion","signingcycle","region","chassisttype","currency","title","purorg",
            "busitype","busiarea","place","servicetype");
        Collections.addAll(fieldSet, "entryentityyear", "entryentity", "category3", "category2", "indicate1",
            "amount", "biztype");
        Collections.addAll(fieldSet, "resultstatus", "istemppush", "tempreason");
        e.getFieldKeys().addAll(fieldSet);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Reads the isdecision parameter; when it is false, isAllowPush also checks each demand's
        // decision result.
        Boolean isdecision = PdsCommonUtils.object2Boolean(ParamUtil.getParamObj("0DUM2+6E41IA", "isdecision"));
        // A blank src_project object is created only so that a code rule can be looked up for that
        // entity; a null rule cancels the push before any demand is examined.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("src_project");
        CodeRuleInfo codeRule =
            CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        if (null == codeRule) {
            FormMetadata metaData = PdsMetadataUtil.getFormMetaData("src_project");
            String entityName = metaData.getName().toString();
            e.setCancelMessage(
                String.format(ResManager.loadKDString("请启用%1$s的编码规则，否则无法下推。", "SrcDemandToProjectBOTP_1", "scm-src-opplugin", new Object[0]), entityName));
            e.setCancel(true);
            return;
        }
        // Demands failing isAllowPush are left out; isAllowPush also sets the cancel flag and
        // message on the operation args.
        List<DynamicObject> demandObjs = new ArrayList<>(e.getValidExtDataEntities().size());
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject demandObj = dataEntity.getDataEntity();
            if (isAllowPush(e, demandObj, isdecision)) {
                demandObjs.add(demandObj);
            }
        }
        if (demandObjs.size() > 0) {
            InteractionContext interactionContext = new InteractionContext();
            SrcBotpContext context = SrcBotpUtils.getContextInstance();
            // The sourcetype option value, null when not given, and the to-quote status as entry
            // status are placed in the context passed to createProject.
            String sourceType = this.getOption().getVariableValue("sourcetype", null);
            context.setSourceType(sourceType);
            context.setEntryStatus(ProjectStatusEnums.TOQUOTE.getValue());
            createProject(demandObjs, interactionContext, context);
            // The interaction context carries back the result map that createProject set.
            this.getOperationResult().setInteractionContext(interactionContext);
        }
    }

    /**
     * Returns true when no purchase decision is required, when the result status is "B" or "D", or
     * when temporary push is set with a non-empty reason and the result is not rejected ("C");
     * otherwise it sets the cancel message and returns false.
     */
    private boolean verifyIsDecisionResult(DynamicObject demand, BeforeOperationArgs e) {
        boolean isdecisionresult = demand.getBoolean("purdecision");
        if (!isdecisionresult) {
            return true;
        }
        if (("B".equals(demand.getString("resultstatus"))) || ("D".equals(demand.getString("resultstatus")))) {
            return true;
        }
        // Temporary push needs both the flag and a non-empty reason; status C is excluded here, so
        // it falls through to the rejection message below.
        if (demand.getBoolean("istemppush") && !"C".equals(demand.getString("resultstatus"))
            && !StringUtils.isEmpty(demand.getString("tempreason"))) {
            return true;
        }
        // Status "C" is a rejected result and cannot be pushed even with temporary push.
        if (("C".equals(demand.getString("resultstatus")))) {
            e.setCancelMessage(ResManager.loadKDString("该项目的决议状态为不通过, 不允许下推正式寻源。", "SrcDemandToProjectBOTP_2", "scm-src-opplugin", new Object[0]));
            return false;
        }
        // Reached for any other status, such as an empty one, while a decision is required and
        // temporary push is not fully set.
        e.setCancelMessage(ResManager.loadKDString("该项目的决议状态为待评审,须设置为临时下推并填写临时下推原因, 否则不允许下推正式寻源。", "SrcDemandToProjectBOTP_3", "scm-src-opplugin", new Object[0]));
        return false;

    }

    /**
     * 校验申请单是否允许下推：须为已审核状态，且在需校验决议时决议结果允许下推
     */
    private boolean isAllowPush(BeforeOperationArgs e, DynamicObject demandObj, Boolean isdecision) {

        String billStatus = demandObj.getString("billstatus");
        // Only bill status C passes; any other value cancels with the not-audited message.
        if (!StringUtils.equals(billStatus, "C")) {
            e.setCancel(true);
            e.setCancelMessage(
                ResManager.loadKDString("单据状态不为审核，无法下推寻源立项单。", "SrcDemandToProjectBOTP_4", "scm-src-opplugin", new Object[0]));
            return false;
        }

        // verifyIsDecisionResult has already set its own cancel message; this line only adds the
        // cancel flag.
        if (!isdecision && !verifyIsDecisionResult(demandObj, e)) {
            e.setCancel(true);
            return false;
        }

        return true;
    }

    /*
     * 根据申请单及参数生成立项单，并拉取采购清单
     */
    private void createProject(List<DynamicObject> sourceObjs, InteractionContext interactionContext, SrcBotpContext context) {
        context.setSourceBill("src_demand");
        context.setTargetBill("src_project");
        context.setSourceObjs(sourceObjs);
        context.setBySceneItem(true);
        // The purchase-list source and target bills and entity keys tell
        // SrcBotpUtils.createProject where to read and write purchase list rows; the scene
        // template keys are derived from the selected demands.
        context.setPurlistSourceBill("src_demandf7two");
        context.setPurlistTargetBill("src_purlistcomptpl");
        context.setPentitykey("src_project");
        context.setEntitykeys(Collections.singletonList("src_purlist_stand"));
        context.setSceneEntitykeys(SrcBotpUtils.getPurListTpl4Scene(sourceObjs));
        // 调用下推公共方法
        SrcBotpUtils.createProject(context);

        // 返回下推结果的显示参数
        interactionContext.setCustShowParameter(context.getResultMap());
    }
}
