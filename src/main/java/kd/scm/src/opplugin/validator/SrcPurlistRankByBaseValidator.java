/*
 * Requires every entry row to hold a positive base value when the win-rule page's ranking type is
 * "5". The parent view must be a src_project or src_purlist form. The page ids of the win-rule and
 * base-info views are read from SrcAppCache on the parent view, with the grandparent as fallback,
 * and the views are fetched by id from the current view. The base-info view's taxtype and
 * decisiontype pick, through PdsVieHelper.getMaxPriceField, the row field to check and the label
 * used in messages. A missing view, a missing page id or any other rank type ends validation with
 * nothing set.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.util.SrcAppCache;

/**
 * 如果排名方式按基准值 时询价单必须录入基准值
 */
public class SrcPurlistRankByBaseValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        IFormView parentView = context.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (Objects.equals(entityId, "src_project") || Objects.equals(entityId, "src_purlist")) {
            String winrulePageid = SrcAppCache.get("winrulepageid", String.class, parentView);
            if (StringUtils.isEmpty(winrulePageid)) {
                // If the parent view has no cached win-rule page id, the lookup moves up one level
                // before giving up.
                winrulePageid = SrcAppCache.get("winrulepageid", String.class, parentView.getParentView());
                if (StringUtils.isEmpty(winrulePageid)) {
                    return;
                }
            }
            IFormView winruleView = context.getView().getView(winrulePageid);
            if (Objects.isNull(winruleView)) {
                return;
            }
            String rankType = winruleView.getModel().getDataEntity().getString("scheme.ranktype");
            // 排名方式 "5" 为按基准值
            if (StringUtils.isBlank(rankType)
                || !rankType.equals("5")) {
                return;
            }
            String basePageId = SrcAppCache.get("baseinfopageid", String.class, parentView);
            if (StringUtils.isEmpty(basePageId)) {
                // The base-info page id uses the same parent-then-grandparent fallback; if neither
                // level has it, the check is skipped.
                basePageId = SrcAppCache.get("baseinfopageid", String.class, parentView.getParentView());
                if (StringUtils.isEmpty(basePageId)) {
                    return;
                }
            }
            IFormView baseView = context.getView().getView(basePageId);
            if (Objects.isNull(baseView)) {
                return;
            }
            String taxType = baseView.getModel().getDataEntity().getString("taxtype");
            String decisionType = baseView.getModel().getDataEntity().getString("decisiontype");
            // The map supplies "fieldid", the entry field read on each row, and "fieldname", the
            // label inserted into the message.
            Map<String, String> maxPriceFieldMap = PdsVieHelper.getMaxPriceField(decisionType, taxType);
            String maxPriceField = maxPriceFieldMap.get("fieldid");
            String fieldName = maxPriceFieldMap.get("fieldname");
            DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(rows)) {
                int i = 1;
                StringBuilder sb = new StringBuilder();
                for (DynamicObject row : rows) {
                    // Zero counts as missing, so any row whose value is 0 or below is reported
                    // with its 1-based row number.
                    if (row.getBigDecimal(maxPriceField).compareTo(BigDecimal.ZERO) <= 0) {
                        sb.append(MessageFormat.format(ResManager
                                .loadKDString("第{0}行,排名方式按基准值时，{1} 不允许为空。",
                                        "SrcPurlistRankByBaseValidator_2", "scm-src-opplugin", new Object[0]), i,
                            fieldName));
                        sb.append('\n');
                    }
                    i++;
                }

                if (StringUtils.isNotBlank(sb.toString())) {
                    // The failure is written directly onto the context rather than through
                    // getUnSuccedResult.
                    context.setSucced(false);
                    context.setMessage(sb.toString());
                }
            }
            return;
        }
    }
}
