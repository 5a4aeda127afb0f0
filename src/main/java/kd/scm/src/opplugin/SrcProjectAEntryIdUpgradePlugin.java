/*
 * Upgrade hook that runs before an SQL script and fills T_SRC_PROJECT_A.fentryid with each row's
 * own fid wherever fentryid is 0. beforeExecuteSqlWithResult wraps upgrade, which reads the ids
 * through the fixed pur route and writes them in pages of 200 through the route named by dbKey,
 * passing each page to updateData. Progress text accumulates in one StringBuilder that becomes the
 * result's log or error info.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @purpose 升级脚本：src_project_a, t_src_project_a旧数据升级为新结构
 */
public class SrcProjectAEntryIdUpgradePlugin implements IUpgradeService {
	// 日志信息对象
	private static Log logger = LogFactory.getLog(SrcProjectAEntryIdUpgradePlugin.class);
	
	/**
	 * The result level is warning and success follows the boolean from upgrade. The accumulated
	 * progress text becomes the error info on failure and the log whenever no exception occurs.
	 */
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		// 存放日志信息
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			result.setLog(ResManager.loadKDString("开始执行寻源管理-项目启动-t_src_project_a旧数据升级。", "SrcProjectAEntryIdUpgradePlugin_0", "scm-src-opplugin", new Object[0]));
			
			boolean upgradeResult = upgrade(pProcessInfo, dbKey);
			
			if(upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			
			result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", "SrcProjectAEntryIdUpgradePlugin_1", "scm-src-opplugin", new Object[0])).toString());
			
		} catch (Exception e) {
			// Any exception is appended to the progress text, logged and rethrown as
			// KDBizException, so no result is returned in that case.
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			// 打印错误日志
			String errorInfo = ResManager.loadKDString("旧数据升级执行异常。", "SrcProjectAEntryIdUpgradePlugin_2", "scm-src-opplugin", new Object[0]);
			logger.error(errorInfo, e);
			throw new KDBizException(result.getErrorInfo());
		}
		
		return result;
	}
	
	/**
	 * 获取所有目标数据，更新数据
	 * @param pProcessInfo 日志信息对象
	 * @param dbRoute 更新数据使用的数据库路由
	 * @return 结果
	 */
	private boolean upgrade(StringBuilder pProcessInfo, String dbRoute) {
		int pageSize = 200;
		// 数据库链接
		DBRoute dr = new DBRoute("pur");
		// 查询数据，结构：fid
		String sqlAll = "select fid from T_SRC_PROJECT_A where fentryid = 0";
		try(DataSet dataSet = DB.queryDataSet("SrcProjectAEntryIdUpgradePlugin.beforeExecuteSqlWithResult", dr, sqlAll, null)) {
			List<Object> idList = new ArrayList<>();
			dataSet.forEach(row -> idList.add(row.getLong("fid")));
			
			pProcessInfo.append(ResManager.loadKDString("获取总数据量", "SrcProjectAEntryIdUpgradePlugin_3", "scm-src-opplugin", new Object[0])).append(idList.size()).append("\n");
			// 分页
			int count = idList.size();
			// Ceiling division: 450 ids give 450 / 200 = 2 with remainder 50, so 3 pages covering
			// [0,200), [200,400) and [400,450).
			int totalPages = count / pageSize;
			if(count % pageSize != 0) {
				totalPages++;
			}
			
			List<Object> subIdList;
			for(int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
				// 获取分页数据
				if((pageIndex + 1) * pageSize > idList.size()) {
					// The final page is clipped to the list end so subList stays in range.
					subIdList = idList.subList(pageIndex * pageSize, idList.size());
				} else {
					subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
				}
				
				if(!subIdList.isEmpty()) {
					List<Object[]> parms = new ArrayList<>(subIdList.size());
					dr = new DBRoute(dbRoute);
					// 将主键id转为parms
					for(Object fid : subIdList) {
						// Both placeholders take the same fid, so each row's fentryid becomes its
						// own fid.
						Object[] parm = {fid, fid};
						parms.add(parm);
					}
					
					if(parms.isEmpty()) {
						return true;
					}
					
					// 更新数据
					updateData(dr, parms);
					
				}
			}
			
			return true;
			
		}
	}
	
	/**
	 * 更新记录
	 * @param dr 数据库
	 * @param parms 参数
	 */
	private void updateData(DBRoute dr, List<Object[]> parms) {
		// 将行ID更新为主键ID
		String sqlParentUpdate = "update T_SRC_PROJECT_A set fentryid = ? where fid = ?";
		DB.executeBatch(dr, sqlParentUpdate, parms);
	}
	
}
