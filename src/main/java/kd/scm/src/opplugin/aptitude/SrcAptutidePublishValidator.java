/*
 * Validates publishing a qualification review for a project bill by running four independent
 * checks, each of which appends a localized message to one shared StringBuilder. validate calls
 * them in a fixed order and only afterwards marks the context failed, so every failing rule is
 * reported together in one message, concatenated without separators. The checks cover an existing
 * src_aptitudetask for the project, the isaptopen flag, the placement of aptitudedate between now
 * and stopbiddate, and the presence of suppliers of the configured kind. getOnPreparePropertys
 * names the two date fields that validAptitudeDate reads.
 */
package kd.scm.src.opplugin.aptitude;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 发布
 */
public class SrcAptutidePublishValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Lists aptitudedate and stopbiddate, the two bill fields that validAptitudeDate reads.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("aptitudedate");
        propertys.add("stopbiddate");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder sb = new StringBuilder();
        // 已存在发布数据，不允许发布
        validHasPublish(validatorData, sb);

        // 【项目开标】下的 是否开资审标 为【是】，不允许发布（提示：本项目已开资审标，请勿发布资质审查。）
        validAptOpenStatus(validatorData, sb);

        // 资审截止时间 应该晚于 当前时间，早于 投标截止时间
        validAptitudeDate(validatorData, sb);

        // 投标邀请供应商，报名供应商，回标供应商
        validSupplier(validatorData, sb);

        // An empty builder means every check passed, and the context is left as it was.
        if (sb.length() > 0) {
            validatorData.setSucced(false);
            validatorData.setMessage(sb.toString());
        }

    }

    /**
     * 是否已发布
     * 
     * @param validatorData
     * @param sb
     */
    public void validHasPublish(SrcValidatorData validatorData, StringBuilder sb) {
        // 判断已发布
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        //若已发布项目资审，提示，请先撤销发布后，再重新发布；
        if (QueryServiceHelper.exists("src_aptitudetask", qfilter.toArray())) {
            sb.append(ResManager.loadKDString("本项目已发布资审审查，请先撤销发布后，再重新发布。", "SrcAptutidePublishValidator_0",
                    "scm-src-opplugin", new Object[0]));
        }
    }

    /**
     * 开资审标状态
     * 
     * @param validatorData
     * @param sb
     */
    public void validAptOpenStatus(SrcValidatorData validatorData, StringBuilder sb) {
        // Delegates to PdsAptitudeUtils.isOpenApt with the isaptopen field name; a true result
        // blocks publishing.
        if (PdsAptitudeUtils.isOpenApt(validatorData.getBillObj(), "isaptopen")) {
            sb.append(ResManager.loadKDString("本项目已开资审标，请勿发布资质审查。", "SrcAptutidePublishValidator_1",
                    "scm-src-opplugin", new Object[0]));
        }
    }

    /**
     * 资审截止时间
     * 
     * @param validatorData
     * @param sb
     */
    public void validAptitudeDate(SrcValidatorData validatorData, StringBuilder sb) {
        Date aptitudedate = validatorData.getBillObj().getDate("aptitudedate");
        // Without a deadline both date rules are skipped, including the stopbiddate comparison.
        if (null == aptitudedate) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Strict comparison: a deadline equal to the current server time fails, as does any
        // earlier one.
        if (!aptitudedate.after(TimeServiceHelper.now())) {
            sb.append(String.format(
                    ResManager.loadKDString("资审截止时间(%1$s)应晚于当前时间。", "SrcAptutidePublishValidator_2",
                            "scm-src-opplugin", new Object[0]),
                    sdf.format(aptitudedate)));
        }

        Date stopbiddate = validatorData.getBillObj().getDate("stopbiddate");
        // Both date rules can fail at once and append two messages. A deadline equal to
        // stopbiddate fails here because before is strict, and a missing stopbiddate skips this
        // rule.
        if (null != stopbiddate && !aptitudedate.before(stopbiddate)) {
            sb.append(String.format(
                    ResManager.loadKDString("资审截止时间(%1$s)应早于投标截止时间(%2$s)。", "SrcAptutidePublishValidator_3",
                            "scm-src-opplugin", new Object[0]),
                    sdf.format(aptitudedate),
                    sdf.format(stopbiddate)));
        }
    }

    /**
     * 供应商
     * 
     * @param validatorData
     * @param sb
     */
    public void validSupplier(SrcValidatorData validatorData, StringBuilder sb) {
        // Supplier tables link to the project through billid rather than project.
        QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        // 若无报名供应商、邀请供应商、回标供应商，请勿发布资质审查
        String suppliertype = PdsCommonUtils.object2String(validatorData.getBillObj().get("suppliertype"), "2");
        //报名供应商、邀请供应商、回标供应商
        switch (suppliertype) {
            // suppliertype picks which table must hold at least one row for this project: 1 for
            // enrollment, 2 for invitation (also the fallback handed to object2String), and 3 for
            // bid-opening suppliers. Any other value appends nothing.
            case "1":
                if (!QueryServiceHelper.exists("src_enrollsupplier", qfilter.toArray())) {
                    sb.append(ResManager.loadKDString("本项目无报名供应商，请勿发布资质审查。", "SrcAptutidePublishValidator_4",
                            "scm-src-opplugin", new Object[0]));
                }
                break;
            case "2":
                if (!QueryServiceHelper.exists("src_supplierinvite", qfilter.toArray())) {
                    sb.append(ResManager.loadKDString("本项目无邀请供应商，请勿发布资质审查。", "SrcAptutidePublishValidator_5",
                            "scm-src-opplugin", new Object[0]));
                }
                break;
            case "3":
                if (!QueryServiceHelper.exists("src_bidopensupplier", qfilter.toArray())) {
                    sb.append(ResManager.loadKDString("本项目无回标供应商，请勿发布资质审查。", "SrcAptutidePublishValidator_6",
                            "scm-src-opplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

}
