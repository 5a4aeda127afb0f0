/*
 * When a project is deleted, finds the demand component whose parentid holds the project id as a
 * string and unlinks it. parentid is cleared, and the first entry row's scene status, project and
 * project number are reset before saving.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcPreProjectDeleteHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        setDemandParentIdNull(context);
    }

    /**
     * 需求单关联的立项单删除，则将需求单的关联立项单id置空，同时重置首行的场景状态及关联项目
     */
    public void setDemandParentIdNull(ExtPluginContext context) {
        QFilter qfilter = new QFilter("parentid", "=", String.valueOf(context.getProjectId()));
        // Only the listed fields are loaded, and they are exactly the fields changed below; a
        // single bill is handled.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle("src_demand_comp",
                "parentid,entry.scenestatus,entry.project,entry.projectno", qfilter.toArray());
        // No linked demand component means nothing to reset.
        if (null != billObj) {
            billObj.set("parentid", null);
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entry");
            if (rows.size() > 0) {
                // Only the first entry row is reset: scene status goes back to A, project to 0
                // rather than null, and projectno to null.
                rows.get(0).set("scenestatus", "A");
                rows.get(0).set("project", 0);
                rows.get(0).set("projectno", null);
            }
            PdsCommonUtils.saveDynamicObjects(billObj);
        }
    }
}
