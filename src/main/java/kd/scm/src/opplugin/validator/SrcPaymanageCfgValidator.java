/*
 * Blocks an operation on a sourcing project whose fee configuration is incomplete. It reads the
 * project's component list and loads the src_paymanage_cfg record under the project id. It returns
 * early when that component is absent, the record is missing, or the fee way is null or the free
 * code. Otherwise each failed check appends a localized message to one builder. Only at the end is
 * the whole text set on the validator data and the result marked failed, so several problems are
 * reported in one message.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

// 收费管理字段必填校验
public class SrcPaymanageCfgValidator implements ISrcValidator {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		StringBuilder verifyMessage = new StringBuilder();
		long projectId = SrmCommonUtil.getPkValue(validatorData.getBillObj());
		List<String> compKeys = TemplateUtil.getCompKeyList(validatorData.getBillObj());
		if(!compKeys.contains("src_paymanage_cfg")) {
			return;
		}
		// The fee configuration is loaded with the project's own primary key, so this lookup
		// depends on the configuration record sharing the project's id.
		DynamicObject feeCfgObj = BusinessDataServiceHelper.loadSingle(projectId, "src_paymanage_cfg");
		if(null == feeCfgObj) {
			return;
		}
		String feeway = feeCfgObj.getString("feeway.number");
		if(null == feeway || "C020701".equals(feeway)) // 收费类型为免费时直接通过
			return;
		
		// 供应商未邀标时禁止提交
		long sourceFlowId = SrmCommonUtil.getPkValue(validatorData.getBillObj().getDynamicObject("srctype"));
		// isautopublish is read from the flow configuration of the project's srctype, defaulting
		// to false. Only when it is off must at least one src_supplierinvite row with this billid
		// and isinvite true exist.
		boolean isAutoPublish = ExtParameterUtils.convertToBoolen(
				ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isautopublish", false,
						SrmCommonUtil.getPkValue(validatorData.getBillObj())));
		if (!isAutoPublish) {
			QFilter supplierFilter = new QFilter("billid", "=", projectId);
			// 供应商邀标
			supplierFilter.and("isinvite", "=", true);
			if (!QueryServiceHelper.exists("src_supplierinvite", supplierFilter.toArray())) {
				verifyMessage.append(ResManager.loadKDString("当前项目需要收费，请先邀请供应商。", "SrcPaymanageCfgValidator_7", "scm-src-opplugin", new Object[0]));
			}
		}
		
		// feeItemId holds the referenced id as a string, matched below against fixed ids; feeItem is
		// the reference itself and is only tested for emptiness.
		String feeItemId = feeCfgObj.getString("feeitem.id");// 收费项
		// A blank or whitespace-only fee item adds a message but does not stop the amount checks
		// below. With no fee item, feeItemId matches neither fixed id, so the combined branch
		// runs.
		String feeItem = feeCfgObj.getString("feeitem");
		if(null == feeItem || feeItem.trim().length()==0) {
			verifyMessage.append(ResManager.loadKDString("请先录入收费项。","SrcPaymanageCfgValidator_0","scm-src-opplugin",new Object[] {}));
		}
		
		if("C020702".equals(feeway)) {//项目收费
			if("775219867547625472".equals(feeItemId)) {// 收费项为标书费
				// compareTo against zero rejects zero and negative amounts alike: 0.00 or -5 fail,
				// while 0.01 passes.
				if(feeCfgObj.getBigDecimal("docamount").compareTo(BigDecimal.ZERO) <= 0) {
					verifyMessage.append(ResManager.loadKDString("请先录入标书费。","SrcPaymanageCfgValidator_1","scm-src-opplugin",new Object[]{}));
				}
			}else if("775220031326809088".equals(feeItemId)) {// 收费项为投标保证金
				if(feeCfgObj.getBigDecimal("feeamount").compareTo(BigDecimal.ZERO) <= 0) {
					verifyMessage.append(ResManager.loadKDString("请先录入投标保证金。","SrcPaymanageCfgValidator_2","scm-src-opplugin",new Object[] {}));
				}
			}else {// 收费项为标书费+投标保证金
				if(feeCfgObj.getBigDecimal("feeamount").compareTo(BigDecimal.ZERO) <= 0 || feeCfgObj.getBigDecimal("docamount").compareTo(BigDecimal.ZERO) <= 0) {
					verifyMessage.append(ResManager.loadKDString("请先录入标书费及投标保证金。","SrcPaymanageCfgValidator_3","scm-src-opplugin",new Object[] {}));
				}
			}	
		}else if("C020703".equals(feeway)) {//包件收费
			// Each row of entrypackage is checked against the configuration's single fee item, and
			// every failing row adds its own message naming package.packagename. A null or empty
			// collection adds nothing.
			DynamicObjectCollection rows = feeCfgObj.getDynamicObjectCollection("entrypackage");
			if (rows != null && rows.size() > 0) {
				for (DynamicObject row : rows) {
					if("775219867547625472".equals(feeItemId)) {// 收费项为标书费
						if(row.getBigDecimal("packdocamount").compareTo(BigDecimal.ZERO)<=0) {
							verifyMessage.append(String.format(ResManager.loadKDString("%s的收费项为标书费，但未录入标书费。","SrcPaymanageCfgValidator_11","scm-src-opplugin",new Object[] {}),row.getString("package.packagename")));
						}
					}else if("775220031326809088".equals(feeItemId)){// 收费项为投标保证金
						if(row.getBigDecimal("packfeeamount").compareTo(BigDecimal.ZERO)<=0) {
							verifyMessage.append(String.format(ResManager.loadKDString("%s的收费项为投标保证金，但未录入投标保证金。","SrcPaymanageCfgValidator_12","scm-src-opplugin",new Object[] {}),row.getString("package.packagename")));
						}
					} else {// 收费项为标书费+投标保证金
						if(row.getBigDecimal("packfeeamount").compareTo(BigDecimal.ZERO)<=0 || row.getBigDecimal("packdocamount").compareTo(BigDecimal.ZERO)<=0) {
							verifyMessage.append(String.format(ResManager.loadKDString("%s的收费项为标书费+投标保证金，但未录入标书费及投标保证金。","SrcPaymanageCfgValidator_13","scm-src-opplugin",new Object[] {}),row.getString("package.packagename")));
						}
					}
					
				}
			}
		} 
		// Messages are appended back to back with no separator, in the order the checks ran.
		if(verifyMessage.length()>0) {
			validatorData.setMessage(verifyMessage.toString());
			validatorData.setSucced(false);
		}	
	}

}
