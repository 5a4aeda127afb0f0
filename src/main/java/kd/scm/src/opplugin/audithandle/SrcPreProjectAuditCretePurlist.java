/*
 * On audit of a pre-project, loads the src_demandf7two rows whose source field points at the
 * context's source object and pushes them through the conversion service into src_purlistcomptpl
 * objects. Each converted object's entryentity rows are then copied into a src_purlist_stand
 * component, and that component is saved. initContext must run first, because it sets the bill
 * keys and source objects the push reads. createPurlistComp reuses the project's stored component,
 * or builds a new one from the project's fields.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsBOTPUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * <pre>
 *    APP: 战略云->采购寻源
 *    场景： 立项业务单审核后，创建清单
 * </pre>
 */
public class SrcPreProjectAuditCretePurlist implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        createPurlist(context);
    }

    /**
     * 审核：创建清单
     */
    public void createPurlist(ExtPluginContext context)
    {
        initContext(context);
        // No demand row points at the source object, so there is nothing to push.
        if (context.getSourceObjs().size() == 0)
        {
            return;
        }
        // 下推
        PdsBOTPUtils.initPushArgs(context);
        // Conversion reads the bill keys and source objects set by initContext and the push
        // arguments built just before. A failed push or an empty result returns before any
        // component is saved.
        PdsBOTPUtils.doConvertService(context);
        if (context.isSucced() == false || context.getTargetObjs().size() == 0)
        {
            return;
        }
        // 排除字段
        Set<String> excludedFields = new HashSet<>();
        for (DynamicObject sourceObj: context.getTargetObjs())
        {
            // The component lookup runs again for each converted object, so every pass starts from
            // whatever component the project holds at that moment.
            DynamicObject compObj = createPurlistComp(context);
            PdsCommonUtils.copyDynamicObjectEntryValue(null, sourceObj,
                    "entryentity", compObj, "entryentity", excludedFields);
            // One save per converted object, inside the loop.
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
    }
    public DynamicObject createPurlistComp(ExtPluginContext context)
    {
        // The project's stored component is tried first; a new one is built only when the lookup
        // returns null.
        DynamicObject compObj = TemplateUtil.getCompData(context.getProjectObj(), "src_purlist_stand");
        if (null == compObj)
        {
            compObj = BusinessDataServiceHelper.newDynamicObject("src_purlist_stand");
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties(compObj);
            // All properties of the new object are filled from the project, with an empty
            // exclusion set.
            PdsCommonUtils.copyDynamicObjectValue(context.getProjectObj(), compObj, properties,
                    Collections.emptySet(), -1);
            // parentid ties the new component to the project's primary key.
            compObj.set("parentid", context.getProjectObj().getPkValue());
            compObj.set("entitykey", "src_purlist_stand");
            List<String> compKeys = TemplateUtil.getCompKeyList(context.getProjectObj());
            // pentitykey becomes src_project when the project's component list holds
            // src_purlist_stand, otherwise src_purbill.
            if (compKeys.contains("src_purlist_stand")) {
                compObj.set("pentitykey", "src_project");
            }else{
                compObj.set("pentitykey", "src_purbill");
            }
        }
        return compObj;
    }
    public void initContext(ExtPluginContext context)
    {
        context.setSourceBill("src_demandf7two");
        context.setTargetBill("src_purlistcomptpl");
        // Clears any rule already on the shared context before the push arguments are built.
        context.setRules(null);
        // 需求
        QFilter qfilter = new QFilter("source", "=", SrmCommonUtil.getPkValue(context.getSourceObj()));
        DynamicObject[] rows = PdsCommonUtils.loadBillObjsByQFilter(context.getSourceBill(), qfilter);
        context.setSourceObjs(Arrays.asList(rows));
    }
}
