/*
 * Forbids the operation while the project's bid deadline has not yet passed. For a
 * src_supplier_select2 bill, the parent project's src_project_base record is loaded first. It then
 * replaces the bill in the context, so the context carries the project from then on. A deadline
 * that is null, or not before SrcDateUtils.getMaxDate(), counts as no deadline.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Description: 截标时间
 */
public class SrcStopBidDateValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        DynamicObject billObj = context.getBillObj();
        long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
        // Other entities are expected to carry stopbiddate themselves, with their primary key as
        // the project id.
        if ("src_supplier_select2".equals(billObj.getDataEntityType().getName())) {
            projectId = PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"));
            billObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project_base");
            context.setBillObj(billObj);
        }

        Date stopbiddate = billObj.getDate("stopbiddate");
        Date now = TimeServiceHelper.now();

        Date maxDate = SrcDateUtils.getMaxDate();

        // 截标时间未到时不允许操作
        if (stopbiddate != null && stopbiddate.before(maxDate) && now.before(stopbiddate)) {
            context.setMessage(
                    String.format(ResManager.loadKDString("%1$s截标时间未到，不允许进行此操作。", "SrcStopBidDateValidator_2", "scm-src-opplugin", new Object[0]),
                            DateUtil.date2str(stopbiddate, "yyyy-MM-dd HH:mm:ss")));
            context.setSucced(false);
            return;
        }
    }
}
