/*
 * Operation plugin that reacts to audit and unaudit of a sourcing project. After audit it builds
 * an in-memory src_addsupplier object for each qualifying bill and passes it to
 * SrcAddSupplierFacade.addSupplier. After unaudit it deletes the project's src_purlistf7 records
 * that have billtype 2. A bill qualifies only when its sourceclass number is C011402 and at least
 * one src_supplierinvite row has a billid equal to the bill's key. Each entry row of the built
 * object holds one supplier-less purchase list record of the project, together with the set of
 * every invited supplier id.
 */
package kd.scm.src.opplugin;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.src.opplugin.addsupplier.SrcAddSupplierFacade;

/**
 * 审核后按邀请供应商自动添加到采购名单，反审核时删除自动生成的采购名单
 */
public class SrcAutoAddSupplierOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// sourceclass is loaded so that isAutoAddSupplier can read sourceclass.number.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("sourceclass");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		String opKey = evt.getOperationKey();
		switch (opKey) {
			case "audit":
				this.autoAddSupplier(evt);
				break;
			case "unaudit":
				this.autoDeletePurlist(evt);
				break;
			default:
				break;
		}
	}

	private void autoAddSupplier(AfterOperationArgs evt) {

		DynamicObject[] billObjs = evt.getDataEntities();

		for (DynamicObject billObj : billObjs) {

			if (isAutoAddSupplier(billObj)) {

				DynamicObject addSupplierObj = createAddSupplierObj(billObj);
				SrcAddSupplierFacade.addSupplier(addSupplierObj);

			}

		}

	}
	// 数据被同步为更新状态必须删除重新生成。
	private void autoDeletePurlist(AfterOperationArgs evt) {

		DynamicObject[] billObjs = evt.getDataEntities();
		for (DynamicObject billObj : billObjs) {

			// The same qualification check used on audit decides whether anything is deleted.
			if (isAutoAddSupplier(billObj)) {
				QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj));
				// Only the project's billtype 2 records are deleted; its other purchase list
				// records stay.
				qfilter.and("billtype", "=", "2");
				DeleteServiceHelper.delete("src_purlistf7", qfilter.toArray());
			}
		}

	}

	private boolean isAutoAddSupplier(DynamicObject billObj) {

		// Any other source class, including a missing one, returns false without querying the
		// invitations.
		String sourceclass = billObj.getString("sourceclass.number");
		if (!"C011402".equals(sourceclass)) {
			return false;
		}

		QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
		if (QueryServiceHelper.exists("src_supplierinvite", qfilter.toArray())) {
			return true;
		}

		return false;
	}

	private DynamicObject createAddSupplierObj(DynamicObject billObj) {

		DynamicObject addSupplierObj = BusinessDataServiceHelper.newDynamicObject("src_addsupplier");
		// The object is filled like an add-supplier form: entity name src_decision, the bill as
		// project, its key as billid, and turns set to 1.
		addSupplierObj.set("entityname", "src_decision");
		addSupplierObj.set("project", billObj);
		addSupplierObj.set("billid", SrmCommonUtil.getPkValue(billObj));
		addSupplierObj.set("turns", "1");
		createEntryEntity(billObj, addSupplierObj);
		return addSupplierObj;
	}

	private void createEntryEntity(DynamicObject billObj, DynamicObject addSupplierObj) {

		long projectId = SrmCommonUtil.getPkValue(billObj);
		QFilter supplierFilter = new QFilter("billid", "=", projectId);

		DynamicObjectCollection supplierRows = QueryServiceHelper.query("src_supplierinvite",
				"suppliertype,supplier.id", supplierFilter.toArray());
		// Collecting into a set drops repeated invitations of the same supplier.
		Set<Long> supplierIds = supplierRows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());

		QFilter purlistFilter = new QFilter("project", "=", projectId);
		// Only the project's purchase list records whose supplier is 0 get a row; when there are
		// none, the entry stays empty.
		purlistFilter.and("supplier", "=", 0L);

		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				purlistFilter.toArray());

		DynamicObjectCollection rows = addSupplierObj.getDynamicObjectCollection("entryentity");
		DynamicObject row;
		for (DynamicObject purlistObj : purlistObjs) {
			row = rows.addNew();
			row.set("purlist", purlistObj);
			// Every row receives the same full set of invited suppliers as its multi-select
			// supplier value.
			MultiBasedataUtils.setMultiBasedataForEntryRow(row, supplierIds, "supplier");
		}

	}
}
