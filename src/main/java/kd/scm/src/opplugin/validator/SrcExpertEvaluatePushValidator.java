/*
 * Collects every problem with an evaluation bill before submit into one message. The checks cover
 * a blank period, a start date not before the end date, a blank scoretype, and missing or
 * incomplete evaluation config rows. They also include the submit checks that
 * SrcCommonValidatorHelper reports for the src_evaluateconfig and src_evaluateexpert component
 * data. Checking does not stop at the first problem, and the message and failed flag are set once
 * at the end.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 考评提交时校验：
 * 检查考评周期、评分方式、考评时间，以及系统自带字段不能为空；
 * 
 */
public class SrcExpertEvaluatePushValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        StringBuilder message = new StringBuilder();

        DynamicObject billObj = context.getBillObj();

        if (StringUtils.isBlank(billObj.get("period"))) {
            message.append(ResManager.loadKDString("考评周期不能为空。",
                    "SrcExpertEvaluatePushValidator_0", "scm-src-opplugin", new Object[0]));
        }

        Date datefrom = billObj.getDate("datefrom");
        Date dateto = billObj.getDate("dateto");
        // Equal dates also fail, because before is strict. If either date is null, the order check
        // is skipped.
        if (null != datefrom && null != dateto && !datefrom.before(dateto)) {
            message.append(ResManager.loadKDString("“考评期间从”应早于“考评期间至”。",
                    "SrcExpertEvaluatePushValidator_4", "scm-src-opplugin", new Object[0]));
        }

        // 评分方式为空时按线上评分继续校验
        String scoretype = PdsCommonUtils.object2String(billObj.get("scoretype"), "");
        if (StringUtils.isBlank(scoretype)) {
            message.append(ResManager.loadKDString("评分方式不能为空。",
                    "SrcExpertEvaluatePushValidator_1", "scm-src-opplugin", new Object[0]));
            // Defaulting to 1 lets the scheme and grading-scheme check below still run on a bill
            // with a blank scoring type, alongside the blank-type message.
            scoretype = "1";
        }

        DynamicObjectCollection rows = null;

        QFilter qFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        rows = QueryServiceHelper.query("src_evaluateconfigf7", "scheme.id,gradescheme.id", qFilter.toArray());

        // Only the first config row's scheme is tested here. With no rows, the anyMatch below
        // finds nothing, so only this message is added.
        if (rows.size() == 0 || rows.get(0).getLong("scheme.id") == 0L) {
            message.append(ResManager.loadKDString("专家考评设置不能为空。",
                    "SrcExpertEvaluatePushValidator_2", "scm-src-opplugin", new Object[0]));
        }

        // For scoretype 1, any row lacking either id adds this message. A first row without a
        // scheme therefore yields both this message and the previous one.
        if ("1".equals(scoretype)
                && rows.stream().anyMatch(e -> e.getLong("scheme.id") == 0L || e.getLong("gradescheme.id") == 0L)) {
            message.append(ResManager.loadKDString("线上评分，考评方案和分级方案都不能为空。",
                    "SrcExpertEvaluatePushValidator_3", "scm-src-opplugin", new Object[0]));
        }

        // Component data is fetched by the bill's primary key and entity name. A null or empty
        // result from the helper adds nothing.
        DynamicObject cfgObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj),
                billObj.getDataEntityType().getName(), "src_evaluateconfig");
        String info = SrcCommonValidatorHelper.validate(cfgObj, "src_evaluateconfig", "submit", context.getView());
        if (null != info && info.length() > 0) {
            message.append(info);
        }

        DynamicObject expertObj = TemplateUtil.getComponentData(SrmCommonUtil.getPkValue(billObj),
                billObj.getDataEntityType().getName(), "src_evaluateexpert");
        info = SrcCommonValidatorHelper.validate(expertObj, "src_evaluateexpert", "submit", context.getView());
        if (null != info && info.length() > 0) {
            message.append(info);
        }

        if (message.length() > 0) {
            context.setMessage(message.toString());
            context.setSucced(false);
        }
    }
}
