/*
 * Upgrade step that fills fprojectid on old T_SRC_PROJECT rows. It reads every fid in ascending
 * order and walks them in pages of 200. For each page it collects the rows whose fprojectid reads
 * as 0, then batch-updates fprojectid to the row's own fid. beforeExecuteSqlWithResult wraps this,
 * recording progress in a StringBuilder that becomes the result log or error info.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

public class SrcProjectIdUpgradePlugin  implements IUpgradeService {

	private static Log logger = LogFactory.getLog(SrcProjectIdUpgradePlugin.class);

	/**
	 * 在执行SQL前，升级插件的执行入口。
	 *
	 * @param ver       版本
	 * @param iteration 升级的迭代号
	 * @param dbKey     数据中心在数据源的id
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			result.setLog(ResManager
					.loadKDString("开始执行寻源管理-项目启动-寻源项目F7旧数据升级。", "SrcProjectIdUpgradePlugin_0", "scm-src-opplugin"));
			boolean upgradeResult = upgrade(pProcessInfo, dbKey);
			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}

			result.setLog(pProcessInfo
					.append(ResManager.loadKDString("旧数据升级完毕。", "SrcProjectIdUpgradePlugin_1",
							"scm-src-opplugin"))
					.toString());
			return result;
		} catch (Exception e) {
			// Any exception is added to the progress text, logged, and rethrown as a
			// KDBizException carrying that text, so the upgrade stops instead of returning.
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			String errorInfo =
					ResManager.loadKDString("旧数据升级执行异常。", "SrcProjectIdUpgradePlugin_2", "scm-src-opplugin");
			logger.error(errorInfo, e);
			throw new KDBizException(result.getErrorInfo());
		}
	}

	/**
	 * 核心升级操作的执行。
	 *
	 * @param pProcessInfo 升级保存遍历的字符串。
	 * @param dbKey        数据中心在数据源的id
	 * @return 升级结果：成功/失败
	 */
	private boolean upgrade(StringBuilder pProcessInfo,String dbKey) {
		int pageSize = 200;
		DBRoute dbRoute =new DBRoute("pur");
		String sqlAll = "select fid from T_SRC_PROJECT order by fid";
		try (DataSet dataSet1 = DB.queryDataSet("SrcProjectIdUpgradePlugin.beforeExecuteSqlWithResult",dbRoute, sqlAll, null)) {
			List<Object> idList = new ArrayList<Object>();
			dataSet1.forEach(row -> idList.add(row.getLong("fid")));

			pProcessInfo.append(ResManager.loadKDString("获取总数据量", "SrcProjectIdUpgradePlugin_3", "scm-src-opplugin"))
					.append(idList.size()).append("\n");
			int count = idList.size();
			// Ceiling division: 450 ids give 450 / 200 = 2 with remainder 50, so 3 pages, the last
			// covering indexes 400 to 449.
			int totalPages = count / pageSize;
			if (count % pageSize != 0) {
				totalPages ++ ;
			}
			for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {

				List<Object> subIdList;
				// The last page is cut at the list size so subList never runs past the end.
				if((pageIndex+1) * pageSize > idList.size()){
					subIdList = idList.subList(pageIndex * pageSize, idList.size());
				}else{
					subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
				}

				if (!subIdList.isEmpty()) {

					// Ids are long values from the query, joined as plain numbers into the IN
					// list.
					String ids = subIdList.stream().map(String::valueOf).collect(Collectors.joining(","));
					String sql =
							"select fid,fprojectid from T_SRC_PROJECT " + " where fid " + "in (" + ids + ") "
									+ " order by fid";

					Map<Long,Long> sqlParms =  callProjectIdUpgradePlugin(dbRoute,sql);

					// The update runs on the route built from dbKey; because the variable is
					// reassigned, the reads for later pages also use this route.
					dbRoute = new DBRoute(dbKey);


					List<Object[]> parms = new ArrayList<>(sqlParms.size());

					for (Map.Entry<Long, Long> entry : sqlParms.entrySet()) {
						Object[] parm = new Object[2];
						// Order matches the placeholders: the new fprojectid first, then the fid
						// of the row to update; both are the same fid.
						parm[0] = entry.getValue() ;
						parm[1] = entry.getKey() ;
						parms.add(parm);
					}
					// A page where every row already has fprojectid set produces no batch.
					if (parms.isEmpty()) {
						continue;
					}
					updateData(dbRoute, parms);
				}
			}
			// Reached only when every page finishes; failures surface as exceptions to the caller.
			return true;
		}
	}

	private Map<Long,Long>callProjectIdUpgradePlugin(DBRoute dbRoute,String sql) {
		Map<Long,Long> sqlParms = new HashMap<>();

		// 查找fprojectid未赋值的数据
		try (DataSet dataSet = DB.queryDataSet("SrcProjectIdUpgradePlugin.beforeExecuteSqlWithResult", dbRoute,
				sql, null)) {
			if (dataSet != null) {
				Iterator<Row> iterator = dataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					long projectId = row.getLong("fprojectid");
					// Only unset rows are kept, mapping fid to itself, which becomes the value
					// written to fprojectid.
					if (projectId == 0 ) {
						sqlParms.put(row.getLong("fid"),row.getLong("fid"));
					}
				}

			}
		}
		return sqlParms;
	}

	/**
	 *  批量回写fprojectid
	 * @param dbRoute
	 * @param parms
	 */
	private void updateData(DBRoute dbRoute, List<Object[]> parms) {
			DB.executeBatch(dbRoute,"update T_SRC_PROJECT set fprojectid = ? where fid = ?",parms);
	}
}
