/*
 * Adds suppliers to a sourcing project from a bill whose entry rows each carry a multi-valued
 * supplier field. For each entry row it resolves the purchase-list rows in scope. For each of
 * those rows and each supplier it creates a src_bidopensupplier record per package and a
 * purchase-list entry for the current round. Combinations already stored, or already created in
 * this run, are skipped. The new records are saved in batches at the end, and a decision bill that
 * added anything also resets the project's assessment and recalculation.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcAddSupplierHandler implements ISrcAddSupplierHandler{

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcAddSupplierContext context) {
		addSupplier(context);
	}

	public void addSupplier(SrcAddSupplierContext context) {
		// Everything is read from the context's bill object: entity name and bill id locate the
		// bill's component data, while project and turns scope the queries below.
		String entityname = context.getBillObj().getString("entityname");
		long billId = context.getBillObj().getLong("billid");
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("project"));
		String turns = context.getBillObj().getString("turns");
		DynamicObjectCollection itemSupRows = context.getBillObj().getDynamicObjectCollection("entryentity");
		// With no entry rows there is nothing to add, so the method ends before any query or save.
		if (itemSupRows == null || itemSupRows.size() == 0) {
			return;
		}

		// Both string-keyed maps only feed createPurlistEntry: the first holds the project's
		// purchase-list entries, the second the bill's component data.
		Map<String, DynamicObject> purlistCompMap = SrcPurListUtil.getPurlistAllEntryMap(projectId);
		BizLog.log(String.format(ResManager.loadKDString("补充供应商-原始标的size:%1$s。", "SrcAddSupplierHandler_2", "scm-src-opplugin"), purlistCompMap.size()));

		Map<String, DynamicObject> compMap = SrcPurListUtil.getPurlistCompDataMap(entityname, billId);
		BizLog.log(String.format(ResManager.loadKDString("补充供应商-议价单组件标识及对应组件数据size:%1$s。", "SrcAddSupplierHandler_3", "scm-src-opplugin"), compMap.size()));

		QFilter tenderQFilter = new QFilter("billid", "=", projectId);
		DynamicObjectCollection tenderSupRows = QueryServiceHelper.query("src_bidopensupplier", "package.id,supplier.id", tenderQFilter.toArray());
		// Keys are "packageId|supplierId", the same format built inside the loop, so stored pairs
		// are recognised; package 5 and supplier 9 give "5|9".
		Set<String> tenderSupSet = tenderSupRows.stream().map(e -> e.getString("package.id") + '|' + e.getString("supplier.id")).collect(Collectors.toSet());
		BizLog.log(String.format(ResManager.loadKDString("补充供应商-当前项目已有回标详情:%1$s。", "SrcAddSupplierHandler_4", "scm-src-opplugin"), tenderSupSet.toString()));

		QFilter purlistQFilter = new QFilter("project", "=", projectId).and("turns", "=", turns);
		DynamicObjectCollection purlistRows = QueryServiceHelper.query("src_purlistf7", String.join(",", "turns", "purlist.id", "supplier.id"), purlistQFilter.toArray());
		// Keys are "turns|purlistId|supplierId" for the current round only; round "2", item 7 and
		// supplier 9 give "2|7|9".
		Set<String> purlistSupSet = purlistRows.stream().map(e -> e.getString("turns") + '|' + e.getString("purlist.id") + '|' + e.getString("supplier.id")).collect(Collectors.toSet());
		BizLog.log(String.format(ResManager.loadKDString("补充供应商-议价当前轮次采购清单F7数据:%1$s。", "SrcAddSupplierHandler_5", "scm-src-opplugin"), purlistSupSet.toString()));

		List<DynamicObject> tenderSupObjs = new ArrayList<>(16);
		List<DynamicObject> purlistCompObjs = new ArrayList<>(16);
		for (DynamicObject itemSupRow : itemSupRows) {
			// Rows carry purlist.id and purlist.package.id; a null or empty result, such as when
			// no bid package matches, skips this entry row.
			DynamicObjectCollection rows = getPurlistRows(context, itemSupRow);
			if (null == rows || rows.size() == 0) {
				continue;
			}
			for (DynamicObject row : rows) {
				long purlistId = row.getLong("purlist.id");
				long packageId = row.getLong("purlist.package.id");
				Set<Long> supplierIdSet = MultiBasedataUtils.getBasedataIdSet(itemSupRow, "supplier");
				// An entry row with no supplier selected adds nothing.
				if(supplierIdSet.size() == 0){
					continue;
				}
				for (Long supplierId : supplierIdSet) {
					String pkgSupKey = String.valueOf(packageId) + '|' + supplierId;
					// Set.add returns false for pairs already stored or created earlier in this
					// loop, so each package/supplier pair gets at most one new record; the key
					// stays in the set even when createTenderSupplier returns null.
					if (tenderSupSet.add(pkgSupKey)) {
						DynamicObject tenderSupObj = SrcAddSupplierFacade.createTenderSupplier(context, projectId, packageId, supplierId);
						BizLog.log(String.format(ResManager.loadKDString("补充供应商-创建回标详情:%1$s|%2$s|%3$s。", "SrcAddSupplierHandler_6", "scm-src-opplugin"), projectId, packageId, supplierId));
						if (tenderSupObj != null) {
							tenderSupObjs.add(tenderSupObj);
						}
					}

					String turnsPurlistSupKey = turns + '|' + purlistId + '|' + supplierId;
					BizLog.log(String.format(ResManager.loadKDString("补充供应商-turns|purlistId|supplierId:%1$s。", "SrcAddSupplierHandler_7", "scm-src-opplugin"), turnsPurlistSupKey));
					// The same deduplication applies to the round's purchase-list entries,
					// independently of whether a bid-opening record was created above.
					if (purlistSupSet.add(turnsPurlistSupKey)) {
						BizLog.log(String.format(ResManager.loadKDString("补充供应商-创建当前轮次采购清单:%1$s。", "SrcAddSupplierHandler_8", "scm-src-opplugin"), turnsPurlistSupKey));
						DynamicObject purlistCompObj = SrcAddSupplierFacade.createPurlistEntry(context, purlistCompMap, compMap, billId, turns, purlistId, supplierId, entityname);
						// The contains check keeps an object that comes back for several keys from
						// being saved twice.
						if (purlistCompObj != null && !purlistCompObjs.contains(purlistCompObj)) {
							purlistCompObjs.add(purlistCompObj);
							BizLog.log(String.format(ResManager.loadKDString("补充供应商-创建的采购清单添加到集合:%1$s。", "SrcAddSupplierHandler_9", "scm-src-opplugin"), purlistCompObjs.size()));
						}
					}
				}
			}
		}
		if (tenderSupObjs.size() > 0) {
			// The same facade call runs once with src_enrollsupplier and once with
			// src_supplierinvite as the context's entity name, both before the records are saved;
			// the context is left holding src_supplierinvite.
			context.setEntityname("src_enrollsupplier");
			SrcAddSupplierFacade.createInviteSupplier(context, projectId, tenderSupObjs);
			context.setEntityname("src_supplierinvite");
			SrcAddSupplierFacade.createInviteSupplier(context, projectId, tenderSupObjs);
			SaveServiceHelper.save(tenderSupObjs.toArray(new DynamicObject[0]));
			BizLog.log(String.format(ResManager.loadKDString("“补充供应商-保存回标详情”为%1$s。", "SrcAddSupplierHandler_10", "scm-src-opplugin"), tenderSupObjs.size()));
		}
		if (purlistCompObjs.size() > 0) {
			SaveServiceHelper.save(purlistCompObjs.toArray(new DynamicObject[0]));
			BizLog.log(String.format(ResManager.loadKDString("补充供应商-保存采购清单:%1$s", "SrcAddSupplierHandler_11", "scm-src-opplugin"), purlistCompObjs.size()));
		}
		// Only decision bills that actually added records reset evaluation: the project's
		// src_bidassess_biz rows are deleted and the src_compare synthetical calculation reruns
		// for the project.
		if ("src_decision".equals(entityname) && (tenderSupObjs.size() > 0 || purlistCompObjs.size() > 0)) {
			BizLog.log(ResManager.loadKDString("【补充供应商-定标单补充供应商删除评标结果并调用综合计算】", "SrcAddSupplierHandler_12", "scm-src-opplugin"));
			DeleteServiceHelper.delete("src_bidassess_biz", new QFilter[] { new QFilter("billid", "=", projectId) });
			SrcCalcHelper.syntheticalCalculate("src_compare", projectId);
		}
		BizLog.log(ResManager.loadKDString("【补充供应商-end】", "SrcAddSupplierHandler_13", "scm-src-opplugin"));
	}

	public DynamicObjectCollection getPurlistRows(SrcAddSupplierContext context, DynamicObject itemSupRow) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("project"));
		// The bill's addsupplier value picks the scope, with "1" passed as the fallback: 1 uses
		// the project's open items, 2 the items of the entry row's package, and 3 the items of the
		// bid package named on the entry row.
		String addSupType = PdsCommonUtils.object2String(context.getBillObj().getString("addsupplier"), "1");
		switch (addSupType) {
		case "1":
			return getProjectPurlist(projectId);
		case "2":
			return getPackagePurlist(projectId, itemSupRow.getLong("package.id"));
		case "3":
			return getBidPackagePurlist(projectId, itemSupRow.getString("packagename"));
		// Any other value treats the entry row itself as the single purchase-list row, so
		// purlist.id and purlist.package.id are then read from the entry row.
		default:
			DynamicObjectCollection rows = new DynamicObjectCollection();
			rows.add(itemSupRow);
			return rows;
		}
	}

	/**
	 * 获取采购清单标识
	 * 
	 * @param projectId
	 * @return
	 */
	public DynamicObjectCollection getProjectPurlist(long projectId) {
		QFilter qfilter = getBaseQFilter(projectId);
		return getPurlistRows(qfilter);
	}

	/**
	 * 获取包件下的采购清单标识
	 * 
	 * @param projectId
	 * @param packageId
	 * @return
	 */
	public DynamicObjectCollection getPackagePurlist(long projectId, long packageId) {
		QFilter qfilter = getBaseQFilter(projectId);
		qfilter.and("package", "=", packageId);
		return getPurlistRows(qfilter);
	}

	/**
	 * 获取投标包下的采购清单
	 * 
	 * @param projectId
	 * @param packagename
	 * @return
	 */
	public DynamicObjectCollection getBidPackagePurlist(long projectId, String packagename) {
		// The project id is compared as a string against parentid; if no bid package matches, null
		// is returned and the caller skips the entry row.
		QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
		qfilter.and("packagename", "=", packagename);
		DynamicObject row = BusinessDataServiceHelper.loadSingle("src_bidpackagef7", "purlist",
				qfilter.toArray());
		if (null == row) {
			return null;
		}
		qfilter = getBaseQFilter(projectId);
		Set<Long> purlistIds = MultiBasedataUtils.getBasedataIdSet(row, "purlist");
		// Narrows the base filter to the items listed on the bid package.
		qfilter.and("purlist", "in", purlistIds);
		return getPurlistRows(qfilter);
	}

	/**
	 * 获取基础过滤条件
	 * 
	 * @param projectId
	 * @return
	 */
	public QFilter getBaseQFilter(long projectId) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		// Supplier 0 restricts matches to purchase-list rows not tied to any supplier.
		qfilter.and("supplier", "=", 0L);
		// 剔除已结束的标的
		Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
		qfilter.and("purlist.id", "not in", purListEndIds);
		return qfilter;
	}

	/**
	 * 获取采购清单标识
	 * 
	 * @param qfilter
	 * @return
	 */
	public DynamicObjectCollection getPurlistRows(QFilter qfilter) {
		// Only the two fields that addSupplier reads are queried.
		return QueryServiceHelper.query("src_purlistf7", "purlist.id,purlist.package.id", qfilter.toArray());
	}
}
