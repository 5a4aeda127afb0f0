/*
 * Platform upgrade service that fills in the node name of sourcing projects whose node name is a
 * single space but whose current node is set. It reads Chinese-locale business node names into an
 * id-to-name map, collects the affected project ids once, and processes them in pages of 200
 * through an IN query. Each page's current node ids are turned into names and written back with a
 * batch update. Progress text builds up in a StringBuilder that becomes the result's log or error
 * info, and any exception is logged and rethrown as a KDBizException carrying that text.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 *
 * 历史数据升级插件
 */
public class SrcProjectNodeNameUpgradePlugin implements IUpgradeService {

	private static Log logger = LogFactory.getLog(SrcProjectNodeNameUpgradePlugin.class);

	/**
	 * The version, iteration and SQL file name arguments are not read; only dbKey is passed on to
	 * the upgrade as the route key for updates.
	 */
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The result's level is set to warning before any work is done.
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			result.setLog(ResManager.loadKDString("开始执行寻源管理-项目启动-寻源项目节点名称旧数据升级。",
					"SrcProjectNodeNameUpgradePlugin_0",
					"scm-src-opplugin", new Object[0]));
			boolean upgradeResult = upgrade(pProcessInfo, dbKey);
			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			// The log becomes the accumulated process text followed by the completion message,
			// whether the upgrade succeeded or not.
			result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。",
					"SrcProjectNodeNameUpgradePlugin_1",
					"scm-src-opplugin", new Object[0])).toString());
			return result;
		} catch (Exception e) {
			// Error info is the process text so far plus the exception message, and the same text
			// becomes the message of the rethrown exception.
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("旧数据升级执行异常。",
					"SrcProjectNodeNameUpgradePlugin_2",
					"scm-src-opplugin", new Object[0]);
			logger.error(errorInfo, e);
			throw new KDBizException(result.getErrorInfo());
		}
	}


	/**
	 * The node map is read and the ids are collected from the purchase database route; the page
	 * updates use a route built from the key the platform passed in.
	 */
	private boolean upgrade(StringBuilder pProcessInfo, String dbRouteKey) {
		int pageSize = 200;
		// 寻源项目相关表都在采购库中
		DBRoute dbRoute = new DBRoute("pur");
		//获取业务节点map
		Map<String, String> nodeIdNameMap = getBizNodeMap(dbRoute);

		// 1.获取旧数据
		String sqlAll = "select fid from T_SRC_PROJECT where fnodename=' ' and fcurrentnode<>0";
		// try-with-resources closes the id DataSet after all ids have been copied into the list.
		try (DataSet dataSet1 = DB.queryDataSet("SrcProjectNodeNameUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll, null)) {
			List<Object> idList = new ArrayList<>();
			dataSet1.forEach(row -> idList.add(row.getLong("fid")));
			pProcessInfo.append(ResManager.loadKDString("获取总数据量",
					"SrcProjectNodeNameUpgradePlugin_3",
					"scm-src-opplugin", new Object[0])).append(idList.size()).append("\n");
			int count = idList.size();
			// Ceiling division for the page count: 450 ids give 450 / 200 = 2 with remainder 50,
			// so pagenum becomes 3.
			int pagenum = count / pageSize;
			if (count % pageSize != 0) {
				pagenum++;
			}
			for (int i = 0; i < pagenum; i++) {//按页读取
				List<Object> subIdList;
				// The last page is clipped to the list size; with 450 ids the pages are [0,200),
				// [200,400) and [400,450).
				if ((i + 1) * pageSize > idList.size()) {
					subIdList = idList.subList(i * pageSize, idList.size());
				} else {
					subIdList = idList.subList(i * pageSize, (i + 1) * pageSize);
				}
				if(subIdList.isEmpty()){
 					continue;
 				}
				// The ids are longs read from the database, so the IN list holds only numeric text
				// such as "101,102".
				String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
				String sql = "select fid,fnodename,fcurrentnode from T_SRC_PROJECT  where fid in (" + ids + ") ";
				// 生成待处理的数据
				Map<Object, Object> sqlParms = callNodeNameUpgradePlugin(dbRoute, sql, nodeIdNameMap);
				// 2.组装数据，更新旧数据
				dbRoute = new DBRoute(dbRouteKey);
				List<Object[]> parms = new ArrayList<>(sqlParms.size());
				for (Map.Entry<Object, Object> entry : sqlParms.entrySet()) {
					// Parameter order follows the update statement: the node name fills the first
					// placeholder and the project id the second.
					Object[] parm = new Object[2];
					parm[0] = entry.getValue();
					parm[1] = entry.getKey();
					parms.add(parm);
				}
				if (parms.isEmpty()) {
					return true;
				}
				updateData(dbRoute, parms);
			}
			return true;
		}
	}

	/**
	 * 整理待修复的数据
	 *
	 * @param dbRoute
	 * @param sql
	 * @return Map
	 */
	private Map<Object, Object> callNodeNameUpgradePlugin(DBRoute dbRoute, String sql, Map<String, String> idNameMap) {
		// Returns project id to node name pairs for the rows of the given query.
		Map<Object, Object> sqlParms = new HashMap<>();
		try (DataSet dataSet = DB.queryDataSet("SrcProjectNodeNameUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, null)) {

			if (dataSet != null) {
				Iterator<Row> iterator = dataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					//1。current_node 为空，不进行处理
					long currtnode = row.getLong("fcurrentnode");
					// Rows without a positive current node are skipped; a node id missing from the
					// map yields a null name, which is still put into the map and written by the
					// update.
					if(currtnode > 0){
						String nodeName = idNameMap.get(String.valueOf(currtnode));
						sqlParms.put(row.getLong("fid"), nodeName);
					}
				}
			}
		}
		return sqlParms;
	}

	//生成业务节点id name的map
	private Map<String, String> getBizNodeMap(DBRoute dbRoute) {
		Map<String, String> idNameMap = new HashMap<>(128);
		// Only the zh_CN names are read, and ids are stored as strings so that the lookup by
		// String.valueOf of the current node matches.
		String sqlAll = "select fid,fname from T_pds_biznode_l where flocaleid='zh_CN'";
		try (DataSet dataSet1 = DB.queryDataSet("SrcProjectNodeNameUpgradePlugin.querybiznode", dbRoute, sqlAll, null)) {
			dataSet1.forEach(row -> idNameMap.put(String.valueOf(row.getLong("fid")), row.getString("fname")));
		}
		return idNameMap;
	}

	/**
	 * Runs one batched update of the node name by project id, with each array in the list holding
	 * the name and then the id.
	 */
	private void updateData(DBRoute dbRoute, List<Object[]> parms) {
		//更新旧数据
		DB.executeBatch(dbRoute, "update T_SRC_PROJECT set fnodename = ? where fid = ?", parms);
	}
}
