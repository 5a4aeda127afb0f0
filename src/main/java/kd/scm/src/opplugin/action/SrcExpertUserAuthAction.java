/*
 * Gives a platform user expert roles for an expert registration record. auth loads the record
 * through getSourceData and finds at most one bos_user whose phone or email equals the record's
 * telephone. It then picks an organization and reassigns the user's current roles under it. Next
 * it assigns a fixed role id plus the ids from the "expertrole" app parameter, with an org flag
 * taken from ctrlstrategy. The result is a map with "succed" and "message"; doExecute stores it in
 * the inherited resultMap and calls throwException when "succed" is false.
 */
package kd.scm.src.opplugin.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 专家注册信息-用户权限授权
 *
 */
public class SrcExpertUserAuthAction extends SrcPurDataHandleAction {

	@Override
	public void doExecute() {
		// The map is written to the inherited resultMap field before throwException is called, so
		// the failure message set by auth is already in that field.
		resultMap = auth();
		if (!(boolean) resultMap.get("succed")) {
			throwException();
		}
	}

	//专家注册信息-用户授权
	public Map<String, Object> auth() {
		// Every path keeps the "succed" key set, because doExecute unboxes it into a boolean.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		// 获取当前操作的数据
		DynamicObject regExpertObj = getSourceData();
		// 获取电话
		String phone = regExpertObj.getString("telephone");
		QFilter qFilter = null;
		// A blank telephone leaves qFilter null, so no user is looked up and the method ends on
		// the failure branch. A non-blank value is matched against both the phone and the email
		// field.
		if (!phone.trim().isEmpty()) {
			qFilter = new QFilter("phone", "=", phone).or(new QFilter("email", "=", phone));
		}

		List<Long> bosUserPkIds = new ArrayList<>(1);
		// 没有电话时不查询，避免匹配到任意用户
		if (qFilter != null) {
			// The query is ordered by id with a top of 1, so when several users match, only the
			// first row by id is used. try-with-resources closes the DataSet.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bos_user",
					"id,enable", new QFilter[] { qFilter }, "id", 1)) {
				dataSet.forEach(row -> bosUserPkIds.add(row.getLong("id")));
			}
		}

		if (!bosUserPkIds.isEmpty()) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));

			DynamicObject org = regExpertObj.getDynamicObject("org");
			Long rootOrgId = null;
			// The permission lookup for the current user runs even when the record has an org, but
			// its result is used only when org is null.
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
					.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
			// Organization choice: the record's own org if set; else the root org when the current
			// user has all-org permission or no permitted orgs; else the first org in the
			// permitted list.
			if (org != null) {
				rootOrgId = org.getLong("id");
			} else if (hasPermOrgResult.hasAllOrgPerm()) {
				rootOrgId = OrgUnitServiceHelper.getRootOrgId();
				//根组织1：
				BizLog.log(String.format(ResManager.loadKDString("根组织1：%s",
						"SrcExpertUserAuthAction_10", "scm-src-opplugin", new Object[0]), rootOrgId));
			} else {
				List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
				if (hasPermOrgs.isEmpty()) {
					rootOrgId = OrgUnitServiceHelper.getRootOrgId();
					//根组织2：
					BizLog.log(String.format(ResManager.loadKDString("根组织2：%s",
							"SrcExpertUserAuthAction_1", "scm-src-opplugin", new Object[0]), rootOrgId));
				} else {
					rootOrgId = hasPermOrgs.get(0);
					//根组织3：
					BizLog.log(String.format(ResManager.loadKDString("根组织3：%s",
							"SrcExpertUserAuthAction_2", "scm-src-opplugin", new Object[0]), rootOrgId));
				}
			}
			// 用户状态同步到组织+员工
			LicenseServiceHelper.syncUserGroup(bosUserPkIds.get(0));

			Map<Long, List<String>> assignInfo = new HashMap<>(1);
			List<String> roleList = new ArrayList<>();
			// The user's existing roles, or an empty list when there are none, are mapped to the
			// chosen org for the first userAssignRole call. Its result is only logged and never
			// stops the method.
			Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(bosUserPkIds.get(0));
			if (!CollectionUtils.isEmpty(rolesByUser)) {
				roleList.addAll(rolesByUser);
			}
			assignInfo.put(rootOrgId, roleList);
			// 获取清理原有角色状态
			boolean removeAdminRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org", assignInfo,
					null, false);
			if (removeAdminRole) {
				//注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）成功。
				BizLog.log(ResManager.loadKDString("注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）成功。",
						"SrcExpertUserAuthAction_3", "scm-src-opplugin", new Object[0]));
			} else {
				//注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）失败。
				BizLog.log(ResManager.loadKDString("注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）失败。",
						"SrcExpertUserAuthAction_4", "scm-src-opplugin", new Object[0]));
			}
			// The same list and map are emptied and refilled for the second assignment, after the
			// first call has already used them.
			roleList.clear();
			assignInfo.clear();

			// 分配一个指定的角色到 用户
			roleList.add("3OBJSGRGIT1X");
			// 角色 srcregexpert
			roleList.addAll(getUserRole("srcregexpert"));
			// distinct drops a repeated id, for example when the parameter also holds the fixed
			// role id, and keeps each id's first position. roleList now points to a new list.
			roleList = roleList.stream().distinct().collect(Collectors.toList());
			assignInfo.put(rootOrgId, roleList);

			// 分配 可用组织
			Map<Long, Boolean> orgInfo = new HashMap<>(1);
			String ctrlStrategy = regExpertObj.getString("ctrlstrategy");
			// ctrlstrategy "5" or "6" maps the org to true, and "1", "2" or "7" to false. Any
			// other value, null included, leaves orgInfo empty.
			if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
				orgInfo.put(rootOrgId, Boolean.TRUE);
			} else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "7".equals(ctrlStrategy)) {
				orgInfo.put(rootOrgId, Boolean.FALSE);
			}

			// 用户id%1$s根组织：%2$s
			BizLog.log(String.format(ResManager.loadKDString("用户id%1$s根组织：%2$s",
					"SrcExpertUserAuthAction_11", "scm-src-opplugin", new Object[0]), bosUserPkIds, rootOrgId));
			// Only this second assignment decides whether auth reports success.
			boolean assignRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org", assignInfo,
					orgInfo, true);
			if (assignRole) {
				BizLog.log(
						ResManager.loadKDString("用户角色授权成功。", "SrcExpertUserAuthAction_7", "scm-src-opplugin", new Object[0]));
				resultMap.put("message", "");
				return resultMap;
			} else {
				BizLog.log(
						ResManager.loadKDString("用户角色授权失败。", "SrcExpertUserAuthAction_8", "scm-src-opplugin", new Object[0]));
				resultMap.put("succed", Boolean.FALSE);
				resultMap.put("message",
						ResManager.loadKDString("用户角色授权失败。", "SrcExpertUserAuthAction_8", "scm-src-opplugin", new Object[0]));
				return resultMap;
			}
		} else {
			// Reached when the telephone is blank or no bos_user matched it.
			BizLog.log(ResManager.loadKDString("用户角色授权失败，组织获取失败或者用户创建失败。",
					"SrcExpertUserAuthAction_9", "scm-src-opplugin", new Object[0]));
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message",
					ResManager.loadKDString("用户角色授权失败，组织获取失败或者用户创建失败。", "SrcExpertUserAuthAction_9",
							"scm-src-opplugin", new Object[0]));
			return resultMap;
		}
	}

	/**
	 * The type argument is ignored; this always reads the "expertrole" parameter.
	 */
	public List<String> getUserRole(String type) {
		// 获取专家角色
		return getSysSrmRoleParam("expertrole");
	}

	/**
	 * Reads one app parameter, named by permRoleControl, for the root org and returns the role ids
	 * it finds as strings.
	 */
	public List<String> getSysSrmRoleParam(String permRoleControl) {
		// 角色id
		ArrayList<String> roleList = new ArrayList<>(12);
		try {
			AppParam appParam = new AppParam();
			appParam.setViewType("15");
			appParam.setAppId("0DUM2+6E41IA");
			appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
			// The parameter map is loaded from cache for view type "15", the fixed app id and the
			// root org.
			Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

			Object supplierpotentialroles = systemMap.get(permRoleControl);
			// The value is handled in one of two shapes. For a MulBasedataDynamicObjectCollection,
			// each element's fbasedataid_id is used. For an ArrayList of LinkedHashMaps, each
			// element's nested fbasedataid map's id is used. Null entries are skipped, and any
			// other shape yields an empty list.
			if (Objects.nonNull(supplierpotentialroles)) {
				if (supplierpotentialroles instanceof MulBasedataDynamicObjectCollection) {
					MulBasedataDynamicObjectCollection supplierpotentialroles1 = (MulBasedataDynamicObjectCollection) supplierpotentialroles;
					for (DynamicObject dynamicObject : supplierpotentialroles1) {
						Object fbasedataid_id = dynamicObject.get("fbasedataid_id");
						if (Objects.nonNull(fbasedataid_id)) {
							roleList.add(fbasedataid_id.toString());
						}
					}
				}
				if (supplierpotentialroles instanceof ArrayList) {
					// Example: a list holding a map whose fbasedataid is a map with id 123 adds
					// "123" to roleList.
					ArrayList<LinkedHashMap<String, Object>> supplierpotentialrolesCollection = (ArrayList<LinkedHashMap<String, Object>>) supplierpotentialroles;
					for (LinkedHashMap<String, Object> stringObjectLinkedHashMap : supplierpotentialrolesCollection) {
						Object fbasedataid = stringObjectLinkedHashMap.get("fbasedataid");
						if (Objects.nonNull(fbasedataid)) {
							if (fbasedataid instanceof LinkedHashMap) {
								LinkedHashMap<String, Object> fbasedata = (LinkedHashMap<String, Object>) fbasedataid;
								Object id = fbasedata.get("id");
								if (Objects.nonNull(id)) {
									roleList.add(id.toString());
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged, and the ids collected before it are returned rather than
			// thrown.
			BizLog.log("getSysSrmRoleParam is fail e:" + e.getMessage());
			return roleList;
		}
		BizLog.log("sysParam roles is " + roleList.toString());
		return roleList;
	}
}
