/*
 * Checks each contract bill before supply prices and source lists are generated from its entry
 * rows, adding error messages to the bill rather than stopping at the first problem. A first pass
 * over all bills checks each row's supplier. A row whose supplier fails SupplierUtil.isBdSupplier
 * ends that bill's supplier check with one general error, and rows flagged by SupplierUtil.isQZGYS
 * get a per-row error with their seq. A second pass checks that each row's material has purchase
 * info in the bill's org, and that the row has no price list id or source list id yet.
 */
package kd.scm.src.opplugin.ext;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcContractToEasPriceListValidator
        extends AbstractValidator
        implements IExtendPlugin {
    @Override
    public void validate() {

        //验证供应商
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject model = rowDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = model.getDynamicObjectCollection("entryentity");
            // Starts false, so a bill with no entry rows never enters the loop and still gets the
            // formal-supplier error below.
            boolean flag = false;
            for (DynamicObject row : entryentity) {
                flag = SupplierUtil.isBdSupplier(row);
                // Rows after the first failing one are not checked, either by isBdSupplier or for
                // the potential-supplier error.
                if(!flag){
                    break;
                }
                // 验证供应商是否潜在供应商
                if(SupplierUtil.isQZGYS(row.getLong("supplier_id"))){
                    this.addErrorMessage(rowDataEntity,
                            MessageFormat.format(ResManager.loadKDString("第{0}行供应商为潜在供应商。", "SrcContractToEasPriceListValidator_4", "scm-src-opplugin"),row.getInt("seq")));
                }
            }
            if (!flag) {
                this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("先维护正式供应商数据后再关联生成供货价格。", "SrcContractToEasPriceListValidator_0", "scm-src-opplugin"));
            }
        }


        //物料采购信息验证
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject model = rowDataEntity.getDataEntity();
            long orgId = model.getLong("org.id");
            DynamicObjectCollection entryentitys = model.getDynamicObjectCollection("entryentity");

            // Holds 1-based positions in the entry collection, not seq values, so that all rows
            // lacking purchase info are reported together in one message after the loop.
            Set<Integer> indexSet = new HashSet<>(16);
            for (int i = 0; i < entryentitys.size(); i++) {
                boolean exists = this.isExistsMaterialPurchaseInfo(entryentitys.get(i).getLong("material.id"), orgId);
                if (!exists) {
                    // For example, if the second and fifth rows lack purchase info, the set holds
                    // 2 and 5 and the message lists both, joined by commas.
                    indexSet.add(i + 1);
                }

                //已生成供货价格不能重复生成
                String pricelistId = entryentitys.get(i).getString("pricelistid");
                // Both id checks run for every row, whatever the purchase-info result, so one row
                // can add two errors of its own and also appear in the shared purchase-info
                // message.
                if (StringUtils.isNotEmpty(pricelistId)) {
                    this.addErrorMessage(rowDataEntity, MessageFormat
                            .format(ResManager.loadKDString(
                                    "第{0}行已生成供货价格,无法再次生成。", "SrcContractToEasPriceListValidator_1", "scm-src-opplugin"),
                                    entryentitys.get(i).getInt("seq")));
                }
                //已生成货源清单不能重复生成
                String sourcelistId = entryentitys.get(i).getString("sourcelistid");
                if (StringUtils.isNotEmpty(sourcelistId)) {
                    this.addErrorMessage(rowDataEntity, MessageFormat
                            .format(ResManager.loadKDString(
                                            "第{0}行已生成货源清单,无法再次生成。", "SrcContractToEasPriceListValidator_2", "scm-src-opplugin"),
                                    entryentitys.get(i).getInt("seq")));
                }
            }
            if (!CollectionUtils.isEmpty(indexSet)) {
                String indexStr = indexSet.stream().map(String::valueOf)
                        .collect(Collectors.joining(","));
                this.addErrorMessage(rowDataEntity, MessageFormat
                        .format(ResManager.loadKDString(
                                        "第{0}行分录物料在物料采购信息中不存在，请先维护物料采购信息再下推供货价格和货源清单。", "SrcContractToEasPriceListValidator_3", "scm-src-opplugin"),
                                indexStr));
            }
        }
    }
    /**
     * Returns whether any bd_materialpurchaseinfo record has masterid equal to the material id and
     * also passes the org-scoped base data filter that BaseDataServiceHelper builds for that
     * entity type and org. The combined filter is also written to the business log.
     */
    private boolean isExistsMaterialPurchaseInfo(long materialId, long orgId) {
        QFilter masterFilter = new QFilter("masterid", "=", materialId);
        QFilter strategyFilter = BaseDataServiceHelper.getBaseDataFilter(
                FormMetadataCache.getFormConfig("bd_materialpurchaseinfo").getEntityTypeId(), orgId);
        BizLog.log("SrcContractUtils query materialpurchaseinfo filter:" +
                strategyFilter.and(masterFilter).toString());
        return QueryServiceHelper.exists("bd_materialpurchaseinfo",
                new QFilter[] { strategyFilter.and(masterFilter) });
    }
}
