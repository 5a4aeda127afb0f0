/*
 * Requires a positive maximum price on every purchase list row when the bidding rule page sets
 * pattern "2" or "3". It runs only when the current view has a parent view of src_project or
 * src_purlist. The bidding-rule and base-info page ids are cached in SrcAppCache against that
 * parent view, and the pattern, tax type and decision type are read from those pages' data
 * entities. PdsVieHelper turns these values into the pattern title and the max-price field id and
 * name used below. A missing view, page id or entry list ends the check silently, while a blank
 * pattern fails on its own.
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

//采购清单中最高限价不能为空
public class SrcPurlistVieMaxPriceValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        IFormView parentView = context.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (!Objects.equals(entityId, "src_project") && !Objects.equals(entityId, "src_purlist")) {
            return;
        }
        // An empty cached id, or no view for that id, skips the whole check.
        String viePageId = SrcAppCache.get("vierulepageid", String.class, parentView);
        if (StringUtils.isEmpty(viePageId)) {
            return ;
        }
        if (null == context.getView().getView(viePageId)) {
            return ;
        }
        // 竞价模式
        String viePattern = context.getView().getView(viePageId).getModel().getDataEntity()
                .getString("viepattern");
        // A blank pattern fails before any row is looked at, with its own message.
        if (StringUtils.isBlank(viePattern)) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("竞价模式不能为空，请先到竞价规则中设置竞价模式。",
                    "SrcPurlistVieMaxPriceValidator_0", "scm-src-opplugin"));
            return;
        }
        // 仅竞价模式为2、3时校验最高限价
        if (!viePattern.equals("2") && !viePattern.equals("3")) {
            return;
        }
        // The base-info page id is looked up the same way; an empty id skips the check.
        String basePageId = SrcAppCache.get("baseinfopageid", String.class, parentView);
        if (StringUtils.isEmpty(basePageId)) {
            return ;
        }
        String taxType = context.getView().getView(basePageId).getModel().getDataEntity()
                .getString("taxtype");// 含税/不含税
        String decisionType = context.getView().getView(basePageId).getModel().getDataEntity()
                .getString("decisiontype");// 决策类型
        Map<String, String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern, taxType);

        // The decision type and tax type together pick which row property holds the maximum price
        // ("fieldid") and the label shown for it ("fieldname").
        Map<String, String> maxPriceFieldMap = PdsVieHelper.getMaxPriceField(decisionType, taxType);
        String maxPriceField = maxPriceFieldMap.get("fieldid");
        String fieldName = maxPriceFieldMap.get("fieldname");
        // 校验最高限价
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(rows)) {
            return ;
        }

        // One-based row number used in messages.
        int i = 1;
        StringBuilder sb = new StringBuilder();
        BigDecimal zero = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Zero or a negative value counts as empty. For example, row 3 at 0 adds a line naming
            // row 3, the pattern title and the field label.
            if (row.getBigDecimal(maxPriceField).compareTo(zero) <= 0) {
                sb.append(MessageFormat
                        .format(ResManager.loadKDString("第{0}行, {1} 时，{2} 不允许为空。", "SrcPurlistVieMaxPriceValidator_4",
                                "scm-src-opplugin"), i, viePatternTitleMap.get("viepattern"), fieldName));
                sb.append('\n');
            }
            i += 1;
        }
        // The context fails once, carrying one line for each bad row.
        if (StringUtils.isNotBlank(sb.toString())) {
            context.setSucced(false);
            context.setMessage(sb.toString());
        }
    }

}
