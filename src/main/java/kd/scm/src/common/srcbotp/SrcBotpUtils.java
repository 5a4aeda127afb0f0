package kd.scm.src.common.srcbotp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * Making sourcing projects from source bills, such as demands (src_demand): one project for each
 * scene of a bill (its entry rows: scenename_des1, purtype, srcflowconfig, decisionitem, scenestatus
 * "A" until pushed, then "B" with project and projectno), with its purchase list.
 */
public class SrcBotpUtils {

    public static SrcBotpContext getContextInstance() {
        return new SrcBotpContext();
    }

    /**
     * The default purchase list template of the purchase type (pds_tplconfig: bizobject src_purlist,
     * purtype, isdefault); 0 when it has none.
     */
    public static long getDefaultPurlistTplId(DynamicObject purType) {
        DynamicObject row = QueryServiceHelper.queryOne("pds_tplconfig", "id", new QFilter("bizobject", "=", "src_purlist")
                .and("purtype", "=", SrmCommonUtil.getPkValue(purType)).and("isdefault", "=", Boolean.TRUE).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * Per scene id of the bills, the purchase list components (see TemplateUtil) of the scene's
     * purchase list template (purlisttpl, a multi-select of pds_tplconfig, its compentry rows'
     * bizobject); scenes without one are left out.
     */
    public static Map<Long, List<String>> getPurListTpl4Scene(List<DynamicObject> sourceObjs) {
        Map<Long, List<String>> keys = new HashMap<>();
        Set<String> purlistKeys = TemplateUtil.getPurListCompKeySet();
        for (DynamicObject sourceObj : sourceObjs) {
            for (DynamicObject scene : sourceObj.getDynamicObjectCollection("entry")) {
                // A scene with several templates ends with the keys of the last one that has
                // components, since put replaces the earlier entry for the same scene id.
                for (Long tplId : MultiBasedataUtils.getBasedataIdSet(scene, "purlisttpl")) {
                    DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pds_tplconfig");
                    // Only keys that are purchase list components are kept, in compentry row
                    // order; createProject uses the first one as the list's entitykey. A template
                    // that no longer loads counts as having no components.
                    List<String> compKeys = tpl == null ? Collections.emptyList() : tpl.getDynamicObjectCollection("compentry")
                            .stream().map(row -> row.getString("bizobject")).filter(purlistKeys::contains)
                            .collect(Collectors.toList());
                    if (!compKeys.isEmpty()) {
                        keys.put(SrmCommonUtil.getPkValue(scene), compKeys);
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Makes and saves a project (targetBill) for each scene of the source bills not pushed yet: its
     * number from the entity's code rule, the source's fields as the field mapping (pds_fieldmapper)
     * from sourceBill to targetBill gives them, its org, name (the scene's), sourcing method
     * (sourceType, else the scene's purtype), flow (srcflowconfig) and its stages, source bill and
     * scene. Its purchase list is a row of purlistTargetBill (parentid the project, pentitykey,
     * entitykey the scene's first component or else the first of entitykeys) whose entryentity rows
     * are copies of the source's items (purlistSourceBill rows whose source is the bill, by scene
     * the items in its decisionitem): the fields the mapping between the two gives, else all, with
     * the status entryStatus; each item then names the project and scene. The scene becomes pushed.
     */
    public static void createProject(SrcBotpContext context) {
        List<String> headMapping = PdsCommonUtils.getPropertiesFromFieldMapper2(context.getSourceBill(),
                context.getTargetBill());
        List<String> itemMapping = PdsCommonUtils.getPropertiesFromFieldMapper2(context.getPurlistSourceBill(),
                context.getPurlistTargetBill());
        for (DynamicObject source : context.getSourceObjs()) {
            // The project is built from a copy loaded again from storage. The object in sourceObjs
            // is used only for its primary key and is left unchanged.
            DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(source.getPkValue(), context.getSourceBill());
            long sourceId = SrmCommonUtil.getPkValue(sourceObj);
            // The items are loaded once per bill and shared by its scenes. With bySceneItem off,
            // every scene's list gets all of them, and each item ends up naming the last scene's
            // project.
            DynamicObject[] items = PdsCommonUtils.loadBillObjsByQFilter(context.getPurlistSourceBill(),
                    new QFilter("source", "=", sourceId));
            List<String> projectNos = new ArrayList<>();
            for (DynamicObject scene : sourceObj.getDynamicObjectCollection("entry")) {
                // Pushed scenes are skipped, so running again makes no second project for them and
                // adds no number to projectNos.
                if ("B".equals(scene.getString("scenestatus"))) {
                    continue;
                }
                long sceneId = SrmCommonUtil.getPkValue(scene);
                DynamicObject project = BusinessDataServiceHelper.newDynamicObject(context.getTargetBill());
                // The key is set before saving because the project's id is needed below as the
                // list's parentid and as each item's project.
                PdsCommonUtils.setPrimaryKey(project);
                if (headMapping != null) {
                    // The mapping is copied first, so the fields set after it (billno, org, name,
                    // sourcing method and the rest) override whatever it copied.
                    PdsCommonUtils.copyDynamicObjectValue2(sourceObj, project, headMapping, Collections.emptySet(), -1, null);
                }
                project.set("billno", CodeRuleServiceHelper.getNumber(context.getTargetBill(), project,
                        sourceObj.getString("org.id")));
                project.set("billstatus", BillStatusEnum.SAVE.getVal());
                project.set("org", sourceObj.get("org"));
                project.set("bidname", scene.get("scenename_des1"));
                // The configured sourcing method number is turned into a pds_sourcetype id. With
                // none set, the scene's purtype is copied as it stands.
                project.set("sourcetype", context.getSourceType() == null ? scene.get("purtype")
                        : PdsCommonUtils.getBasedataIdByNumber("pds_sourcetype", context.getSourceType()));
                project.set("srctype", scene.get("srcflowconfig"));
                project.set("source", sourceId);
                project.set("scene", sceneId);
                // The stages are made before the save so that they are stored with the project.
                SrcProjectUtil.createEntryData(project);
                PdsCommonUtils.saveDynamicObjects(project);

                List<String> compKeys = context.getSceneEntitykeys().getOrDefault(sceneId, context.getEntitykeys());
                DynamicObject purlist = BusinessDataServiceHelper.newDynamicObject(context.getPurlistTargetBill());
                purlist.set("parentid", project.getPkValue());
                purlist.set("pentitykey", context.getPentitykey());
                purlist.set("entitykey", compKeys.isEmpty() ? null : compKeys.get(0));
                Set<Long> sceneItems = MultiBasedataUtils.getBasedataIdSet(scene, "decisionitem");
                List<DynamicObject> used = new ArrayList<>();
                for (DynamicObject item : items) {
                    if (context.isBySceneItem() && !sceneItems.contains(SrmCommonUtil.getPkValue(item))) {
                        continue;
                    }
                    DynamicObject row = purlist.getDynamicObjectCollection("entryentity").addNew();
                    if (itemMapping != null) {
                        PdsCommonUtils.copyDynamicObjectValue2(item, row, itemMapping, Collections.emptySet(), -1, null);
                    } else {
                        PdsCommonUtils.copyDynamicObjectValue(item, row, DynamicObjectUtil.getDynamicAllProperties(item),
                                Collections.emptySet(), -1);
                    }
                    // The key is set after the copy, so the row gets its own key whatever the copy
                    // brought.
                    PdsCommonUtils.setPrimaryKey(row);
                    row.set("entrystatus", context.getEntryStatus());
                    item.set("project", project.getPkValue());
                    item.set("scene", sceneId);
                    used.add(item);
                }
                // The items, now naming the project and scene, are saved in one call with the
                // purchase list, after the project itself.
                used.add(purlist);
                PdsCommonUtils.saveDynamicObjects(used);

                // These changes stay in sourceObj and are stored only by its single save once all
                // of its scenes are done.
                scene.set("scenestatus", "B");
                scene.set("project", project.getPkValue());
                scene.set("projectno", project.getString("billno"));
                projectNos.add(project.getString("billno"));
            }
            PdsCommonUtils.saveDynamicObjects(sourceObj);
            // The key is the source bill's number; the value is the list of numbers of the
            // projects made in this call.
            context.getResultMap().put(sourceObj.getString("billno"), projectNos);
        }
    }
}
