/*
 * Stops a supplier selection from being submitted before the bid deadline. It reads stopbiddate
 * from src_project_base using the bill's primary key, and passes when the record or the date is
 * missing. The bill fails while the server time is still before the deadline, and the message
 * formats it as yyyy-MM-dd HH:mm:ss.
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
 * 供应商选择提交时，校验投标截止时间是否到期
 */
public class SrcSelectSupplierStopBidDateValidator implements ISrcValidator {

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();
        //查询出项目询价单中的投标截止时间
        QFilter filter = new QFilter("id", "=", billObj.getPkValue());
        DynamicObject obj = QueryServiceHelper.queryOne("src_project_base", "id,stopbiddate", filter.toArray());
        if (Objects.isNull(obj)) {
            return;
        }
        Date stopBidDate = obj.getDate("stopbiddate");
        if (Objects.isNull(stopBidDate)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Once now reaches the deadline the bill passes, because before is strict.
        if (TimeServiceHelper.now().before(stopBidDate)) {
            validatorData.setSucced(false);
            validatorData.setMessage(String.format(
                    ResManager.loadKDString("投标截止时间(%1$s)未到，请等投标结束后再提交。", "SrcSelectSupplierStopBidDateValidator_0",
                            "scm-src-opplugin", new Object[] {}),
                    sdf.format(stopBidDate)));
        }
    }
}
