/*
 * Upgrade step that fills fbdsupplierid on contract entries still set to 0 and having a supplier
 * number. It uses the id of the bd_supplier record with that number. beforeExecuteSqlWithResult
 * wraps the work with start and finish log text. On any exception it records the progress text
 * plus the exception message as the error, marks the result failed and rethrows. upgrade reads all
 * candidate entry ids and works through them in pages of 200. For each page,
 * callBdSupplierUpgradePlugin maps entry id to supplier id, and updateData writes the map in one
 * batch.
 */
package kd.scm.src.opplugin;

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
import kd.bos.util.StringUtils;

/**
 * 升级供应商信息
 */
public class SrcContractEntryBdSupplierUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SrcApplyQtyUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Success is not set false unless an exception occurs.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行寻源管理-签约分录(采购清单)-供应商库(bd_supplier)升级。",
                "SrcContractEntryBdSupplierUpgradePlugin_0", "scm-src-opplugin", new Object[] {}));
            // The builder collects progress text, such as the total count. It becomes part of the
            // final log or of the error info.
            upgrade(pProcessInfo, dbKey);
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。",
                "SrcContractEntryBdSupplierUpgradePlugin_1", "scm-src-opplugin", new Object[] {})).toString());
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧数据升级执行异常。",
                "SrcContractEntryBdSupplierUpgradePlugin_2", "scm-src-opplugin", new Object[] {});
            logger.error(errorInfo, e);
            // Rethrowing after logging makes the failure visible to the caller, not just in the
            // result object.
            throw new KDBizException(result.getErrorInfo());
        }

    }

    /**
     * Fills fbdsupplierid with the id of the entry's supplier number, 200 entries per query and batch.
     */
    private boolean upgrade(StringBuilder pProcessInfo, String dbKey) {

        int pageSize = 200;
        DBRoute dbRoute = new DBRoute(dbKey);
        // Candidates are entries whose fbdsupplierid is still 0 and whose supplier number is
        // neither '' nor a single space. Entries updated earlier are not selected again.
        String sqlAll = "select a.fentryid from t_src_contractentry_a a"
                + " join  t_src_contractentry b on a.fentryid = b.fentryid and a.fbdsupplierid=0 and b.fsuppliernumber<>'' and b.fsuppliernumber<>' '";
        try (DataSet dataSet = DB.queryDataSet("SrcContractEntryBdSupplierUpgradePlugin.beforeExecuteSqlWithResult",
            dbRoute, sqlAll, null);) {
            List<Object> idList = new ArrayList<>();
            // All candidate ids are held in memory before paging starts.
            dataSet.forEach(row -> idList.add(row.getLong("fentryid")));
            pProcessInfo.append(ResManager.loadKDString("获取总数据量",
                "SrcContractEntryBdSupplierUpgradePlugin_3", "scm-src-opplugin", new Object[] {})).append(idList.size()).append("\n");
            List<Object> subIdList;
            int count = idList.size();
            // Ceiling division: for 450 ids, 450 / 200 = 2 with remainder 50, so totalPages
            // becomes 3.
            int totalPages = count / pageSize; //计算总页数
            if (count % pageSize != 0) {
                totalPages++;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                //根据分页，获取id列表
                if ((pageIndex + 1) * pageSize > idList.size()) {
                    subIdList = idList.subList(pageIndex * pageSize, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
                }
                if (subIdList.isEmpty()) {
                    continue;
                }
                // The ids are longs, so joining them with commas gives a numeric IN list, for
                // example "5,9,12".
                String ids = String.join(",",
                    subIdList.stream().map(String::valueOf).toArray(String[]::new));
                String sql = "select a.fentryid,b.fsuppliernumber from t_src_contractentry_a a join t_src_contractentry b on a.fentryid = b.fentryid"
                        + " and a.fentryid in (" + ids + ") ";

                // The map may hold fewer entries than the page, because entries whose number
                // matches no supplier are left out.
                Map<Long, Long> sqlParms = callBdSupplierUpgradePlugin(dbRoute, sql);
                dbRoute = new DBRoute(dbKey);
                // Each parameter pair is ordered [supplier id, entry id] to match the placeholders
                // of the update statement.
                List<Object[]> parms = new ArrayList<>(sqlParms.size());
                for (Map.Entry<Long, Long> entry : sqlParms.entrySet()) {
                    Object[] parm = new Object[2];
                    parm[0] = entry.getValue();
                    parm[1] = entry.getKey();
                    parms.add(parm);
                }
                // A page where no number matched a supplier issues no update.
                if (parms.isEmpty()) {
                    continue;
                }
                updateData(dbRoute, parms);
            }
            return true;
        }

    }

    private Map<Long, Long> callBdSupplierUpgradePlugin(DBRoute dbRoute, String sql) {

        // Keyed by entry id, so each entry gets at most one supplier id.
        Map<Long, Long> sqlParms = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("SrcContractEntryBdSupplierUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, null);) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    //供应商编码存在 而且 不是空串
                    String suppliernumber = row.getString("fsuppliernumber");
                    // Rows without a supplier number are skipped and keep fbdsupplierid 0.
                    if (StringUtils.isNotEmpty(suppliernumber)) {
                        // The id of the supplier (bd_supplier) with that number; a number that no
                        // supplier has is left as it is.
                        try (DataSet suppliers = DB.queryDataSet("SrcContractEntryBdSupplierUpgradePlugin.beforeExecuteSqlWithResult",
                            dbRoute, "select fid from t_bd_supplier where fnumber = ?", new Object[] {suppliernumber});) {
                            for (Row supplier : suppliers) {
                                // If several suppliers share the number, the last row returned
                                // wins. With none, the entry is left out and stays 0, so a later
                                // run picks it up again.
                                sqlParms.put(row.getLong("fentryid"), supplier.getLong("fid"));
                            }
                        }
                    }
                }
            }
        }
        return sqlParms;
    }

    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        String sql = "update t_src_contractentry_a set fbdsupplierid = ? where fentryid = ?";
        // All pairs of one page are sent as one batch of parameterized updates.
        DB.executeBatch(dbRoute, sql, parms);
    }

}
