/*
 * When project bills are unaudited, deletes, within the operation transaction and for each bill,
 * the opening supplier rows and bid assessment rows linked by billid, and the decision summary
 * supplier rows linked by parentid.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @ Description:立项单反审核时删除开标供应商、评标和定标汇总供应商数据
 */
public class SrcProjectUnAuditQuickOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        final List<String> fields = evt.getFieldKeys();
        fields.add("id");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        final DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            // Each bill runs three deletes keyed by its id; a delete that matches no rows removes
            // nothing.
            final long projectId = SrmCommonUtil.getPkValue(billObj);

            QFilter qfilters = new QFilter("billid","=",projectId);
            DeleteServiceHelper.delete("src_bidopensupplier",qfilters.toArray());
            DeleteServiceHelper.delete("src_bidassess_biz",qfilters.toArray());

            // parentid is matched against the id as text, so the value goes through String.valueOf
            // rather than being passed as a long as in the billid filter above.
            qfilters = new QFilter("parentid","=",String.valueOf(projectId));
            DeleteServiceHelper.delete("src_decisionsum_sup",qfilters.toArray());

        }
    }
    
}
