/*
 * Stops un-auditing an expert review-scoring, reward or punishment bill when an affected expert is
 * disabled or has since been updated by some other bill. validate picks the expert filter, the
 * source-bill code and the reference field from the entity name. It then reads each matching
 * src_expert row's srcbilltype and back-reference to decide whether this bill was the last one to
 * update that expert. All problems go into one message before the context is marked failed.
 */
package kd.scm.src.opplugin.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 判断专家已经被更新！不支持反审核。
 */
public class SrcExpertUpdateUnAuditValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Names the bill fields expert and grade that validate reads.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("expert");
        propertys.add("grade");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData context) {
        String entityName = context.getBillObj().getDataEntityType().getName();
        // Each expert's back-reference field is compared against this key.
        long billId = SrmCommonUtil.getPkValue(context.getBillObj());
        String srcBillType = null;
        String keyField = null;
        QFilter qfilter = null;
        switch (entityName) {
            // For scoring bills the expert ids come from getExpertIds, and code "1" with the
            // evaluate reference marks this bill as the updater.
            case "src_expertevaluate"://专家评审打分
                qfilter = new QFilter("id", "in", this.getExpertIds(context));
                srcBillType = "1";
                keyField = "evaluate";
                break;
            case "src_expertaward"://专家奖励
                // An award bill with no grade skips the check entirely; the punishment case below
                // does the same.
                if (null == context.getBillObj().get("grade")) {
                    return;
                }
                qfilter = new QFilter("id", "=", context.getBillObj().getLong("expert.id"));
                srcBillType = "2";
                keyField = "expertaward";
                break;
            case "src_expertpunish"://专家惩罚
                if (null == context.getBillObj().get("grade")) {
                    return;
                }
                qfilter = new QFilter("id", "=", context.getBillObj().getLong("expert.id"));
                srcBillType = "3";
                keyField = "expertpunish";
                break;

            // Any other entity leaves qfilter null, so the next test returns without checking.
            default:
                break;
        }
        if (null == qfilter) {
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("src_expert",
                "name,srcbilltype,evaluate.id,evaluate.billno,evaluate.bidname,"
                        + "expertaward.number,expertaward.name,expertpunish.number,expertpunish.name,"
                        + "expertaward.id,expertpunish.id,enable", qfilter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            // A disabled expert is reported and its other checks are skipped.
            if (!row.getBoolean("enable")) {
                sb.append(String.format(ResManager.loadKDString("专家(%s) 已经被禁用，不允许反审核。",
                        "SrcExpertUpdateUnAuditValidator_7", "scm-src-opplugin"), row.getString("name")));
                sb.append("\n");
                continue;
            }
            // srcBillType is non-null here because every case that sets qfilter also sets it. An
            // expert fails when its srcbilltype differs from this bill's code or its reference
            // points elsewhere; for example, award bill 100 fails on an expert with srcbilltype
            // "2" and expertaward.id 200.
            if (!srcBillType.equals(row.getString("srcbilltype")) || billId != row.getLong(keyField + '.' + "id")) {
                // The other bill is labelled number_name from the reference that matches the
                // expert's srcbilltype; an unknown code leaves the label empty.
                StringBuilder otherBillName = new StringBuilder();
                if ("1".equals(row.getString("srcbilltype"))) {
                    otherBillName.append(row.getString("evaluate.billno"));
                    otherBillName.append("_");
                    otherBillName.append(row.getString("evaluate.bidname"));
                } else if ("2".equals(row.getString("srcbilltype"))) {
                    otherBillName.append(row.getString("expertaward.number"));
                    otherBillName.append("_");
                    otherBillName.append(row.getString("expertaward.name"));
                } else if ("3".equals(row.getString("srcbilltype"))) {
                    otherBillName.append(row.getString("expertpunish.number"));
                    otherBillName.append("_");
                    otherBillName.append(row.getString("expertpunish.name"));
                }

                sb.append(String.format(ResManager.loadKDString("专家(%1$s) 已经被其他单据(%2$s) 更新了，本单据不允许反审核。",
                        "SrcExpertUpdateUnAuditValidator_10", "scm-src-opplugin"), row.getString("name"), otherBillName));
                sb.append("\n");
            }
        }
        if (sb.length() > 0) {
            context.setMessage(sb.toString());
            context.setSucced(false);
        }
    }

    /**
     * Returns the distinct scoretask.supplier.id values of the src_evaluateresultf7 rows whose
     * billid is this bill's key, or an empty set when there are none.
     */
    private Set<Long> getExpertIds(SrcValidatorData context) {
        long billId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilters = new QFilter("billid", "=", billId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_evaluateresultf7",
                "scoretask.supplier.id", qfilters.toArray());
        if (null == rows || rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(e -> e.getLong("scoretask.supplier.id")).collect(Collectors.toSet());
    }
}
