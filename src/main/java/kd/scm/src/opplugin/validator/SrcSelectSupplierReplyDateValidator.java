/*
 * Stops a supplier selection from being submitted before the registration deadline. The bill's
 * primary key is used to read replydate from src_project_base. If there is no such record or no
 * date, the bill passes. The bill fails only while the current server time is still before the
 * deadline. The deadline is shown in the message as yyyy-MM-dd HH:mm:ss.
 */
package kd.scm.src.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 供应商选择提交时，校验报名截止时间是否到期
 */
public class SrcSelectSupplierReplyDateValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();
        //查询出项目询价单中的报名截止时间
        QFilter filter = new QFilter("id", "=", billObj.getPkValue());
        DynamicObject obj = QueryServiceHelper.queryOne("src_project_base", "id,replydate", filter.toArray());
        if (Objects.isNull(obj)) {
            return;
        }
        Date replyDate = obj.getDate("replydate");
        if (Objects.isNull(replyDate)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A deadline equal to the current time passes, because before is strict.
        if (TimeServiceHelper.now().before(replyDate)) {
            validatorData.setSucced(false);
            validatorData.setMessage(String.format(
                    ResManager.loadKDString("报名截止时间(%1$s)未到，请等报名结束后再提交。", "SrcSelectSupplierReplyDateValidator_0", "scm-src-opplugin", new Object[0]),
                    sdf.format(replyDate)));
        }
    }
}
