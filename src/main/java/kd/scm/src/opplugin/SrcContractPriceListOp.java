/*
 * Operation plugin for the price-list operation that passes its work to extension plugins.
 * onPreparePropertys lists the header id and the entry fields for price list, supplier and source
 * list, so they are loaded into the data entities. Before the transaction, an extension looked up
 * by the simple name of SrcContractPriceListBeforeExecuteWraper runs if one is registered.
 * Validators registered under the simple name of SrcContractPriceListValidator are all added to
 * the operation.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.opplugin.ext.SrcContractPriceListBeforeExecuteWraper;
import kd.scm.src.opplugin.ext.SrcContractPriceListValidator;

/**
 * 价目表OP
 *
 */
public class SrcContractPriceListOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These entry fields are loaded so that the extension wrapper and validators can read them
        // from the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("entryentity.id");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("entryentity.pricelistno");
        fieldKeys.add("entryentity.pricelistid");
        fieldKeys.add("entryentity.suppliertype");
        fieldKeys.add("entryentity.supplier");
        fieldKeys.add("entryentity.supplier_id");
        fieldKeys.add("entryentity.sourcelistno");
        fieldKeys.add("entryentity.sourcelistid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        SrcContractPriceListBeforeExecuteWraper wraper = (SrcContractPriceListBeforeExecuteWraper) ExtPluginFactory.getInstance()
                .getExtPluginInstance(SrcContractPriceListBeforeExecuteWraper.class.getSimpleName());
        // With no registered extension, the hook does nothing and the operation goes on unchanged.
        if (wraper != null) {
            wraper.excute(this, e);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators =
                ExtPluginFactory.getInstance().getExtPluginInstances(SrcContractPriceListValidator.class.getSimpleName());
        // Each instance registered under the validator name is added, in the order the factory
        // returns them.
        for (AbstractValidator validator : validators) {
            e.addValidator(validator);
        }
    }
}
