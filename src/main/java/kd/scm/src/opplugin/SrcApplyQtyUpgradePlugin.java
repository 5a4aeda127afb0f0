/*
 * Upgrade service that copies each application entry's freqqty2 value into fdemandqty in
 * t_src_applyentry. beforeExecuteSqlWithResult wraps upgrade. upgrade reads every fentryid in
 * ascending order and splits the ids into pages of 200. For each page it loads the fentryid and
 * freqqty2 pairs through callApplyQtyUpgradePlugin and writes them back with a batched update in
 * updateData. Progress text builds up in one shared StringBuilder, which ends up in the result log
 * or, on failure, in the error info.
 */
package kd.scm.src.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * description: 项目立项旧数据升级类
 */
public class SrcApplyQtyUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SrcApplyQtyUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result level is set to warning before any work; success is changed only in the catch
        // block.
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行寻源管理-申请单-项目立项数据旧数据升级。",
                "SrcApplyQtyUpgradePlugin_0", "scm-src-opplugin", new Object[0]));
            this.upgrade(pProcessInfo, dbKey);
            // The final log is the accumulated progress text, including the total row count,
            // followed by the completion message.
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。",
                "SrcApplyQtyUpgradePlugin_1", "scm-src-opplugin", new Object[0])).toString());
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧数据升级执行异常。",
                "SrcApplyQtyUpgradePlugin_2", "scm-src-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            // The exception is rethrown as KDBizException carrying the progress text plus the
            // original message, so a failure aborts the upgrade instead of returning the result.
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    private boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
        // The page size limits each IN list and each update batch to at most 200 ids.
        int pageSize = 200;
        DBRoute dbRoute = new DBRoute(dbKey);
        // 查询个数
        String sqlAll = "select fentryid from t_src_applyentry order by fentryid";
        try (DataSet dataSet = DB.queryDataSet("SrcApplyQtyUpgradePlugin.beforeExecuteSqlWithResult",
            dbRoute, sqlAll, null)) {
            List<Object> idList = new ArrayList<>();
            dataSet.forEach((row -> {
                idList.add(row.getLong("fentryid"));
            }));
            pProcessInfo.append(ResManager.loadKDString("获取总数据量",
                "SrcApplyQtyUpgradePlugin_3", "scm-src-opplugin", new Object[0])).append(idList.size()).append("\n");
            // This is ceiling division: 450 ids give 2 full pages plus 1 for the remaining 50, so
            // 3 pages in total.
            int count = idList.size();
            int totalPages = count / pageSize;
            if ((count % pageSize) != 0) {
                totalPages++;
            }
            List<Object> subIdList;
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                // The last page is cut at the end of the list: with 450 ids, page index 2 spans
                // indexes 400 to 450.
                if (((pageIndex + 1) * pageSize) > idList.size()) {
                    subIdList = idList.subList(pageIndex * pageSize, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
                }
                if (!subIdList.isEmpty()) {
                    // The ids are longs read from the database, so joining their string forms
                    // gives a numeric IN list such as 101,102,103.
                    String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
                    String sql = "select fentryid,freqqty2 from t_src_applyentry "
                        + " where fentryid in (" + ids + ") "
                        + " order by fentryid";
                    Map<Long, BigDecimal> sqlParms = this.callApplyQtyUpgradePlugin(dbRoute, sql);
                    // A fresh route for the same dbKey is built before the update runs.
                    dbRoute = new DBRoute(dbKey);
                    List<Object[]> parms = new ArrayList<>(sqlParms.size());
                    for (Map.Entry<Long, BigDecimal> entry : sqlParms.entrySet()) {
                        // The parameter order matches the update SQL: the quantity fills
                        // fdemandqty = ? and the entry id fills fentryid = ?.
                        Object[] parm = new Object[2];
                        parm[0] = entry.getValue();
                        parm[1] = entry.getKey();
                        parms.add(parm);
                    }
                    // A page that yields no rows returns true at once, and any later pages are
                    // left unprocessed.
                    if (parms.isEmpty()) {
                        return true;
                    }
                    this.updateData(dbRoute, parms);
                }
            }
            return true;
        }
    }

    /**
     * Builds a map from entry id to freqqty2 for the given query. A null DataSet yields an empty
     * map, and a repeated id keeps the last row read.
     */
    private Map<Long, BigDecimal> callApplyQtyUpgradePlugin(DBRoute dbRoute, String sql) {
        Map<Long, BigDecimal> sqlParms = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("SrcApplyQtyUpgradePlugin.beforeExecuteSqlWithResult",
            dbRoute, sql, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    sqlParms.put(row.getLong("fentryid"), row.getBigDecimal("freqqty2"));
                }
            }
        }
        return sqlParms;
    }

    /**
     * Runs one batched update that sets fdemandqty for each [quantity, id] pair.
     */
    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        String sqlStr = "update t_src_applyentry set fdemandqty = ? where fentryid = ?";
        DB.executeBatch(dbRoute, sqlStr, parms);
    }

}
