/*
 * Runs the combined comparison calculation for each bill on the "recalculate" operation. Other
 * operation keys do nothing. For bill types src_aptitudeaudit and src_aptitudeaudit2, the
 * extension handler SrcAptitudeAuditResultHandler is first run as if on audit, so the
 * qualification result is refreshed. The calculation then runs for every bill. Its failure cancels
 * the operation for other types only.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * 重算操作：执行比价综合计算，资格审查单据重算时刷新资格审查结果
 */
public class SrcCompareCalculateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        super.beforeExecuteOperationTransaction(evt);
        String opKey  = evt.getOperationKey();
        switch(opKey) {
            case "recalculate":
                List<ExtendedDataEntity> dataEntity = evt.getValidExtDataEntities();
                for(ExtendedDataEntity extDataEntity : dataEntity) {
                    DynamicObject billObj = extDataEntity.getDataEntity();
                    // Both qualification-review entity names take the refresh path and the failure
                    // tolerance below.
                    boolean isUpdateAptitude = "src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) ||
                            "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName());
                    if (isUpdateAptitude) {
                        //在资格预审业务审查环节重算时刷新资格审查结果
                        updateAptitudeResult(billObj);
                    }
                    // The calculation is keyed by "src_compare" and the bill's primary key as a
                    // long.
                    SrcGlobalCalcContext context = SrcCalcHelper.syntheticalCalculate("src_compare", PdsCommonUtils.object2Long(billObj.getPkValue()));
                    // Each failing bill sets the cancel message again, so with several failures
                    // the last one's message remains.
                    if (!context.isSucced() && !isUpdateAptitude) {
                        evt.setCancel(true);
                        evt.setCancelMessage(context.getMessage().toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateAptitudeResult(DynamicObject billObj) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        // The bill serves as the project object as well, and its primary key is used as the
        // project id.
        context.setProjectObj(billObj);
        context.setProjectId(SrmCommonUtil.getPkValue(billObj));
        context.setEntityId(billObj.getDataEntityType().getName());
        // The handler receives "audit" as the operation key even though this operation is a
        // recalculation.
        context.setOperationKey("audit");
        ExtPluginFactory.getInstance().executeExtplugin("SrcAptitudeAuditResultHandler", context, true);
    }

}
