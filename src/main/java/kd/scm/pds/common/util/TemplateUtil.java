package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the bill templates: a bill's component data is a row of the component's entity
 * (its key) that names the bill in parentid and the bill's entity in pentitykey. The components
 * of a bill's template are its compentry rows; the bill's own template entry (tplentry) lists the
 * components of each template it has gone through (tmp_template, tmp_bizobject).
 */
public class TemplateUtil {

    /**
     * The keys getPurListCompKeySet hands out; it copies them into a new set each call, so no
     * caller can change this array through it.
     */
    private static final String[] PURLIST_COMP_KEYS = {"src_purlist_item", "src_purlist_stand"};

    /** The data of the component of the bill with this id, or null when it has none. */
    public static DynamicObject getComponentData(String billId, String compKey) {
        // Matches on the bill id alone, as text, whichever entity the bill is of.
        return load(compKey, new QFilter("parentid", "=", billId));
    }

    /** The data of the component of the bill of that entity with this id, or null when it has none. */
    public static DynamicObject getComponentData(long billId, String entityName, String compKey) {
        // Adds the entity, so a bill id shared by bills of two entities finds only this one's row.
        return load(compKey, new QFilter("parentid", "=", billId).and("pentitykey", "=", entityName));
    }

    /** The data of the bill's component, or null when it has none. */
    public static DynamicObject getCompData(DynamicObject billObj, String compKey) {
        return getComponentData(String.valueOf(billObj.getPkValue()), compKey);
    }

    /** A new (unsaved) data row of the component for the bill of that entity with this id, sharing the bill's id. */
    public static DynamicObject createCompData(String entityName, long billId, String compKey) {
        DynamicObject compData = BusinessDataServiceHelper.newDynamicObject(compKey);
        // The component row takes the bill's own id, so it can be loaded by that id.
        compData.set("id", billId);
        compData.set("parentid", billId);
        compData.set("pentitykey", entityName);
        return compData;
    }

    private static DynamicObject load(String compKey, QFilter filter) {
        // Only the id is queried; the full row is then loaded by it. No matching row gives null.
        DynamicObject row = QueryServiceHelper.queryOne(compKey, "id", filter.toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), compKey);
    }

    /** The keys of the components that the bill's template lists (its compentry rows' bizobject). */
    public static List<String> getCompKeyList(DynamicObject billObj) {
        List<String> keys = new ArrayList<>();
        DynamicObject template = billObj.getDynamicObject("template");
        // A bill with no template gives an empty list.
        if (template != null) {
            for (DynamicObject row : template.getDynamicObjectCollection("compentry")) {
                addKey(keys, row.get("bizobject"));
            }
        }
        return keys;
    }

    /** The keys of the components in the bill's template entry that belong to its current template. */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj) {
        return getCompKeyListByTplEntry(billObj, true);
    }

    /** The keys of the components in the bill's template entry (tplentry), of its current template only if asked. */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj, boolean currentTemplateOnly) {
        List<String> keys = new ArrayList<>();
        long template = billObj.getLong("template.id");
        for (DynamicObject row : billObj.getDynamicObjectCollection("tplentry")) {
            // Template rows are compared by id; with currentTemplateOnly off every row counts.
            if (!currentTemplateOnly || row.getLong("tmp_template.id") == template) {
                addKey(keys, row.get("tmp_bizobject"));
            }
        }
        return keys;
    }

    /** The keys of all the components in the bill's template entry, of whichever template. */
    public static List<String> getAllCompKeyListByTplEntry(DynamicObject billObj) {
        return getCompKeyListByTplEntry(billObj, false);
    }

    /** The keys of the purchase list components (the items and the quote lists), as a new set. */
    public static Set<String> getPurListCompKeySet() {
        return new HashSet<>(Arrays.asList(PURLIST_COMP_KEYS));
    }

    /** A component key, given as text or as the component's row (its number), once each. */
    private static void addKey(List<String> keys, Object bizObject) {
        // A reference gives its number, text is trimmed, and null becomes "" so it is dropped. For
        // example, " a " and "a" count once.
        String key = bizObject instanceof DynamicObject ? ((DynamicObject) bizObject).getString("number")
                : bizObject == null ? "" : bizObject.toString().trim();
        // Keeps first-seen order and drops blank keys and repeats.
        if (!key.isEmpty() && !keys.contains(key)) {
            keys.add(key);
        }
    }
}
