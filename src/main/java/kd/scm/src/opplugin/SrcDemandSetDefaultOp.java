/*
 * Fills in derived default values on sourcing demand records before the operation's transaction
 * runs, unless the operation option carries the variable "srcdemand_hassetdefaultval".
 * onPreparePropertys registers every field the later steps read or write.
 * beforeExecuteOperationTransaction then runs five steps on each record in a fixed order:
 * reference price, entry organization, source bill number, total amount, and finally the
 * single-scene row. The order matters because setSceneDefaultValue copies sumtaxamount and
 * sumamount into the scene row after setSumAmount may already have raised them.
 */
package kd.scm.src.opplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.srcbotp.SrcBotpUtils;
import kd.scm.src.common.util.SrcDemandUtils;

/**
 * 寻源需求设置默认值插件
 *
 */
public class SrcDemandSetDefaultOp extends AbstractOperationServicePlugIn {

    /**
     * 预加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Registers the header, scene-row (entry) and detail-row (entryentity) properties that the
        // default-value steps below read or write, so the operation loads them with each record.
        List<String> fields = e.getFieldKeys();
        fields.add("ismultiscene");
        fields.add("sceneitem");
        fields.add("sourcetype2");
        fields.add("srctype2");
        fields.add("taxtype");
        fields.add("sumtaxamount");
        fields.add("sumamount");
        fields.add("supplierscope");
        fields.add("entrysupplier.supplier");
        fields.add("entry.scenetaxamount");
        fields.add("entry.sceneamount");
        fields.add("entry.scenename_des1");
        fields.add("entry.purtype");
        fields.add("entry.srcflowconfig");
        fields.add("entry.scenestatus");
        fields.add("entry.decisionitem");
        fields.add("entry.category");
        fields.add("entry.purlisttpl");

        fields.add("entryentity.taxamount");
        fields.add("entryentity.amount");
        fields.add("entryentity.material1");
        fields.add("entryentity.category2");
        fields.add("entryentity.unit2");
        fields.add("entryentity.currency");
        fields.add("entryentity.price12");
        fields.add("entryentity.price13");
        fields.add("entryentity.price14");
        fields.add("entryentity.price15");
        fields.add("entryentity.price2");
        fields.add("entryentity.price3");

        fields.add("entryentity.reqsource11");
        fields.add("entryentity.srcbillno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the presence of the option variable is checked, not its value; when it is present,
        // all five steps are skipped for every record.
        boolean hasSetDefault = this.getOption().containsVariable("srcdemand_hassetdefaultval");
        if (!hasSetDefault) {
            // setSumAmount must run before setSceneDefaultValue, because the single scene row
            // takes its amounts from the header totals that setSumAmount may raise.
            for (DynamicObject obj : dataEntities) {
                updateReferPrice(obj);
                setEntryOrg(obj);
                setSrcBillNoValue(obj);
                setSumAmount(obj);
                setSceneDefaultValue(obj);
            }
        }
    }

    /**
     * 更新参考价
     *
     * @param obj
     */
    public void updateReferPrice(DynamicObject obj) {

        SrcDemandUtils.updateReferPrice(obj);
    }

    /**
     * 内部寻源，设置来源单据编号等于需求单号
     *
     * @param obj 寻源需求
     */
    private void setSrcBillNoValue(DynamicObject obj) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            // Only detail rows whose reqsource11 is "3" get the header billno as srcbillno; rows
            // with any other source keep their current value.
            if (Objects.equals(rows.get(i).getString("reqsource11"), "3")) {
                rows.get(i).set("srcbillno", obj.get("billno"));
            }
        }
    }

    /**
     * 设置条目需求组织
     *
     * @param obj
     */
    private void setEntryOrg(DynamicObject obj) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        int size = rows.size();
        // An empty entryorg is always filled with the header org id. A filled one is also
        // overwritten unless reqsource11 is "2", so only rows from source "2" keep their own
        // organization.
        for (int index = 0; index < size; index++) {
            DynamicObject entryOrgObj = rows.get(index).getDynamicObject("entryorg");
            if (Objects.isNull(entryOrgObj)) {
                rows.get(index).set("entryorg", obj.getLong("org.id"));
            } else {
                // 外部需求
                String reqSource = rows.get(index).getString("reqsource11");
                if(!Objects.equals(reqSource, "2")) {
                    rows.get(index).set("entryorg", obj.getLong("org.id"));
                }
            }
        }
    }

    /**
     * 当报名总价小于寻源需求总价时，报名总价设置为寻源需求金额
     *
     * @param obj 寻源需求
     */
    public void setSumAmount(DynamicObject obj) {
        String taxType = obj.getString("taxtype");

        DynamicObjectCollection cols = obj.getDynamicObjectCollection("entry");
        String amountPro = "";
        // 单场景
        if (cols.size() == 0 || !obj.getBoolean("ismultiscene")) {
            cols = obj.getDynamicObjectCollection("entryentity");
            if (Objects.equals(taxType, "1") || Objects.equals(taxType, "3")) {
                amountPro = "taxamount";
            } else if (Objects.equals(taxType, "2")) {
                amountPro = "amount";
            } else {
                return;
            }
        } else {
            if (Objects.equals(taxType, "1") || Objects.equals(taxType, "3")) {
                amountPro = "scenetaxamount";
            } else if (Objects.equals(taxType, "2")) {
                amountPro = "sceneamount";
            } else {
                return;
            }
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject col : cols) {
            totalAmount = totalAmount.add(col.getBigDecimal(amountPro));
        }

        // The header total is only ever raised to the computed sum; a header value already equal
        // or larger, such as 200 against 150, is kept.
        if (Objects.equals(taxType, "1") || Objects.equals(taxType, "3")) {
            BigDecimal amount = obj.getBigDecimal("sumtaxamount");
            if (amount.compareTo(totalAmount) < 0) {
                obj.set("sumtaxamount", totalAmount);
            }
        } else if (Objects.equals(taxType, "2")) {
            BigDecimal amount = obj.getBigDecimal("sumamount");
            if (amount.compareTo(totalAmount) < 0) {
                obj.set("sumamount", totalAmount);
            }
        }
    }

    /**
     * 当寻源需求是单场景，设置场景信息默认值
     *
     * @param obj 寻源需求
     */
    public void setSceneDefaultValue(DynamicObject obj) {

        // Multi-scene records keep the scene rows as entered; everything below applies only to
        // single-scene records.
        if (obj.getBoolean("ismultiscene")) { // 多场景
            return;
        }

        // 采购分类
        DynamicObject sourceType = obj.getDynamicObject("srctype2.sourcetype");
        // sourcetype2 is overwritten only when the source type under srctype2 is set; otherwise
        // the existing sourcetype2 is left in place and copied to purtype below.
        if (null != sourceType) {
            obj.set("sourcetype2", sourceType);
        }

        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entry");
        // Clears all existing scene rows so that, after addNew, a single-scene record holds
        // exactly one scene row built from the header.
        rows.removeAll(rows);

        DynamicObject row = rows.addNew();
        row.set("scenename_des1", obj.get("title"));
        // 采购类型
        row.set("purtype", obj.get("sourcetype2"));
        // 寻源类型
        row.set("srcflowconfig", obj.getDynamicObject("srctype2"));
        // 供应商
        setSceneSuppliers(obj, row);

        // 场景状态
        row.set("scenestatus", "A");
        // These header totals are the values setSumAmount may already have raised earlier in the
        // same pass.
        row.set("scenetaxamount", obj.get("sumtaxamount"));
        row.set("sceneamount", obj.get("sumamount"));
        // 采购清单
        MultiBasedataUtils.setMultiBasedataForEntryRow(row, getPurlistId(obj), "decisionitem");
        // 分类属性
        MultiBasedataUtils.setMultiBasedataForEntryRow(row, getCategoryId(obj), "category");
    }

    /**
     * Supplier ids come from entrysupplier rows with a positive supplier id, with duplicates
     * collapsed by the Set. If there are none, the ids from the supplierscope multi-basedata field
     * are used. If that is also empty, the scene row's suppliers field is left untouched.
     */
    private void setSceneSuppliers(DynamicObject obj, DynamicObject row) {
        Set<Long> supplierIds = null;
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entrysupplier");
        if (rows.size() > 0) {
            supplierIds = rows.stream().filter(e -> e.getLong("supplier.id") > 0).map(e -> e.getLong("supplier.id"))
                    .collect(Collectors.toSet());
        }
        if (null == supplierIds || supplierIds.size() == 0) {
            supplierIds = MultiBasedataUtils.getBasedataIdSet(obj, "supplierscope");
        }
        if (null != supplierIds && supplierIds.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForEntryRow(row, supplierIds, "suppliers");
        }
    }

    /**
     * 获取寻源拟投入ID
     *
     * @param obj 寻源需求
     */
    private Set<Long> getPurlistId(DynamicObject obj) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            Long entryId = row.getLong("id");
            // Rows with a nonzero id are skipped. Rows whose id is still 0 go through
            // PdsCommonUtils.setPrimaryKey before the ids are collected below.
            if (entryId != 0) {
                continue;
            }
            PdsCommonUtils.setPrimaryKey(row);
        }

        // The detail-row ids become the decisionitem values on the single scene row.
        return rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取寻源分类属性
     *
     * @param obj 寻源需求
     */
    private Set<Long> getCategoryId(DynamicObject obj) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        // Collects the category2 id of each detail row; rows sharing a category contribute it only
        // once.
        return rows.stream().map(e -> e.getLong("category2.id")).collect(Collectors.toSet());
    }

    /**
     * 设置寻源场景采购清单模板ID
     *
     * @param obj 寻源需求
     */
    public void setScenePurlistTpl(DynamicObject obj) {
        // Returns unless sceneitem is true. Otherwise each scene row's purlisttpl is set to a
        // one-element array holding the default template id for that row's purtype.
        if (!obj.getBoolean("sceneitem")) { // 无多场景勾选
            return;
        }
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entry");
        for (DynamicObject row : rows) {
            long defaultTplId = SrcBotpUtils.getDefaultPurlistTplId(row.getDynamicObject("purtype"));
            row.set("purlisttpl", new Object[]{defaultTplId});
        }
    }

}
