/*
 * After bills are deleted, rows that belong to them in each component configured on their
 * templates are removed too. For every deleted bill, the id is collected, and the non-blank
 * bizobject keys in its template's compentry are gathered into one set. Then, per component key,
 * one delete is issued for all rows whose parentid is among the deleted ids. The outcome is
 * logged.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 *
 * comments:删除时,删除模板所配置组件中的关联数据
 *
 */
public class SrcBillCompTplDeleteOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SrcBillCompTplDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The template reference is needed to find each bill's configured components.
        e.getFieldKeys().add("template");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        List<String> parentIdList = new ArrayList<>(datas.length);
        // 根据当前数据的模板id ,找寻配置的组件
        Set<String> compKeySet = new HashSet<>();
        for (DynamicObject data : datas) {
            parentIdList.add(data.getPkValue().toString());
            DynamicObject template = data.getDynamicObject("template");
            if (null != template) {
                DynamicObjectCollection compEntryCols = template.getDynamicObjectCollection("compentry");
                if (null == compEntryCols) {
                    // 查询数据
                    template = BusinessDataServiceHelper.loadSingle(template.getPkValue(),"src_settingtpl");
                    compEntryCols =  template.getDynamicObjectCollection("compentry") ;
                }
                for (DynamicObject compEntryCol : compEntryCols) {
                    Object component = compEntryCol.get("bizobject");
                    // Null or whitespace-only bizobject values are not entity keys and are
                    // skipped.
                    if (null != component && component.toString().trim().length() != 0) {
                        String compKey = component.toString();
                        compKeySet.add(compKey);
                    }
                }
            }
        }
        // Stop here if no template has components, since there is nothing to delete.
        if (parentIdList.size() == 0 || compKeySet.size() == 0) {
            return;
        }
        StringBuilder logMsg = new StringBuilder();
        // 根据组件 ,以及父单据id,批量删除记录
        QFilter filter = new QFilter("parentid", "in", parentIdList);
        for (String compKey : compKeySet) {
            // Each delete returns the number of rows removed, and only components that lost rows
            // are named in the log.
            int row = DeleteServiceHelper.delete(compKey, new QFilter[]{filter});
            if (row > 0) {
                logMsg.append("###delete ").append(compKey).append(" success,parentID:").append(parentIdList).append(';');
            }
        }
        // A fixed line is logged when no component had matching rows.
        log.info(logMsg.length() == 0 ? "###del log" : logMsg.toString());
    }

}
