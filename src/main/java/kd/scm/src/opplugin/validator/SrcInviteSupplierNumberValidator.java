/*
 * Checks a sourcing bill's supplier entries before an operation goes on. On the supplier
 * invitation bill it first rejects a supplier entered twice for the same package. It then
 * compares, per group of entries, how many suppliers are invited against the winning supplier
 * count and the minimum bidder count taken from the parent project. Both checks report through the
 * shared SrcValidatorData by setting a message and clearing the success flag. The count check
 * reads the form's parent view, so it needs a view that has a parent.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcAppCache;

/**
 * 验证邀请供应商数量不小于中标供应商数量及最低参与供应商数量
 */
public class SrcInviteSupplierNumberValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * 执行校验
     *
     * @param context 数据
     */
    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // Only the src_supplier_invite bill gets the duplicate check; other bills go straight to
        // the count check.
        if (Objects.equals(billObj.getDataEntityType().getName(), "src_supplier_invite")) {
            validateRepeatSuppliers(context);
            // A duplicate has already failed the bill, so the count check is skipped and the
            // duplicate message is not replaced.
            if (!context.isSucced()) {
                return;
            }
        }

        validateWinSuppliers(context);
        if (!context.isSucced()) {
            return;
        }
    }

    /**
     * 供应商重复校验
     *
     * @param context
     */
    public void validateRepeatSuppliers(SrcValidatorData context) {
        String managetype = context.getBillObj().getString("projectf7.managetype");
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entrysupplier");

        // The key joins package id and supplier id with a bar, so the same supplier under two
        // packages is allowed; two rows with package 10 and supplier 5 both map to "10|5" and form
        // a group of two.
        Function<DynamicObject, String> groupKey = e -> e.getString("package.id") + "|"
                + e.getString("supplier.id");
        Map<String, List<DynamicObject>> groupMap = rows.stream().collect(Collectors.groupingBy(groupKey));

        // The map is empty only when the entry has no rows.
        if (groupMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> sameKeyRows = entry.getValue();

            if (sameKeyRows.size() > 1) {
                // Manage types 1 and 3 name only the supplier in the message; any other type also
                // names the package.
                if ("1".equals(managetype) || "3".equals(managetype)) {
                    // setMessage is called once for each duplicated key, and the first row of that
                    // group supplies the names.
                    context.setMessage(MessageFormat.format(
                            ResManager.loadKDString("供应商:{0}重复。", "SrcInviteSupplierNumberValidator_0", "scm-src-opplugin"),
                            sameKeyRows.get(0).getString("supplier.name")));
                } else {
                    context.setMessage(MessageFormat.format(
                            ResManager.loadKDString("标段:{0}的供应商:{1}重复。", "SrcInviteSupplierNumberValidator_1", "scm-src-opplugin"),
                            sameKeyRows.get(0).getString("package.packagename"),
                            sameKeyRows.get(0).getString("supplier.name")));
                }
                context.setSucced(false);
            }
        }
    }

    /**
     * 校验
     *
     * @param context 数据
     */
    public void validateWinSuppliers(SrcValidatorData context) {
        // The thresholds come from the parent view, so the check only runs when that parent is a
        // project or project supplier page; under any other parent nothing is checked.
        IFormView parentView = context.getView().getParentView();
        DynamicObject parentObj = parentView.getModel().getDataEntity(true);
        String pentityKey = parentView.getEntityId();
        // 项目与寻源项目供应商可维护此校验
        if ("src_project".equals(pentityKey) || "src_invitesupplier".equals(pentityKey)) {

            String managetype = parentObj.getString("managetype");
            // Both thresholds stay 0 when no rule is found, and since a group size is never below
            // 0, no count failure can then arise.
            int winSupplier = 0;
            int bidNumber = 0;

            if ("src_project".equals(pentityKey)) {
                // 中标规则页面id
                String winRulePageId = SrcAppCache.get("winrulepageid", String.class, parentView);
                // The rule pages are child views whose page ids are cached on the parent view; a
                // missing page leaves the earlier values in place.
                IFormView winRulePage = parentView.getView(winRulePageId);
                if (Objects.nonNull(winRulePage)) {
                    winSupplier = winRulePage.getModel().getDataEntity().getInt("winerqty");
                    bidNumber = winRulePage.getModel().getDataEntity().getInt("biderqty");
                }
                // 竞价规则页面id
                String vieRulePageId = SrcAppCache.get("vierulepageid", String.class, parentView);
                // When both rule pages are open, the bidding rule page is read last, so its
                // winerqty and bidnumber replace the winning rule values.
                IFormView vieRulePage = parentView.getView(vieRulePageId);
                if (Objects.nonNull(vieRulePage)) {
                    winSupplier = vieRulePage.getModel().getDataEntity().getInt("winerqty");
                    bidNumber = vieRulePage.getModel().getDataEntity().getInt("bidnumber");
                }
            } else {
                // Outside the project page, the values are loaded from src_projectf7 using the
                // parent bill's primary key.
                DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(parentObj.getPkValue(), "src_projectf7");
                winSupplier = projectObj.getInt("winerqty");
                List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(parentObj);
                // A template that includes the src_vie_rule component takes the minimum from
                // bidnumber; any other template takes it from biderqty.
                if (compKeys.contains("src_vie_rule")) {
                    bidNumber = projectObj.getInt("bidnumber");
                } else {
                    bidNumber = projectObj.getInt("biderqty");
                }
            }


            DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection(getEntryKey(context));
            if (rows == null || rows.size() == 0) {
                return;
            }
            Map<String, List<DynamicObject>> groupMap = new HashMap<>();

            // Manage type 1 groups invited rows by entryparentid, and type 2 groups invited rows
            // that have a package by package id. Type 3 groups rows that have a purchase list item
            // by that item's id, regardless of isinvite. Any other type leaves the map empty, so
            // no message is produced.
            if (Objects.equals(managetype, "1")) {
                groupMap = rows.stream().filter(row -> row.getBoolean("isinvite"))
                        .collect(Collectors.groupingBy(row -> row.getString("entryparentid")));

            } else if (Objects.equals(managetype, "2")) {
                groupMap = rows.stream().filter(row -> ((row.getBoolean("isinvite")) && (row.get("package") != null)))
                        .collect(Collectors.groupingBy(row -> row.getString("package.id")));

            } else if (Objects.equals(managetype, "3")) {
                groupMap = rows.stream().filter(row -> Objects.nonNull(row.get("purlist")))
                        .collect(Collectors.groupingBy(row -> row.getString("purlist.id")));

            }

            StringBuilder winBuilder = new StringBuilder();
            StringBuilder bidBuilder = new StringBuilder();
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                int qty = 0;
                // For types 1 and 2 the count is the number of rows in the group; for type 3 it is
                // the size of the supplier multi-select on the group's first row, so other rows
                // for the same item are not counted.
                if (Objects.equals(managetype, "1") || Objects.equals(managetype, "2")) {
                    qty = entry.getValue().size();
                } else if (Objects.equals(managetype, "3")) {
                    qty = entry.getValue().get(0).getDynamicObjectCollection("supplier").size();
                }
                // Example: type 2 with winerqty 3 and a package holding 2 invited rows gives 2 <
                // 3, so that package's name is added to the winner list; with a minimum of 2, the
                // same package passes the second check.
                if (qty < winSupplier) {
                    joinNames(winBuilder, managetype, entry.getValue());
                }
                if (qty < bidNumber) {
                    joinNames(bidBuilder, managetype, entry.getValue());
                }
            }
            StringBuilder message = new StringBuilder();
            // Type 1 messages carry only the threshold, since joinNames adds a fixed label there;
            // types 2 and 3 list the names after substring drops the trailing '、' separator.
            if (winBuilder.length() > 0) {
                if (Objects.equals("1", managetype)) {
                    message.append(String.format(
                            ResManager.loadKDString("邀请的供应商数量小于中标供应商数量(%1$s个)%2$s。",
                                    "SrcInviteSupplierNumberValidator_2", "scm-src-opplugin"), winSupplier, "\n"));
                } else if (Objects.equals("2", managetype)) {

                    message.append(String.format(
                            ResManager.loadKDString("标段：%1$s邀请的供应商数量小于中标供应商数量(%2$s个)%3$s。",
                                    "SrcInviteSupplierNumberValidator_3", "scm-src-opplugin"), winBuilder.substring(0, winBuilder.length() - 1), winSupplier, "\n"));
                } else if (Objects.equals("3", managetype)) {
                    message.append(String.format(
                            ResManager.loadKDString("标的：%1$s邀请的供应商数量小于中标供应商数量(%2$s个)%3$s。",
                                    "SrcInviteSupplierNumberValidator_4", "scm-src-opplugin"), winBuilder.substring(0, winBuilder.length() - 1), winSupplier, "\n"));
                }
            }
            if (bidBuilder.length() > 0) {
                if (Objects.equals("1", managetype)) {
                    message.append(String.format(
                            ResManager.loadKDString("邀请的供应商数量小于最低参与供应商数量(%1$s个)%2$s。",
                                    "SrcInviteSupplierNumberValidator_5", "scm-src-opplugin"), bidNumber, "\n"));
                } else if (Objects.equals("2", managetype)) {

                    message.append(String.format(
                            ResManager.loadKDString("标段：%1$s邀请的供应商数量小于最低参与供应商数量(%2$s个)%3$s。",
                                    "SrcInviteSupplierNumberValidator_6", "scm-src-opplugin"), bidBuilder.substring(0, bidBuilder.length() - 1), bidNumber, "\n"));
                } else if (Objects.equals("3", managetype)) {
                    message.append(String.format(
                            ResManager.loadKDString("标的：%1$s邀请的供应商数量小于最低参与供应商数量(%2$s个)%3$s。",
                                    "SrcInviteSupplierNumberValidator_7", "scm-src-opplugin"), bidBuilder.substring(0, bidBuilder.length() - 1), bidNumber, "\n"));
                }
            }
            // Both shortfall texts go out in one setMessage call, each ending with a line break.
            if (message.length() > 0) {
                context.setMessage(message.toString());
                context.setSucced(false);
            }
        }
    }

    /**
     * Picks the entry collection that holds the supplier rows: entrysupplier on
     * src_supplier_invite, and entryentity on any other bill.
     */
    private String getEntryKey(SrcValidatorData context) {
        String entryKey = "entryentity";
        String entityId = context.getBillObj().getDataEntityType().getName();
        if (Objects.equals(entityId, "src_supplier_invite")) {
            entryKey = "entrysupplier";
        } else if (Objects.equals(entityId, "src_itemsupplier")) {
            entryKey = "entryentity";
        }
        return entryKey;

    }

    /**
     * Appends one group's label followed by the '、' separator. Type 1 uses the fixed text ByItem,
     * type 2 the package name, and type 3 the purlist.materialnane field of the group's first row;
     * any other type appends null.
     */
    private void joinNames(StringBuilder stringBuilder, String managetype, List<DynamicObject> objs) {
        String name = null;
        if ("1".equals(managetype)) {
            name = "ByItem";
        } else if ("2".equals(managetype)) {
            name = objs.get(0).getString("package.packagename");
        } else if ("3".equals(managetype)) {
            name = objs.get(0).getString("purlist.materialnane");
        }
        stringBuilder.append(name);
        stringBuilder.append('、');
    }

}
