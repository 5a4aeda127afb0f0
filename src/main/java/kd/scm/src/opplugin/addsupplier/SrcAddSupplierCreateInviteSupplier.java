/*
 * Creates invite-supplier records for each package-supplier pair in the context's tender-supplier
 * list that does not already exist for the project, then saves all new records together. Existing
 * rows of the entity named by getEntityname are read for the project and reduced to
 * "package|supplier" keys. Each tender supplier whose key is new gets a fresh object: its fields
 * are copied from the tender supplier, it is marked selected, and it is filled with name, credit
 * code and contact details from bd_supplier. The context must already hold projectId, entityname
 * and tenderSupObjs before process runs.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * SrcAddSupplierCreateInviteSupplier
 * <p>
 * 补充供应商-创建邀请供应商
 * </p>
 * 
 */
public class SrcAddSupplierCreateInviteSupplier implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        // 创建邀请供应商..
        createInviteSupplier(context);
    }

    /**
     * 创建邀请供应商
     *
     * @param context
     */
    protected void createInviteSupplier(SrcAddSupplierContext context) {
        // Only rows whose billid is the current project count as existing, so pairs from other
        // projects never block a new record.
        QFilter inviteQFilter = new QFilter("billid", "=", context.getProjectId());
        DynamicObjectCollection inviteSupRows = QueryServiceHelper.query(context.getEntityname(),
                "package.id,supplier.id", inviteQFilter.toArray());
        // Keys join the two ids with '|', for example package 10 and supplier 20 give "10|20",
        // matching the key built in the loop below.
        Set<String> inviteSupSet = inviteSupRows.stream()
                .map(e -> e.getString("package.id") + '|' + e.getString("supplier.id"))
                .collect(Collectors.toSet());

        List<DynamicObject> inviteSupObjs = new ArrayList<>(16);
        List<String> properties = null;
        // The running index starts after the existing rows: with 3 existing pairs, the first new
        // record gets 3 and the next gets 4.
        int index = inviteSupSet.size();
        for (DynamicObject tenderSupObj : context.getTenderSupObjs()) {
            String pkgSupKey =
                    String.valueOf(tenderSupObj.getLong("package")) + '|' + String.valueOf(tenderSupObj.getLong("supplier"));
            // 包-供应商不存在则新建数据
            if (inviteSupSet.add(pkgSupKey)) {
                DynamicObject inviteSupObj = BusinessDataServiceHelper.newDynamicObject(context.getEntityname());

                // The property list is read once from the first new object and reused, since every
                // new object has the same entity type.
                if (null == properties) {
                    properties = DynamicObjectUtil.getDynamicAllProperties(inviteSupObj);
                }
                PdsCommonUtils.copyDynamicObjectValue(tenderSupObj, inviteSupObj, properties, new HashSet<>(), index++);
                inviteSupObj.set("isselect", '1');
                // 联系人，供应商名称，身份识别码
                this.setSupplierBaseInfo(inviteSupObj);
                inviteSupObjs.add(inviteSupObj);
            }
        }
        // The save happens once after the loop, so nothing is written until every new record is
        // built; if no pair is new, the list is empty.
        PdsCommonUtils.saveDynamicObjects(inviteSupObjs);
    }

    private void setSupplierBaseInfo(DynamicObject inviteSupObj) {
        // The supplier is loaded by the id just copied from the tender supplier; its contact map
        // supplies the linkman, phone, duty, email and address values.
        DynamicObject loadSup = BusinessDataServiceHelper.loadSingle(inviteSupObj.getLong("supplier"), "bd_supplier");

        Map<String, String> supMap = PdsLinkManFacade.getSupplierLinkMan(loadSup);
        inviteSupObj.set("supname", loadSup.getString("name"));// 供应商名称
        inviteSupObj.set("societycreditcode", loadSup.getString("societycreditcode"));// 身份识别码
        inviteSupObj.set("linkman", supMap.get("linkman"));// 联系人
        inviteSupObj.set("phone", supMap.get("phone"));// 联系电话
        inviteSupObj.set("duty", supMap.get("duty"));// 职务
        inviteSupObj.set("email", supMap.get("email"));// 邮件
        inviteSupObj.set("address", supMap.get("address"));// 所在地区

    }
}
