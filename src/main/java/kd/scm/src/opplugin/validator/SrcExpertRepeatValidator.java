/*
 * Rejects an expert record when another stored expert shares its system user, ID number, telephone
 * or email, and lists every clashing expert in the failure message. validate builds one equality
 * filter for each of those fields that is set, joins them with OR through buildQFilter, excludes
 * the record's own id, and runs a single query on src_expert. A record with none of the four
 * fields set passes without any query.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Description 重复验证
 */
public class SrcExpertRepeatValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // Excludes the record's own row so that saving an existing expert never matches itself.
        QFilter qfilter = new QFilter("id", "!=", billObj.getLong("id"));
        QFilter userFilter = null;
        long userId = billObj.getLong("user.id");
        // A user id of 0 or less counts as no user and adds no condition.
        if (userId > 0) {
            userFilter = new QFilter("user", "=", userId);
        }
        QFilter idFilter = null;
        String idNumber = billObj.getString("idnumber");
        if (!StringUtils.isBlank(idNumber)) {
            idFilter = new QFilter("idnumber", "=", idNumber);
        }
        QFilter telFilter = null;
        String telePhone = billObj.getString("telephone");
        if (!StringUtils.isBlank(telePhone)) {
            telFilter = new QFilter("telephone", "=", telePhone);
        }
        QFilter emailFilter = null;
        String email = billObj.getString("email");
        if (!StringUtils.isBlank(email)) {
            emailFilter = new QFilter("email", "=", email);
        }
        // The nested calls fold the four optional filters left to right; for example, with only
        // telephone and email set the result is telFilter OR emailFilter, and with none set it is
        // null.
        QFilter matchFilter = buildQFilter(buildQFilter(buildQFilter(userFilter, idFilter), telFilter), emailFilter);
        if (null == matchFilter) {
            return;
        }
        // The OR group is joined to the id exclusion, so a hit must be a different expert sharing
        // at least one of the fields.
        qfilter.and(matchFilter);
        String selectFields = "number,name,user.id,user.name,idnumber,telephone,email";
        DynamicObjectCollection rows = QueryServiceHelper.query("src_expert",
                selectFields, qfilter.toArray());
        if (rows.size() == 0) {
            return;
        }
        // The header line is followed by one line per clashing expert giving number, name, user
        // name, ID number, telephone and email.
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("当前专家与如下专家的系统用户/身份证号/手机号/邮箱重复，请修改。",
                "SrcExpertRepeatValidator_0", "scm-src-opplugin"));
        sb.append("\n");
        for (DynamicObject row : rows) {
            sb.append(ResManager.loadKDString("专家编码：", "SrcExpertRepeatValidator_1", "scm-src-opplugin")).append(row.getString("number")).append(",");
            sb.append(ResManager.loadKDString("专家姓名：", "SrcExpertRepeatValidator_2", "scm-src-opplugin")).append(row.getString("name")).append(",");
            sb.append(ResManager.loadKDString("系统用户：", "SrcExpertRepeatValidator_3", "scm-src-opplugin")).append(row.getString("user.name")).append(",");
            sb.append(ResManager.loadKDString("身份证号：", "SrcExpertRepeatValidator_4", "scm-src-opplugin")).append(row.getString("idnumber")).append(",");
            sb.append(ResManager.loadKDString("手机号：", "SrcExpertRepeatValidator_5", "scm-src-opplugin")).append(row.getString("telephone")).append(",");
            sb.append(ResManager.loadKDString("邮箱：", "SrcExpertRepeatValidator_6", "scm-src-opplugin")).append(row.getString("email")).append("\n");
        }
        context.setSucced(false);
        context.setMessage(sb.toString());
    }

    /**
     * Returns the OR of two optional filters, or whichever one is non-null when only one is given,
     * or null when both are absent.
     */
    public QFilter buildQFilter(QFilter qfilter1, QFilter qfilter2) {
        if (qfilter1 == null && qfilter2 == null) {
            return null;
        } else if (qfilter1 == null) {
            return qfilter2;
        } else if (qfilter2 == null) {
            return qfilter1;
        } else {
            return qfilter1.or(qfilter2);
        }
    }

}
