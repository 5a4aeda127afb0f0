/*
 * When a purchase demand is audited, this handler creates a pre-project (src_preproject) from it
 * in three steps that share the context. initContext reloads the demand and its flow
 * configuration, and sets verifyOk to false for multi-scene demands or flows without a pre-project
 * node. createPreProject allocates an id, fills in and saves the pre-project, and reloads it into
 * the context. setDemandPushStatus links the demand back to the new project. The next step runs
 * only while verifyOk is true.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 采购申请审核时生成预立项
 *
 */
public class SrcDemandAuditCreatePreProject implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        //初始化上下文
        initContext(context);
        if(!context.isVerifyOk()){
            return;
        }
        createPreProject(context);
        if(!context.isVerifyOk()){
            return;
        }
        setDemandPushStatus(context);
    }

    public void initContext(ExtPluginContext context){
        // The full demand is reloaded by bill id and later replaces the context bill object. The
        // later steps read and save this loaded copy.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), "src_demand");
        //多场景时不生成预立项
        if(billObj.getBoolean("ismultiscene")){
            context.setVerifyOk(false);
            return;
        }
        long flowId = billObj.getLong("srctype2.id");
        QFilter qfilter = new QFilter("id","=",flowId);
        qfilter.and("entrynode.biznode","=", PdsBizNodeEnums.PREPROJECT.getId());
        //判断流程配置是否包含预立项节点
        DynamicObject flowObj = QueryServiceHelper.queryOne("pds_flowconfig", "entrynode.template.id", qfilter.toArray());
        // No row means the flow configuration has no node of the pre-project business node type.
        if(null == flowObj){
            context.setVerifyOk(false);
            return;
        }
        //获取存在预立项配置的流程类型
        flowObj = BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
        context.setTargetObj(flowObj);
        context.setBillObj(billObj);
    }

    public void createPreProject(ExtPluginContext context){
        DynamicObject billObj = context.getBillObj();
        //生成预立项单ID
        long projectId = SrcProjectUtil.createNewBillId("src_preproject", billObj.getString("sourcetype2.number"), billObj.getLong("srctype2.id"), true);
        if(projectId == 0){
            context.setVerifyOk(false);
            return;
        }
        context.setProjectId(projectId);
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_preproject");
        if(null == projectObj){
            context.setVerifyOk(false);
            return;
        }
        projectObj.set("bidname",billObj.getString("title"));
        projectObj.set("org",billObj.getLong("org.id"));
        projectObj.set("managetype", billObj.getString("srctype2.managetype"));
        projectObj.set("sourceclass", billObj.getLong("srctype2.sourceclass.id"));
        //设置默认业务类型
        SrcProjectUtil.setBizTypeDefaultValue(projectObj,billObj.getDynamicObject("biztype"));
        //取流程配置上第一个节点的模板
        long templateId = context.getTargetObj().getDynamicObjectCollection("entrynode").get(0).getLong("template.id");
        projectObj.set("template", templateId);
        projectObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        projectObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        projectObj.set("currentnode", PdsBizNodeEnums.PREPROJECT.getId());
        // The name is read from the currentnode reference that was just set.
        projectObj.set("currentnodename", projectObj.get("currentnode.name"));
        projectObj.set("source", context.getBillId());
        //设置场景
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entry");
        // The scene comes from the first demand entry only. A demand with no entries leaves the
        // scene unset.
        if(rows.size() > 0){
            projectObj.set("scene" ,rows.get(0).getPkValue());
        }
        projectObj.set("ispreproject","1");
        projectObj.set("createtime", billObj.get("createtime"));
        projectObj.set("creator", billObj.get("creator"));
        //生成阶段数据
        SrcProjectUtil.createEntryData(projectObj);
        PdsCommonUtils.saveDynamicObjects(projectObj);
        // The project is reloaded after the save so the context holds the stored record.
        // setDemandPushStatus reads its billno from that record.
        projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_preproject");
        context.setProjectObj(projectObj);
    }

    public void setDemandPushStatus(ExtPluginContext context){
        DynamicObject billObj = context.getBillObj();
        //设置父级ID
        billObj.set("parentid", context.getProjectId());
        // 源单实体
        billObj.set("pentitykey", "src_preproject");
        // 当前实体
        billObj.set("entitykey", "src_demand_comp");
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entry");
        // Only the first demand entry gets scene status "B" and the project link. With no entries,
        // only the header fields are set.
        if(rows.size() > 0){
            //设置场景状态
            rows.get(0).set("scenestatus", "B");
            //设置采购申请单分录上的场景项目；
            rows.get(0).set("project", context.getProjectId());
            //设置采购申请单上的场景项目号
            rows.get(0).set("projectno", context.getProjectObj().getString("billno"));
        }
        PdsCommonUtils.saveDynamicObjects(billObj);
    }
}
