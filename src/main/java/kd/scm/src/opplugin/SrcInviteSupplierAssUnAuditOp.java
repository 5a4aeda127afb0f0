/*
 * After the un-audit transaction, deletes the bid-opening supplier records whose billid equals
 * each unaudited bill's id.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * <h3>邀请供应商-反审核后删除开标供应商</h3>
 *
 */
public class SrcInviteSupplierAssUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("template");
        e.getFieldKeys().add("tplentry.tmp_bizobject");
        e.getFieldKeys().add("tplentry.tmp_template");
        e.getFieldKeys().add("tplentry.srctplid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            // One delete runs per bill, keyed on its id. A bill with no matching records deletes
            // nothing.
            QFilter filters = new QFilter("billid","=",obj.getLong("id"));
            DeleteServiceHelper.delete("src_bidopensupplier", filters.toArray());
        }
    }
}
