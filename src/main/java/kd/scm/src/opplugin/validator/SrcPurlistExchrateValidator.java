/*
 * Fails the operation when the project has purchase-list rows with no usable exchange rate. It
 * loads from src_purlistf7 the rows in entry status C that are not discarded and whose rate is
 * null or zero. For each such row whose quote currency differs from the local currency, it writes
 * one line naming both currencies. All the lines are then wrapped into a single failure message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验当前寻源项目下的采购清单是否存在报价币种与本币不一致，且暂未维护汇率的情况
 * 若存在，则校验不通过
 */
public class SrcPurlistExchrateValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        // The result is set to success first, and each early return below leaves it that way.
        validatorData.setSucced(true);

        // The primary key is parsed as a long, and a non-positive id skips the lookup.
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        if(projectId <= 0) {
            return ;
        }

        QFilter qFilters = new QFilter("project.id", "=", projectId).and("entrystatus", "=", "C")
                .and("isdiscarded", "=", "0")
                .and(new QFilter("exrate", "is null", "").or("exrate", "=", 0));
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7",
                "suppliertype,supplier,materialnane,currency,loccurr", qFilters.toArray());

        if(null == rows || rows.length <= 0) {
            return ;
        }

        StringBuilder builder = new StringBuilder();
        String tips = ResManager.loadKDString("报价币种“%1$s”与本币“%2$s”的汇率。", "SrcPurlistExchrateValidator_2", "scm-src-opplugin");
        for(DynamicObject row : rows) {
            long loccurrId = row.getLong("loccurr.id");
            long currencyId = row.getLong("currency.id");
            // A row quoted in the local currency needs no rate, so a null or zero rate on it is
            // not reported.
            if(loccurrId != currencyId) {
                // The newline goes before every line except the first, so the list ends without a
                // trailing break.
                if(builder.length() > 0) {
                    builder.append('\n');
                }
                String currency = row.getString("currency.name");
                String loccurrency = row.getString("loccurr.name");
                builder.append(String.format(tips, currency, loccurrency));
            }
        }

        if(builder.length() > 0) {
            getUnSuccedResult(validatorData, String.format(ResManager.loadKDString("请先维护供应商的报价币种与本币的汇率，然后再进行综合计算或提交，明细如下：\n%1$s。", "SrcPurlistExchrateValidator_4", "scm-src-opplugin"), builder));
        }
    }

}
