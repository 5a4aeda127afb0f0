/*
 * Keeps an expert's qualification entries in step with an expert training bill. process reloads
 * the bill, stops unless ischanged is set, and loads the expert the bill names. updateExpert then
 * runs auditHandle for the audit key or unAuditHandle for any other key, and saves the expert. On
 * audit, one aptitude row is inserted or overwritten from the bill. On unaudit, the row that
 * points back at this bill is removed.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcExpertTrainHandler implements IExtPluginHandler  {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        //1、取当前单据对象，未变更时跳过
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), context.getBillObj().getDataEntityType().getName() );
        // The reloaded bill replaces the context's copy, so the ischanged check and every later
        // read use stored data.
        context.setBillObj(billObj);
        if(!context.getBillObj().getBoolean("ischanged")) {
            return ;
        }
        //2、取专家与参数
        DynamicObject expertObj = this.getExpertObj(context);
        if(null == expertObj)
            return ;
        //3、更新专家
        this.updateExpert(context, expertObj);
    }

    public void updateExpert(ExtPluginContext context, DynamicObject expertObj){
        DynamicObject billObj = context.getBillObj();
        if("audit".equals(context.getOperationKey())){
            this.auditHandle(billObj, expertObj);
        } else {
            this.unAuditHandle(billObj, expertObj);
        }

        PdsCommonUtils.saveDynamicObjects(expertObj);
    }

    public void auditHandle(DynamicObject billObj, DynamicObject expertObj){
        DynamicObjectCollection rows = expertObj.getDynamicObjectCollection("entry_aptitude");//资质
        // 更新 match
        DynamicObject newRow = null;
        for(DynamicObject row : rows){
            // A row matches only when its type id, name and number all equal the bill's. For
            // example, a bill with the same type and name but a different number adds a new row. A
            // row whose name or number is null makes equals throw NullPointerException.
            if (row.getLong("aptitudetype.id") == billObj.getLong("aptitudetype.id")
                && row.getString("aptitudename").equals(billObj.getString("aptitudename"))
                && row.getString("aptitudenumber").equals(billObj.getString("aptitudenumber")) ) {
                newRow = row;
                break;
            }
        }
        if(null == newRow) {
            // A new row gets its primary key set explicitly before its fields are filled.
            newRow = rows.addNew();
            PdsCommonUtils.setPrimaryKey(newRow);
        }
        // Storing the training bill's id lets unAuditHandle find this row later. On a matched row,
        // this overwrites the link to whichever bill wrote it before.
        newRow.set("experttrain", SrmCommonUtil.getPkValue(billObj));
        newRow.set("aptitudetype", billObj.getLong("aptitudetype.id") );//资质类型
        newRow.set("aptitudename", billObj.getString("aptitudename") );//资质名称
        newRow.set("aptitudenumber", billObj.getString("aptitudenumber") );//资质编码
        newRow.set("issueorg", billObj.getString("issueorg") );//发证机构
        newRow.set("aptitudegrade", billObj.getString("aptitudegrade") );//资质等级
        newRow.set("issuedate",  billObj.getDate("issuedate")) ;//发证日期
        newRow.set("dateto", billObj.getDate("dateto") ); //到
        newRow.set("aptitudenote", billObj.getString("aptitudenote") );//备注
        // The row's attachment field is filled with the value returned by cloneAttachment for the
        // bill's aptitude_fj.
        newRow.set("aptitude_fj", PdsCommonUtils.cloneAttachment(billObj, "aptitude_fj")); //附件
    }

    public void unAuditHandle(DynamicObject billObj, DynamicObject expertObj){
        DynamicObjectCollection rows = expertObj.getDynamicObjectCollection("entry_aptitude");//资质
        //清除匹配
        for(DynamicObject row : rows) {
            // Only the first row linked to this bill is removed. Leaving the loop right after the
            // remove means iteration never continues over the changed collection.
            if (row.getLong("experttrain.id") == billObj.getLong("id")) {//更新判断
                rows.remove(row);
                break;
            }
        }
    }

    public DynamicObject getExpertObj(ExtPluginContext context) {
        // 取单据对应的专家
        return BusinessDataServiceHelper.loadSingle(context.getBillObj().getLong("expert.id"), "src_expert");
    }

}
