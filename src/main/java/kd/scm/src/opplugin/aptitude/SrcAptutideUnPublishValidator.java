/*
 * Validates withdrawing a published qualification review by running three checks that append
 * localized messages to a shared StringBuilder. If anything was appended, it then fails the
 * context once with the combined text. It refuses when the isaptopen flag shows the review bid is
 * open, when no published src_aptitudetask exists for the project, or when a task already carries
 * a supplier reply at or past submit status.
 */
package kd.scm.src.opplugin.aptitude;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 撤销发布
 */
public class SrcAptutideUnPublishValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("aptitudedate");
        propertys.add("stopbiddate");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder sb = new StringBuilder();
        //【项目开标】下的 是否开资审标 为【是】，不允许撤销发布（提示：本项目已开资审标，请勿撤销发布资质审查。）
        validAptOpenStatus(validatorData, sb);

        //若项目未发布资审审查，提示：本项目未发布资审审查，无需撤销发布。
        validHasPublish(validatorData, sb);

        //若发布的项目资审，有回复资审节点数据，提示：本项目已有供应商回复资审审查，请勿撤销发布。
        validSupplierReply(validatorData, sb);

        // All three checks always run, so several reasons can appear in one message.
        if (sb.length() > 0) {
            validatorData.setSucced(false);
            validatorData.setMessage(sb.toString());
        }

    }

    /**
     * 开资审标状态
     * 
     * @param validatorData
     * @param sb
     */
    public void validAptOpenStatus(SrcValidatorData validatorData, StringBuilder sb) {
        if (PdsAptitudeUtils.isOpenApt(validatorData.getBillObj(), "isaptopen")) {
            sb.append(ResManager.loadKDString("本项目已开资审标，请勿撤销发布资质审查。", "SrcAptutideUnPublishValidator_0",
                    "scm-src-opplugin", new Object[0]));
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
        // Unlike the publish check, only tasks with isaptitude equal to "1" count as published
        // here.
        qfilter.and("isaptitude", "=", "1");
        if (!QueryServiceHelper.exists("src_aptitudetask", qfilter.toArray())) {
            sb.append(ResManager.loadKDString("本项目未发布资审审查，无需撤销发布。", "SrcAptutideUnPublishValidator_1",
                    "scm-src-opplugin", new Object[0]));
        }
    }

    public void validSupplierReply(SrcValidatorData validatorData, StringBuilder sb) {
        //查询是否有供应回复资质审查数据
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        // The filters combine as project AND (cfmstatus >= submit OR entryentity.entrystatus >=
        // submit). A task whose header is still below submit is therefore still found when an
        // entry row has reached submit.
        QFilter cfmFilter = new QFilter("cfmstatus", ">=", BillStatusEnum.SUBMIT.getVal());
        cfmFilter.or("entryentity.entrystatus", ">=", BillStatusEnum.SUBMIT.getVal());
        qfilter.and(cfmFilter);
        //若发布的项目资审，有回复资审节点数据，提示：本项目已有供应商回复资审审查，请勿撤销发布。
        if (QueryServiceHelper.exists("src_aptitudetask", qfilter.toArray())) {
            sb.append(ResManager.loadKDString("本项目已有供应商回复资审审查，请勿撤销发布。", "SrcAptutideUnPublishValidator_2",
                    "scm-src-opplugin", new Object[0]));
        }
    }
}
