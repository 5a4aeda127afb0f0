/*
 * Reverses the audit step on unaudit. It uses the same bid-publish-node gating as the audit
 * operation, then sets every supplier row in the selected-supplier component back to status A,
 * clears the publish date, sets the publisher to 0, and saves the components together.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * SRM(供应商寻源)招标类型，选商单，反审核操作，更新单据体发布状态
 * 
 *
 */
public class SrcSelectSupplierUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the same fields as the audit operation, so both events load the bill with
        // identical properties.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("managetype");
        e.getFieldKeys().add("sourceclass");
        e.getFieldKeys().add("parentid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        super.afterExecuteOperationTransaction(e);

        // 项目
        DynamicObject[] projectObjs = e.getDataEntities();
        List<DynamicObject> compDataList = new ArrayList<DynamicObject>(16);
        for (DynamicObject projectObj : projectObjs) {
            // 判断该项目是否存在发标节点
            boolean hasNode = SrcBidCompTplUtil.hasNode(projectObj, "src_bidpublish");
            if (hasNode) {
                // 获取单据类型
                String entityName = projectObj.getDynamicObjectType().getName();
                // 如果单据类型不是发标单，则跳过
                if (!"src_bidpublish".equals(entityName)) {
                    continue;
                }
            }
            // 获取【选定供应商】组件
            DynamicObject compObj = TemplateUtil.getCompData(projectObj, "src_supplier_select");
            // 获取组件体
            DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entrysupplier");
            // Unlike audit, there is no status check here: every row is reset, including rows that
            // were never published.
            for (DynamicObject col : cols) {
                // 将单据体发布状态置为未发布
                col.set("publishstatus", "A");
                // 清空单据体发布日期
                col.set("publishdate", null);
                // 设置发布人为0
                col.set("publisher", 0L);
            }
            compDataList.add(compObj);
        }

        // 保存数据
        if (compDataList.size() > 0) {
            SaveServiceHelper.save(compDataList.toArray(new DynamicObject[compDataList.size()]));
        }
    }
}
