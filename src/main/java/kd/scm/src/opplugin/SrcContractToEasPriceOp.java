/*
 * Lets extension plugins take over the operation that syncs a source contract to an EAS price
 * list. The entry fields are loaded first. Extension validators are then attached, and a
 * registered wrapper, if any, runs before the transaction. With no extensions registered, the
 * operation does nothing of its own.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.opplugin.ext.SrcContractToEasPriceListBeforeExecuteWraper;
import kd.scm.src.opplugin.ext.SrcContractToEasPriceListValidator;

/**
 * 描述: 寻源合同同步EAS价目表单据插件
 */
public class SrcContractToEasPriceOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("entryentity.id");
		fieldKeys.add("entryentity.seq");// 序号
		fieldKeys.add("entryentity.pricelistno");
		fieldKeys.add("entryentity.pricelistid");
		fieldKeys.add("entryentity.suppliertype");
		fieldKeys.add("entryentity.supplier");
		fieldKeys.add("entryentity.supplier_id");
		fieldKeys.add("entryentity.pricelistid");
	}

	/**
	 * The wrapper class's simple name serves as the extension number for the factory lookup.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		// 扩展点WRAPPER - 寻源合同物料到EAS价目表
		SrcContractToEasPriceListBeforeExecuteWraper wraper = (SrcContractToEasPriceListBeforeExecuteWraper) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToEasPriceListBeforeExecuteWraper.class.getSimpleName());
		// A null instance means no wrapper is registered, and the operation goes on without extra
		// work.
		if (wraper != null) {
			wraper.excute(this, e);
		}
		
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 扩展点VALIDATOR - 寻源合同物料到EAS价目表校验
		List<AbstractValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstances(SrcContractToEasPriceListValidator.class.getSimpleName());
		
		// Every validator the factory returns for the validator's simple name is attached; an
		// empty list attaches none.
		for (AbstractValidator validator : validators) {
			e.addValidator(validator);
		}
	}

}
