package kd.scm.pds.common.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;

/**
 * The projects that have reached a stage, each read from the bills that record it and narrowed by
 * the filter given (on those bills' fields): an audited decision (src_decision, which shares its
 * project's id), a sent win or fail notice (sou_notice of business type "5" or "D", audited, made
 * from the project's bill srcbillid), a sent win message (tnd_inviteletter of letter type win,
 * audited, of a project), and a terminated or abandoned project (src_project bizstatus "D" or "E").
 */
public class PdsProjectIdUtils {

    /**
     * A decision shares its project's id, so the decision ids are the project ids.
     */
    public static Set<Long> getDecisionProjectIds(QFilter filter) {
        return getIds("src_decision", "id", audited(filter));
    }

    public static Set<Long> getWinNoticeProjectIds(QFilter filter) {
        // The notice names its project in srcbillid. The caller's filter applies to sou_notice
        // fields.
        return getIds("sou_notice", "srcbillid", audited(filter).and("biztype", "=", "5"));
    }

    public static Set<Long> getFailNoticeProjectIds(QFilter filter) {
        return getIds("sou_notice", "srcbillid", audited(filter).and("biztype", "=", "D"));
    }

    public static Set<Long> getWinMessageProjectIds(QFilter filter) {
        // Project ids come from the message's project.id.
        return getIds("tnd_inviteletter", "project.id",
                audited(filter).and("supletterstype", "=", PdsLettersTypeEnum.WIN.getVal()));
    }

    public static Set<Long> getTerminatedProjectIds(QFilter filter) {
        // No audit condition here: only bizstatus "D" or "E" and the caller's filter.
        return getIds("src_project", "id", new QFilter("bizstatus", "in", PdsCommonUtils.buildSet(new String[] {"D", "E"}))
                .and(filter));
    }

    private static QFilter audited(QFilter filter) {
        // The audit condition is a new filter each call, and the caller's filter is joined to it
        // with and.
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and(filter);
    }

    private static Set<Long> getIds(String entity, String field, QFilter filter) {
        // The set drops duplicates, so a project with several matching bills appears once.
        return QueryServiceHelper.query(entity, field, filter.toArray()).stream().map(row -> row.getLong(field))
                .collect(Collectors.toSet());
    }
}
