/*
 * Checks that an aptitude-review bill can be pushed. The supplier source and the review method
 * must be set, the configuration rows must carry a scheme, and the configuration component must
 * pass the shared submit validation. Each failure appends its text, so one run reports every
 * problem, and only a non-empty message marks the context failed.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcAptitudeAuditPushValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        StringBuilder message = new StringBuilder();
        DynamicObject billObj = context.getBillObj();

        // 非资审单据时，按 pentitykey 重新加载单据
        if (!"src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) && !"src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())) {
            // Other bill types are reloaded by the same primary key from the entity named in their
            // pentitykey field, so the field reads below see an aptitude-review bill.
            billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), billObj.getString("pentitykey"));
        }
        if (StringUtils.isBlank(billObj.get("suppliertype"))) {
            message.append(ResManager.loadKDString("资审供应商来源不能为空。", "SrcAptitudeAuditPushValidator_0", "scm-src-opplugin"));
        }

        String aptitudetype = PdsCommonUtils.object2String(billObj.get("aptitudetype"), "");
        if (StringUtils.isBlank(aptitudetype)) {
            message.append(ResManager.loadKDString("资审方式不能为空。", "SrcAptitudeAuditPushValidator_1", "scm-src-opplugin"));
            // A blank method is reported and then treated as "1", so the online scheme check still
            // runs.
            aptitudetype = "1";
        }

        DynamicObjectCollection rows = null;
        QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        String cfgEntityName = "src_aptitudeconfig";
        String cfgEntityNameF7 = "src_aptitudeconfigf7";
        // src_aptitudeaudit2 uses the "2" configuration entities; other types use the default pair
        // for both the scheme query and the component lookup.
        if (billObj.getDataEntityType().getName().equals("src_aptitudeaudit2")) {
            cfgEntityName = "src_aptitudeconfig2";
            cfgEntityNameF7 = "src_aptitudeconfig2f7";
        }
        rows = QueryServiceHelper.query(cfgEntityNameF7, "scheme.id", qFilter.toArray());
        // Fails when there are no configuration rows or the first row has no scheme, where a
        // scheme id of 0 means unset.
        if (rows.size() == 0 || rows.get(0).getLong("scheme.id") == 0) {
            message.append(ResManager.loadKDString("资审设置不能为空。", "SrcAptitudeAuditPushValidator_2", "scm-src-opplugin"));
        }

        // For method "1", one row with scheme id 0 fails, even when it is not the first, so one
        // missing scheme can raise both messages.
        if (aptitudetype.equals("1") && rows.stream().anyMatch(e -> e.getLong("scheme.id") == 0)) {
            message.append(ResManager.loadKDString("线上资审，资审方案不能为空。", "SrcAptitudeAuditPushValidator_3", "scm-src-opplugin"));
        }

        DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj), billObj.getDataEntityType().getName(), cfgEntityName);
        // The helper validates the component for the "submit" operation, and any non-empty text it
        // returns is appended.
        String info = SrcCommonValidatorHelper.validate(cfgObj, cfgEntityName, "submit", context.getView());
        if (null != info && info.length() > 0) {
            message.append(info);
        }

        if (message.length() > 0) {
            context.setMessage(message.toString());
            context.setSucced(false);
        }
    }
}
