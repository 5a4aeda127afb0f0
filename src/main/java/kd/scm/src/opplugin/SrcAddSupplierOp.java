/*
 * Operation plugin that runs when the confirm operation starts its transaction, passing the
 * operation's first data entity to SrcAddSupplierFacade.addSupplier. Beforehand it asks the
 * framework to load the header fields and the entry rows' purlist and supplier fields.
 */
package kd.scm.src.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.src.opplugin.addsupplier.SrcAddSupplierFacade;

/**
 * 采购目录匹配插件
 */
public class SrcAddSupplierOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The keys added here are the fields loaded onto the entities that later events, and the
		// facade, receive.
		e.getFieldKeys().add("entityname");
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("billid");
		e.getFieldKeys().add("turns");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.purlist");
		e.getFieldKeys().add("entryentity.supplier");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
		String key = evt.getOperationKey();
		switch (key) {
		case "confirm": // 确定按钮同步的同时触发创建采购名单。
			// Only the entity at index 0 is passed to the facade, and any other operation key does
			// nothing.
			SrcAddSupplierFacade.addSupplier(evt.getDataEntities()[0]);
			break;
		default:
			break;
		}

	}

}
