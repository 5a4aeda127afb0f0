/*
 * Requires the planned bid start time of a project that uses the bidding-rule component to be
 * later than both its enrolment deadline and its bid deadline. validate first checks the
 * template's component keys, then reads planopendate from src_vie_rule and replydate and
 * stopbiddate from src_project_base. Each deadline not before the start adds a message with both
 * times formatted as yyyy-MM-dd HH:mm:ss, and any message fails the result.
 */
package kd.scm.src.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 预计竞价开始时间与截止时间校验
 *
 */
public class SrcVieOpendateValidator implements ISrcValidator {

    @Override
    public void validate(SrcValidatorData context) {
        // 是否启用了“竞价规则”组件包
        List<String> compKeys = TemplateUtil.getCompKeyList(context.getBillObj());
        if (!compKeys.contains("src_vie_rule")) {
            return;
        }

        // 查询当前项目的“竞价规则”数据
        QFilter qfilter = new QFilter("id", "=", context.getBillObj().getPkValue());
        DynamicObject ruleObj = QueryServiceHelper.queryOne("src_vie_rule", "planopendate", qfilter.toArray());
        // A project with no rule record, or below with no base record, passes without any check.
        if (ruleObj == null) {
            return;
        }

        Date vieOpenDate = ruleObj.getDate("planopendate");
        // 预计竞价开始时间没有值，不用校验
        if (vieOpenDate == null) {
            return;
        }

        // 查询当前项目的截止时间
        DynamicObject baseObj = QueryServiceHelper.queryOne("src_project_base", "stopbiddate,replydate", qfilter.toArray());
        if (baseObj == null) {
            return;
        }
        Date replyDate = baseObj.getDate("replydate");
        Date stopBidDate = baseObj.getDate("stopbiddate");

        // 校验
        StringBuilder message = new StringBuilder();
        // after is strict, so a deadline equal to the start time also fails; a missing deadline
        // skips only its own check.
        if (replyDate != null && !vieOpenDate.after(replyDate)) {
            message.append(String.format(ResManager.loadKDString(
                    "报名截止时间(%1$s)不能晚于预计竞价开始时间(%2$s)，请重新设置。",
                    "SrcVieOpendateValidator_2",
                    "scm-src-opplugin"), sdf.format(replyDate), sdf.format(vieOpenDate)));
        }
        if (stopBidDate != null && !vieOpenDate.after(stopBidDate)) {
            message.append(String.format(ResManager.loadKDString(
                    "投标截止时间(%1$s)不能晚于预计竞价开始时间(%2$s)，请重新设置。",
                    "SrcVieOpendateValidator_3",
                    "scm-src-opplugin"), sdf.format(stopBidDate), sdf.format(vieOpenDate)));
        }
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }

    }

    // 日期格式
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
