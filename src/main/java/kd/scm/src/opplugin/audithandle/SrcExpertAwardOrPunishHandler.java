/*
 * Writes the result of an audited expert award or punishment bill onto the enabled expert that the
 * bill names, and handles the unaudit of that bill. process reloads the bill, skips it when no
 * grade is set, and then fetches the expert through getExpertObj. updateExpert picks a path by
 * operation key: audit goes to auditHandle and every other key goes to unAuditHandle. The expert
 * is saved afterwards on both paths. The entity name tells an award from the other bill type, and
 * the expert records source bill type 2 or 3 to match.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.EvaluateGradeEnums;
import kd.scm.pds.common.expertitem.PdsExpertItemUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcExpertAwardOrPunishHandler implements IExtPluginHandler  {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        //1、取当前单据对象，未评价时跳过
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), context.getBillObj().getDataEntityType().getName() );
        context.setBillObj(billObj);
        // An ungraded bill leaves the expert untouched and nothing is saved.
        if(null == context.getBillObj().get("grade")) {
            return ;
        }
        //2、取专家与参数
        DynamicObject expertObj = this.getExpertObj(context);
        // If no enabled expert matches the bill's expert id, processing also ends without saving.
        if(null == expertObj)
            return ;
        //3、更新专家
        this.updateExpert(context, expertObj);
    }

    public void updateExpert(ExtPluginContext context, DynamicObject expertObj){
        DynamicObject billObj = context.getBillObj();
        // Any key other than audit, such as unaudit, takes the reverse path.
        if("audit".equals(context.getOperationKey())){
            this.auditHandle(billObj, expertObj);
        } else {
            this.unAuditHandle(billObj, expertObj);
        }

        PdsCommonUtils.saveDynamicObjects(expertObj);
    }

    public void auditHandle(DynamicObject billObj, DynamicObject expertObj){
        //写日志
        PdsExpertItemUtils.expertUpdateLog(expertObj,"audit");

        expertObj.set("evaluatedate", TimeServiceHelper.now());
        // The entity name decides which reference field is filled. srcbilltype 2 marks an award
        // and 3 marks the other type, and unAuditHandle checks the same pairs.
        if("src_expertaward".equals(billObj.getDataEntityType().getName())){
            expertObj.set("expertaward", SrmCommonUtil.getPkValue(billObj));
            expertObj.set("srcbilltype", "2");
        } else {
            expertObj.set("expertpunish", SrmCommonUtil.getPkValue(billObj));
            expertObj.set("srcbilltype", "3");
        }
        expertObj.set("evaluategrade", billObj.getLong("grade.id") );  //评价等级

		Object valueObj = billObj.get("grade.paramvalue");
		if(!StringUtils.isBlank(valueObj)) {
            //按等级参数（月数）设置暂停期间
            int month = Integer.parseInt(valueObj.toString());
			expertObj.set("pausefrom", TimeServiceHelper.now());
			expertObj.set("pauseto", DateUtil.addMonth(TimeServiceHelper.now(),month));
		} else {
			//未维护 清空
			expertObj.set("pausefrom", null);
			expertObj.set("pauseto", null);
		}
        // The terminate grade disables the expert as well as setting any pause period.
        if(EvaluateGradeEnums.TERMINATE.getId() == billObj.getLong("grade.id")){
            //已终止则标记为停用
            expertObj.set("enable", "0");
        }

    }

    public void unAuditHandle(DynamicObject billObj, DynamicObject expertObj){
        boolean isAllowUnAudit = false;
        if("src_expertaward".equals(billObj.getDataEntityType().getName())){
            // Unaudit only writes a log, and only when the expert's latest source is this same
            // bill. If another bill has since updated the expert, nothing is logged. The expert's
            // fields are left as they are.
            isAllowUnAudit = "2".equals(expertObj.getString("srcbilltype")) && SrmCommonUtil.getPkValue(billObj) == expertObj.getLong("expertaward.id");
        } else {
            isAllowUnAudit = "3".equals(expertObj.getString("srcbilltype")) && SrmCommonUtil.getPkValue(billObj) == expertObj.getLong("expertpunish.id");
        }
        if(isAllowUnAudit) {
            //写日志
            PdsExpertItemUtils.expertUpdateLog(expertObj,"unaudit");
        }
    }

    public DynamicObject getExpertObj(ExtPluginContext context) {
        // 取单据对应的启用专家
        QFilter qfilters = new QFilter("id", "=",
                context.getBillObj().getLong("expert.id"));
        // Only enabled experts are returned. A disabled expert yields null, and process then
        // stops.
        qfilters.and("enable", "=", "1");
        String selectFields = DynamicObjectUtil.getSelectfields("src_expert", false);
        return BusinessDataServiceHelper.loadSingle("src_expert", selectFields, qfilters.toArray());
    }

}
