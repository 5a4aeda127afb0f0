/*
 * Requires a project-leader member when project-member permission control is on. validate reads
 * the isbidderauth parameter and skips the check only when the parameter is present and false. A
 * null parameter still leads to validateProjectMan.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

//校验项目成员是否包含项目负责人
public class SrcProjectManManagerValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		//判断启用项目成员权限控制时
	    Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
	    //启用时判断项目成员
	    if(isbidderAuth != null && !(boolean)isbidderAuth) {
		    return;
		}

		validateProjectMan(context);
	}

	/**
	 * Because this method is public, it can be called directly, bypassing the parameter check. A
	 * null bill or an empty member list passes; otherwise at least one row whose bizrole.number is
	 * SYS001 must exist.
	 */
	public void validateProjectMan(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		if (null == billObj)
			return;
		// 项目成员
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if (rows == null || rows.size() == 0)
			return;
		// 筛选项目负责人
		List<DynamicObject> projectLeaderList = rows.stream()
				.filter(e -> "SYS001".equals(e.getString("bizrole.number")))
				.collect(Collectors.toList());
		// Only whether any row matched counts; several leader rows pass the same as one.
		if (projectLeaderList.size() == 0) {
			// 启用项目成员权限控制时，项目成员须包含项目负责人
			getUnSuccedResult(context, ResManager.loadKDString("启用项目成员权限控制时，项目成员须包含项目负责人角色。",
					"SrcProjectManManagerValidator_0", "scm-src-opplugin", new Object[0]));
		}

	}
}
