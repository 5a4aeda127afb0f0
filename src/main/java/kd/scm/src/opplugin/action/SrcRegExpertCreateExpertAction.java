/*
 * Creates an expert bill from an expert registration bill through a BOTP push from src_regexpert
 * to src_expert. It sets the matching bos_user on every target and saves the targets. pushBill
 * returns a map with "succed", "message" and TARGETOBJ, and doExecute calls throwException when
 * "succed" is false.
 */
package kd.scm.src.opplugin.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 专家注册信息-审核后生成专家
 *
 */
public class SrcRegExpertCreateExpertAction extends SrcPurDataHandleAction{

	/**
	 * Result-map key for the list of target objects; it stays null unless the save succeeds.
	 */
	public static final String TARGETOBJ = "targetObj";

	public void doExecute() {
		DynamicObject regExpertObj = getSourceData();
		//生成专家
		resultMap = pushBill("src_regexpert", "src_expert", regExpertObj, null);
		if(!(boolean) resultMap.get("succed")){
			throwException();
		}
	}

	//源单生成目标单据
	public Map<String, Object> pushBill(String sourceBill, String targetBill,
										DynamicObject sourceObj, Map<String, Object> defaultValue){
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		resultMap.put(TARGETOBJ, null);
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(sourceBill);
		pushArgs.setTargetEntityNumber(targetBill);
		// The conversion report is turned on; when the push fails, result.getMessage() becomes the
		// returned message.
		pushArgs.setBuildConvReport(true);

		List<ListSelectedRow> selectedRowList  = new ArrayList<>();
		// Exactly one source row, the bill's primary key, is pushed.
		ListSelectedRow row = new ListSelectedRow();
		row.setPrimaryKeyValue(sourceObj.getPkValue());
		selectedRowList.add(row);
		pushArgs.setSelectedRows(selectedRowList);

		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetBill);
		// Loader used to resolve referenced data while the converted target objects are built.
		IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
		if (result.isSuccess()) {
			List<DynamicObject> targetDataList = result.loadTargetDataObjects(refDataProvider, mainType);
			// Defaults are field-name and value pairs, and they are set only on the first target
			// object.
			if(defaultValue!=null) {
				for(Map.Entry<String, Object> map : defaultValue.entrySet()){
					targetDataList.get(0).set(map.getKey(), map.getValue());
				}
			}
			//专家用户
			setUserInfo(sourceObj, targetDataList);

			OperateOption option = OperateOption.create();
			// The save runs with isStrict set to "false" and ishasright set to "true".
			option.setVariableValue("isStrict", "false");
			option.setVariableValue("ishasright", String.valueOf(true));
			OperationResult saveResult = SaveServiceHelper.saveOperate(targetBill, targetDataList.toArray(new DynamicObject[0]), option);
			if(saveResult.isSuccess()){
				resultMap.put(TARGETOBJ, targetDataList);
			}else{
				resultMap.put("succed", Boolean.FALSE);
				StringBuilder errMsg = new StringBuilder();
				// Every error or validation message is appended with a tab after it, so messages
				// "A" and "B" give "A\tB\t". The builder itself is stored as the message.
				for(int i=0; i<saveResult.getAllErrorOrValidateInfo().size(); i++){
					errMsg.append(saveResult.getAllErrorOrValidateInfo().get(i).getMessage()).append('\t');
				}
				resultMap.put("message", errMsg);
			}
		}else{
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", result.getMessage());
		}
		return resultMap;
	}
	/**
	 * Every target gets the same user id in both "user" and "user_id". When no user matches, the
	 * targets are left unchanged.
	 */
	private void setUserInfo(DynamicObject sourceObj, List<DynamicObject> targetDataList) {
		DynamicObject userObj = getBdUser(sourceObj);
		if(null==userObj){
			return;
		}
		Long userId = userObj.getLong("id");
		for(DynamicObject data: targetDataList){
			data.set("user", userId);
			data.set("user_id", userId);
		}
	}

	//查询用户基础资料
	private DynamicObject getBdUser(DynamicObject regObj) {
		DynamicObject userObj = null;
		String phone = regObj.getString("telephone");
		String email = regObj.getString("email");
		String filterPro = "";
		String filterVal = "";
		// The registration's telephone is preferred, and email is used only when telephone is
		// empty; with neither, null is returned without a query. Telephone is matched only against
		// the user's phone field.
		if(StringUtils.isNotEmpty(phone)){
			filterPro = "phone";
			filterVal = phone;
		}else if(StringUtils.isNotEmpty(email)){
			filterPro = "email";
			filterVal = email;
		}else{
			return userObj;
		}
		QFilter filter = new QFilter(filterPro, "=", filterVal);
		// queryOne returns a single row, holding only id, or null when none matches.
		userObj = QueryServiceHelper.queryOne("bos_user", "id", filter.toArray());
		return userObj;
	}
}
