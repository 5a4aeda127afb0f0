/*
 * Upgrades old data before an upgrade SQL script runs. For the bid document bill table and then
 * the quote bill table, it sets fdeadline to SrcDateUtils.getMaxDate() on every row where
 * fdeadline is null. It reads all the matching ids first, then processes them in pages of 200:
 * each page is re-queried by its id list and updated with a parameterized batch. Progress text is
 * collected in a StringBuilder; on failure it is logged together with the exception and rethrown
 * as a KDBizException.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.Date;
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
import kd.scm.pds.common.util.SrcDateUtils;

public class SrcStopBidDateUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SrcStopBidDateUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result level is set to warning before any work, and the success path does not change
        // it.
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行寻源协同-投标单/报价单-投标截止时间旧数据升级。",
                "SrcStopBidDateUpgradePlugin_0", "scm-src-opplugin", new Object[0]));
            // The tables are upgraded in sequence, so an exception on the first table means the
            // second is never touched.
            upgrade(pProcessInfo, dbKey, "t_src_biddocbill");
            upgrade(pProcessInfo, dbKey, "t_src_quotebill");
            result.setLog(pProcessInfo.append(
                ResManager.loadKDString("旧数据升级完毕。", "SrcStopBidDateUpgradePlugin_1", "scm-src-opplugin", new Object[0]))
                .toString());
            return result;
        } catch (Exception e) {
            // The error text is the progress collected so far followed by the exception message.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo =
                ResManager.loadKDString("旧数据升级执行异常。", "SrcStopBidDateUpgradePlugin_2", "scm-src-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    private void upgrade(StringBuilder pProcessInfo,  String dbKey, String tableId){
        int pageSize = 200;
        DBRoute dbRoute = new DBRoute(dbKey);
        // tableId is joined into the SQL text as it stands; here it is only one of the two table
        // names passed by the caller.
        String sqlAll = "select fid from " + tableId+" where fdeadline is null order by fid";
        try (DataSet dataSet = DB.queryDataSet("SrcStopBidDateUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll, null)) {
            List<Object> idList = new ArrayList<>();
            // Every matching id is held in memory before any page is processed.
            dataSet.forEach(row -> idList.add(row.getLong("fid")));
            pProcessInfo.append(ResManager.loadKDString("获取总数据量", "SrcStopBidDateUpgradePlugin_4", "scm-src-opplugin", new Object[0])).append(idList.size()).append("\n");
            int count = idList.size();
            // Ceiling division: 450 ids gives 450 / 200 = 2 with remainder 50, so there are 3
            // pages.
            int totalPages = count / pageSize;
            if (count % pageSize != 0) {
                totalPages += 1;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Object> subIdList;
                // This handles a short last page: with 450 ids, page 2 has (2 + 1) * 200 = 600 >
                // 450, so it takes subList(400, 450).
                if ((pageIndex + 1) * pageSize > idList.size()) {
                    subIdList = idList.subList(pageIndex * pageSize, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
                }
                if (!subIdList.isEmpty()) {
                    // The long ids are joined into a literal IN list of at most 200 values, for
                    // example "1,2,3".
                    String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
                    String sql = "select fid,fdeadline from " + tableId+" where fid in (" + ids + ")  order by fid";
                    Map<Long, Date> sqlParms = callStopBidDateUpgradePlugin(dbRoute, sql);
                    dbRoute = new DBRoute(dbKey);
                    List<Object[]> parms = new ArrayList<Object[]>(sqlParms.size());
                    for (Map.Entry<Long, Date> entry : sqlParms.entrySet()) {
                        Object[] parm = new Object[2];
                        // The parameter order follows the update statement: the date fills "set
                        // fdeadline = ?" and the id fills "where fid = ?".
                        parm[0] = entry.getValue();
                        parm[1] = entry.getKey();
                        parms.add(parm);
                    }
                    if (parms.isEmpty()) {
                        return;
                    }
                    updateData(dbRoute, parms, tableId);
                }
            }
        }
    }

    private Map<Long, Date> callStopBidDateUpgradePlugin(DBRoute dbRoute, String sql) {
        Map<Long, Date> sqlParms = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("SrcStopBidDateUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    // Every returned id gets the same SrcDateUtils.getMaxDate() value; because a
                    // HashMap is used, the batch is not ordered by fid.
                    sqlParms.put(row.getLong("fid"), SrcDateUtils.getMaxDate());
                }
            }
        }
        return sqlParms;
    }

    private void updateData(DBRoute dbRoute, List<Object[]> parms,String tableId) {
        // Issues one batch update per page, and each parameter row updates the single row with
        // that fid.
        DB.executeBatch(dbRoute,"update "+tableId+" set fdeadline = ? where fid = ?",parms);
    }
}
