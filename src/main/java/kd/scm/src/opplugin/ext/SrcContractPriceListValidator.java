/*
 * For each bill, checks every entry row before a push to price list and source list. A row with no
 * due date, or a due date before today, gets an error. Checking of a bill's rows stops at the
 * first row that already has both list numbers, with one error for the bill. It also stops at the
 * first row whose supplier fails SupplierUtil.isBdSupplier, and then the bill gets a single
 * message asking for formal supplier data. Rows whose supplier passes isBdSupplier but for which
 * isQZGYS is true get a row error.
 */
package kd.scm.src.opplugin.ext;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 操作校验插件，校验失效日期、生成状态和供应商
 *
 */
public class SrcContractPriceListValidator extends AbstractValidator
        implements IExtendPlugin {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : extendedDataEntities) {
            DynamicObject model = rowDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = model.getDynamicObjectCollection("entryentity");
            // The flag is reset for each bill. It is true unless the supplier check fails, so a
            // bill with no rows gets no supplier message.
            boolean flag = true;
            for (DynamicObject row : entryentity) {
                Date duedate = row.getDate("duedate");
                // A due date equal to today's value is not before it, so it passes.
                if(duedate == null || duedate.before(TimeServiceHelper.today())) {
                	this.addErrorMessage(rowDataEntity,
                	        String.format(ResManager.loadKDString("第%1$s行数据失效日期需大于等于今天，请调整失效日期后再下推。",
                	        		"SrcContractPriceListValidator_2", "scm-src-opplugin"), row.getInt("seq")));
                }
                
                if (StringUtils.isNotBlank(row.getString("pricelistno"))
                		&& StringUtils.isNotBlank(row.getString("sourcelistno"))) {
                	this.addErrorMessage(rowDataEntity,
                	        String.format(ResManager.loadKDString("单据“%1$s”已生成采购价目表和货源清单。",
                	        		"SrcContractPriceListValidator_3", "scm-src-opplugin"), model.getString("billno")));
                	// Rows after the first fully generated row are not checked, including their
                	// due dates and suppliers.
                	break;
                }
                
                // The result of the supplier check decides both whether the loop stops and whether
                // the bill-level message is added after the loop.
                flag = SupplierUtil.isBdSupplier(row);
                if(!flag) {
                	break;
                }else if(SupplierUtil.isQZGYS(row.getLong("supplier_id"))) {
                	this.addErrorMessage(rowDataEntity, 
                			MessageFormat.format(ResManager.loadKDString("第{0}行供应商为潜在供应商。", "SrcContractPriceListValidator_1", "scm-src-opplugin"), row.getInt("seq")));
                }
            }
            // This is added once per bill, after the loop has stopped at the failing row.
            if(!flag) {
            	this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请维护正式供应商数据后再关联生成采购价目表和货源清单。",
        	        		"SrcContractPriceListValidator_0", "scm-src-opplugin"));
            }
        }
    }
}
