package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * The validations that apply to a sourcing change bill: for each component of its template, in the
 * template's order, the IDataValidateServices registered under "IDataValidateService_" and the
 * component's key (for example IDataValidateService_src_decision_purlist).
 */
public class SrcDataValidateFactory extends DataValidateFactory {

    public SrcDataValidateFactory(DynamicObject obj) {
        super(obj);
    }

    @Override
    protected List<IDataValidateService> getValidateServices() {
        List<IDataValidateService> services = new ArrayList<>();
        // A component with no validations registered under its key adds none.
        for (String compKey : TemplateUtil.getCompKeyList(getValidateEvent().getObj())) {
            // The services run in the order gathered here, component by component.
            services.addAll(ExtPluginFactory.getInstance()
                    .<IDataValidateService>getExtPluginInstances(IDataValidateService.class.getSimpleName() + '_' + compKey));
        }
        return services;
    }
}
