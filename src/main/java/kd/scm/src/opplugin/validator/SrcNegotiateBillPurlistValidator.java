/*
 * Rejects a negotiation bill whose purchase list rows lack a quote currency. It queries
 * "src_purlistf7" for rows whose parentid equals the bill's primary key, and collects the sequence
 * and material name of each row whose currency id is missing or "0". If any rows are collected, it
 * fails with them listed. Otherwise it explicitly marks the context successful.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * description:采购清单的报价币种为空或为0时，校验不通过
 */
public class SrcNegotiateBillPurlistValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        long parentId = SrmCommonUtil.getPkValue(srcValidatorData.getBillObj());
        // "currency.id currency" aliases the referenced currency's id as "currency", which is the
        // key the loop reads back.
        String selectFields = "purlistseq,materialnane,currency.id currency";
        // The key is compared as a string built from the long primary key.
        QFilter qfilters = new QFilter("parentid", "=", String.valueOf(parentId));
        //采购清单（含引入）
        DynamicObjectCollection purlists = QueryServiceHelper.query("src_purlistf7", selectFields, qfilters.toArray());
        // 检查报价币种是否为空或为0
        StringBuilder sb = new StringBuilder();
        for (DynamicObject purlist : purlists) {
            String currency = purlist.getString("currency");
            // An unset currency reference can come back as null or as "0", so both count as
            // missing.
            if (currency == null || "0".equals(currency)) {
                // Entries are separated by ';', e.g. "1 Steel;2 Bolt".
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(purlist.getString("purlistseq"));
                sb.append(' ');
                sb.append(purlist.getString("materialnane"));
            }
        }
        if (sb.length() > 0) {
            srcValidatorData.setSucced(false);
            srcValidatorData.setMessage(
                    String.format(ResManager.loadKDString("报价币种不能为空：%1$s。", "SrcNegotiateBillPurlistValidator_0", "scm-src-opplugin", new Object[0]), sb));
            return;
        }
        // Success is set even when the query returns no rows, so a bill with no purchase list
        // passes.
        srcValidatorData.setSucced(true);
    }
}
