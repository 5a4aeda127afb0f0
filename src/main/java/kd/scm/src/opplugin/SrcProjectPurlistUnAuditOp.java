/*
 * When project bills are unaudited, finds the src_purlist records that share their ids and are in
 * audited status, and runs the unaudit operation on them in one batch inside the same transaction.
 * If none are found the operation goes on unchanged. If the unaudit fails, a KDBizException with
 * the detailed messages is thrown and the surrounding operation fails.
 */
package kd.scm.src.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @ Description:立项单反审核时同步反审核已审核的寻源清单
 */
public class SrcProjectPurlistUnAuditOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fields = e.getFieldKeys();
        fields.add("id");
        //单据状态
        fields.add("billstatus");
    }


    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Null or empty means no matching audited list exists, so nothing is unaudited.
        final Long[] pkIds = this.getPkIds(e);
        if (null == pkIds || pkIds.length <= 0) {
            return;
        }
        this.doUnAudit(pkIds);
    }
    
    private Long[] getPkIds(final BeginOperationTransactionArgs e) {
        final DynamicObject[] billObjs = e.getDataEntities();
        final List<Long> projectIds = Arrays.asList(billObjs).stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        final QFilter qfilter = new QFilter("id", "in", projectIds);
        // Only audited records are selected, so lists in other states are left as they are; only
        // the id column is queried because nothing else is needed.
        qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        final DynamicObjectCollection purlistObjs = QueryServiceHelper.query("src_purlist", "id", qfilter.toArray());
        if (null == purlistObjs || purlistObjs.size() == 0) {
            return null;
        }
        
        // Converts the queried rows into the id array that the operation call takes.
        return PdsCommonUtils.getPkIds(purlistObjs);
    }

    private void doUnAudit(final Long[] pkIds) {
        final OperateOption operateOption = OperateOption.create();
        // These are the same options the project audit plugin uses for submit and audit: isStrict
        // false and ishasright true.
        operateOption.setVariableValue("isStrict", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        final OperationResult unAuditRet = OperationServiceHelper.executeOperate("unaudit", "src_purlist", pkIds, operateOption);
        if (!unAuditRet.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(unAuditRet.getAllErrorOrValidateInfo()));
        }

    }

    
}
