/*
 * Rejects registering an expert user when the bill's telephone matches a bos_user phone or its ID
 * number matches a bos_user idcard. Both lookups always run, so both messages can appear, and the
 * context then fails once. validPhone and validIdNumber return true when a matching user exists.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcRegExpertUserValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns a new set naming the four bill properties telephone, idnumber, name and email.
	 */
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<>(8);
		propertys.add("telephone");
		propertys.add("idnumber");
		propertys.add("name");
		propertys.add("email");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData validatorData) {
		StringBuilder sb = new StringBuilder();
		String phone = validatorData.getBillObj().getString("telephone");
		String email = validatorData.getBillObj().getString("email");

		if (validPhone(phone, email)) {
			sb.append(ResManager.loadKDString("该手机号已存在于系统。", "SrcRegExpertUserValidator_0",
					"scm-src-opplugin"));
		}

		String idNumber = validatorData.getBillObj().getString("idnumber");
		if (validIdNumber(idNumber)) {
			sb.append(ResManager.loadKDString("该身份证号已存在于系统。", "SrcRegExpertUserValidator_1",
					"scm-src-opplugin"));
		}
		// The two messages are joined with no separator between them.
		if (sb.length() > 0) {
			validatorData.setMessage(sb.toString());
			validatorData.setSucced(false);
		}
	}

	/**
	 * 验证手机不能重复
	 * 
	 * @param phone
	 */
	public boolean validPhone(String phone, String email) {
		// True means at least one bos_user already has this phone.
		QFilter qFilter = new QFilter("phone", "=", phone);
		boolean isExists = QueryServiceHelper.exists("bos_user", qFilter.toArray());
		if (isExists) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 验证身份证号不能重复
	 * @param idNumber
	 */
    public boolean validIdNumber(String idNumber){
        // True means at least one bos_user already has this idcard value.
        QFilter qFilter = new QFilter("idcard", "=", idNumber);
        boolean isExists = QueryServiceHelper.exists("bos_user",qFilter.toArray());
        if(isExists){
            return true;
        }else {
            return false;
        }
    }
}
