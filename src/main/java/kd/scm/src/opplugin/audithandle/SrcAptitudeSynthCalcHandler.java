/*
 * On audit, this handler runs the synthetic calculation for the src_compare entity using the
 * bill's id. Every other operation key does nothing.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.src.common.calc.SrcCalcHelper;

public class SrcAptitudeSynthCalcHandler implements ISrcAptitudeAuditAfterHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if(context.getOperationKey().equals("audit")){
            SrcCalcHelper.syntheticalCalculate("src_compare", context.getBillObj().getLong("id"));
        }
    }
}
