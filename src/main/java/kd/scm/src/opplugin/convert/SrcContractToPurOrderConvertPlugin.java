/*
 * After contract-to-purchase-order conversion, collects the generated target bills and passes them
 * in one batch to the PurOrderService batchSetPODefValue business service. The returned objects
 * are parsed back into the target entity set.
 */
package kd.scm.src.opplugin.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 合同下推采购订单转换插件
 * 在afterconvert事件中调用采购订单service批量设置订单默认值
 */
public class SrcContractToPurOrderConvertPlugin extends AbstractConvertPlugIn{

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

        // With no target main type the key is an empty string, so the lookup runs with an empty
        // entity key.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(null == this.getTgtMainType() ? "" : this.getTgtMainType().toString());
        List<DynamicObject> bills = new ArrayList<DynamicObject>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            bills.add(entity.getDataEntity());
        }

        bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "batchSetPODefValue", new Object[] {bills});

        // A null or empty service result leaves the converted target set as it was.
        if(bills != null && bills.size() > 0){
            e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]), this.getTgtMainType());
        }
    }
}
