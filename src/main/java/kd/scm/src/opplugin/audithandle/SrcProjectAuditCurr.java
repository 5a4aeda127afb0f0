/*
 * After approval, fills in currency data on the project's src_purlistf7 rows. A project currency
 * is resolved first. Rows without a currency get it, every row gets it as loccurr, and then an
 * exchange rate is set for each row. All rows are saved together, and nothing changes when no
 * currency resolves.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcExchangeRateUtils;

/**
 * <pre>
 *  批准后项目行货币处理服务
 *    领域： 战略云-采购寻源
 *    场景： 项目审批后行数据更新
 * </pre>
 */
public class SrcProjectAuditCurr implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        long currencyId = getCurrencyId(context);
        // 0 means all three lookups in getCurrencyId came back empty.
        if (currencyId == 0) {
            return;
        }
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
        DynamicObject[] cols = BusinessDataServiceHelper.load("src_purlistf7", selectFields, new QFilter[]{new QFilter("project", "=", context.getProjectId())});
        // One map handed to every setExchangeRate call, shared by all rows within this run.
        Map<String, Object> cacheMap = new HashMap(8);
        for (DynamicObject col : cols) {
            // A currency already on a row is kept, but loccurr is overwritten on every row.
            if (Objects.isNull(col.getDynamicObject("currency"))) {
                col.set("currency", currencyId);
            }
            col.set("loccurr", currencyId);
            SrcExchangeRateUtils.setExchangeRate(col, cacheMap);
        }
        PdsCommonUtils.saveDynamicObjects(cols);
    }

    /**
     * 获取当前项目币别
     */
    private long getCurrencyId(ExtPluginContext context) {
        // The first non-zero value wins, in this order: projectf7 currency, then the bill's own
        // currency, then src_project_base by project id. For example, 0, then 0, then no base row
        // gives 0, and process returns without loading rows.
        long currencyId = context.getBillObj().getLong("projectf7.currency.id");
        if (0L == currencyId) {
            currencyId = context.getBillObj().getLong("currency.id");
        } else {
            return currencyId;
        }
        if (0L == currencyId) {
            DynamicObject baseObj = QueryServiceHelper.queryOne("src_project_base", "currency.id", new QFilter[]{new QFilter("id", "=", context.getProjectId())});
            if (null != baseObj) {
                currencyId = baseObj.getLong("currency.id");
            }
        }
        return currencyId;
    }
}
