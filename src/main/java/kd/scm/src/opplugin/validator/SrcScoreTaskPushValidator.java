/*
 * Checks the bid-evaluation settings before scoring tasks are pushed. The src_bidopenconfig rows
 * linked to this bill by billid must exist, and each must carry a scheme. Then the
 * src_bidopen_config component data for the bill is loaded through TemplateUtil and run through
 * SrcCommonValidatorHelper's "submit" validation. Each early return reports only one problem at a
 * time.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 推送评分任务校验
 */
public class SrcScoreTaskPushValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {       
        DynamicObject billObj = context.getBillObj();
        // billid ties the config rows to this bill's primary key.
        QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        // This component name is used for the component data load and the submit validation. The
        // F7 name on the next line is the entity queried directly.
        String cfgEntityName = "src_bidopen_config";
        String cfgEntityNameF7 = "src_bidopenconfig";
        DynamicObjectCollection rows = 
                QueryServiceHelper.query(cfgEntityNameF7, "scheme.id", qFilter.toArray());
        if (rows.size() == 0) {
            getUnSuccedResult(context, 
                    ResManager.loadKDString("评标设置不能为空。", "SrcScoreTaskPushValidator_0", "scm-src-opplugin"));
            return;
        }
        // A scheme.id of 0 means a row has no scheme. Any such row fails, even if other rows have
        // one.
        if (rows.stream().anyMatch(e -> e.getLong("scheme.id") == 0L)) {
            getUnSuccedResult(context, 
                    ResManager.loadKDString("评标方案不能为空。", "SrcScoreTaskPushValidator_1", "scm-src-opplugin"));
            return;
        }
        DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), 
                billObj.getDataEntityType().getName(), cfgEntityName);
        // The current view is passed so the helper can validate with "submit" as the operation.
        String message = SrcCommonValidatorHelper.validate(cfgObj, cfgEntityName, "submit", context.getView());
        // A null or empty message means the component passed.
        if(null != message && message.length() > 0) {// 评标设置组件校验未通过
            this.getUnSuccedResult(context, message);
        }
    }
}
