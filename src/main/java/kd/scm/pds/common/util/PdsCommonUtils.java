package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.attach.AttachmentUtils;

/**
 * Common helpers of the purchase and sourcing applications.
 */
public class PdsCommonUtils {

    public static <T> Set<T> buildSet(T[] values) {
        // Duplicate values collapse into one.
        return new HashSet<>(Arrays.asList(values));
    }

    /** The parts written one after the other; a referenced row stands as its id, nothing as "". */
    public static String buildString(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            // A row is written as its id. buildString("sup", row with id 12, null) gives "sup12".
            text.append(part instanceof DynamicObject ? ((DynamicObject) part).getPkValue() : part == null ? "" : part);
        }
        return text.toString();
    }

    /** A number, a numeric text or a row (its id) as a long; 0 for nothing or blank text. */
    public static long object2Long(Object value) {
        // A row gives its id, which then goes through the number and text rules below.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // Fractions are cut off: 3.9 becomes 3.
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        // Trimmed text is parsed, so " 42 " gives 42. Text such as "12.5" or "abc" makes
        // Long.parseLong throw NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }

    public static String object2String(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /** true for true, "true" and "1". */
    public static boolean object2Boolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // "TRUE" and " 1 " are true; "0", "yes" and null are false.
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static void saveDynamicObjects(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    /**
     * Checks that no two rows hold the same values in the given fields. The map holds "succed"
     * and, when some rows repeat, "message" naming them by row number.
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String... fields) {
        Map<String, Integer> firstRow = new HashMap<>();
        List<String> repeated = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                Object value = rows.get(i).get(field);
                // A referenced row is compared by its id, so two rows naming the same record count
                // as repeats.
                key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // putIfAbsent returns the first row's 1-based number. With rows 1, 3 and 4 equal, the
            // message is "第3行与第1行重复。第4行与第1行重复。".
            Integer first = firstRow.putIfAbsent(key.toString(), i + 1);
            if (first != null) {
                repeated.add(String.format(ResManager.loadKDString("第%1$s行与第%2$s行重复。", "PdsCommonUtils_0",
                        "scm-pds-common"), i + 1, first));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", repeated.isEmpty());
        // An empty message when nothing repeats.
        result.put("message", String.join("", repeated));
        return result;
    }

    /** The ids of the business roles (pds_bizrole) that act on the given entity (bizobject). */
    public static Set<Long> getBizRoleIdSetByEntityName(String entityName) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pds_bizrole", "id",
                new QFilter("bizobject", "=", entityName).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The values that both sets hold, as a new set. */
    public static <T> Set<T> getIntersectSet(Set<T> first, Set<T> second) {
        // Working on a copy leaves both inputs unchanged.
        Set<T> both = new HashSet<>(first);
        both.retainAll(second);
        return both;
    }

    /** Whether the two collections hold the same values, each as many times, in any order. */
    public static boolean isEqualCollection(Collection<?> first, Collection<?> second) {
        // Counting makes repeats matter: [a, a, b] and [a, b, b] are the same size with the same
        // values but are not equal.
        return first.size() == second.size() && count(first).equals(count(second));
    }

    private static Map<Object, Integer> count(Collection<?> values) {
        Map<Object, Integer> counts = new HashMap<>();
        values.forEach(value -> counts.merge(value, 1, Integer::sum));
        return counts;
    }

    /** The least count that is more than half of the total. */
    public static int getMoreThanHalfCount(int total) {
        // 4 gives 3, 5 gives 3, and 0 gives 1.
        return total / 2 + 1;
    }

    /** Runs the operation (its key) on the bill through the host's operation service. */
    public static OperationResult doOperation(DynamicObject billObj, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, billObj.getDataEntityType().getName(),
                new DynamicObject[] {billObj}, OperateOption.create());
    }

    /** The id of the entity's row with that number; 0 when there is none. */
    public static long getBasedataIdByNumber(String entityName, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", new QFilter("number", "=", number).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /** The id of the business node (pds_biznode) whose bills are of that entity (bizobject); 0 when none. */
    public static long getNodeIdByEntityName(String entityName) {
        DynamicObject row = QueryServiceHelper.queryOne("pds_biznode", "id",
                new QFilter("bizobject", "=", entityName).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /** The bills of the entity that pass the filter, with all their fields. */
    public static DynamicObject[] loadBillObjsByQFilter(String entityName, QFilter filter) {
        return BusinessDataServiceHelper.load(entityName, DynamicObjectUtil.getSelectfields(entityName, true),
                filter.toArray());
    }

    /**
     * Copies by field mapping lines "sourceField|targetField" (a source path may run through
     * references), leaving out excluded target fields; an index of 0 or more becomes the target's
     * seq; then the default values, if any, are set.
     */
    public static void copyDynamicObjectValue2(DynamicObject source, DynamicObject target, List<String> mappings,
            Set<String> excludedFields, int index, Map<String, Object> defaultValues) {
        for (String mapping : mappings) {
            // "|" is escaped because split takes a regex. A line that does not split into exactly
            // two parts is skipped.
            String[] fields = mapping.split("\\|");
            // Exclusions are matched against the trimmed target field name.
            if (fields.length == 2 && !excludedFields.contains(fields[1].trim())) {
                target.set(fields[1].trim(), source.get(fields[0].trim()));
            }
        }
        // A negative index, such as -1, leaves the target's seq alone.
        if (index >= 0) {
            target.set("seq", index);
        }
        if (defaultValues != null) {
            // Defaults are set last, so they override mapped values for the same field.
            defaultValues.forEach(target::set);
        }
    }

    /**
     * Appends a copy of each row of the source's entry to the target's entry, with a new id: the
     * listed fields, or every field of the row when none are listed, less the excluded ones.
     */
    public static void copyDynamicObjectEntryValue(List<String> properties, DynamicObject source, String sourceEntry,
            DynamicObject target, String targetEntry, Set<String> excludedFields) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(sourceEntry)) {
            DynamicObject targetRow = targetRows.addNew();
            // With no list, every field of the source row is copied. The id is skipped there, and
            // a new one is set just after.
            copyDynamicObjectValue(sourceRow, targetRow, properties != null ? properties
                    : DynamicObjectUtil.getDynamicAllProperties(sourceRow), excludedFields, -1);
            setPrimaryKey(targetRow);
        }
    }

    /**
     * The field mapping from one entity to another (pds_fieldmapper: sourcebill, targetbill and
     * entryentity rows of sourcefield/targetfield) as lines "sourceField|targetField"; null when
     * there is none.
     */
    public static List<String> getPropertiesFromFieldMapper2(String sourceEntity, String targetEntity) {
        DynamicObjectCollection rows = QueryServiceHelper.query("pds_fieldmapper",
                "entryentity.sourcefield,entryentity.targetfield", new QFilter("sourcebill", "=", sourceEntity)
                        .and("targetbill", "=", targetEntity).toArray());
        // null rather than an empty list when no mapper matches. A mapper whose rows have no
        // source field gives an empty list instead.
        if (rows.isEmpty()) {
            return null;
        }
        List<String> mappings = new ArrayList<>();
        for (DynamicObject row : rows) {
            // The query returns one row per mapping line. A row whose source field is null is left
            // out.
            if (row.getString("entryentity.sourcefield") != null) {
                mappings.add(row.getString("entryentity.sourcefield") + "|" + row.getString("entryentity.targetfield"));
            }
        }
        return mappings;
    }

    /** A copy of the bill's attachment field, as cloneAttachment(rows) makes it. */
    public static DynamicObjectCollection cloneAttachment(DynamicObject billObj, String field) {
        return cloneAttachment(billObj.getDynamicObjectCollection(field));
    }

    public static void saveDynamicObjects(List<DynamicObject> objs) {
        saveDynamicObjects(objs.toArray(new DynamicObject[0]));
    }

    /** Whether the bill's project is managed by package (managetype "2"). */
    public static boolean isByPackage(DynamicObject billObj) {
        return "2".equals(billObj.getString("managetype"));
    }

    /** The key of a supplier's row: "supplierId", or "supplierId_packageId" when by package. */
    public static String getSup_Pkg_Key(DynamicObject row, boolean isByPackage) {
        String key = String.valueOf(row.getLong("supplier.id"));
        // Supplier 101 in package 7 gives "101_7"; when the project is not by package it gives
        // "101".
        return isByPackage ? key + '_' + row.getLong("package.id") : key;
    }

    /** Gives a new object its id before it is saved. */
    public static void setPrimaryKey(DynamicObject obj) {
        // Each call sets a freshly generated id, replacing any id already there.
        obj.set("id", ID.genLongId());
    }

    /**
     * Copies the named fields of the source into the target, leaving out the excluded ones and the
     * id (the target keeps its own); the target takes the row number seq, if it is 0 or more.
     */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
            Set<String> excludedFields, int seq) {
        for (String property : properties) {
            if (!"id".equals(property) && !excludedFields.contains(property)) {
                target.set(property, source.get(property));
            }
        }
        // a seq below 0 (-1) leaves the target's seq alone
        if (seq >= 0) {
            target.set("seq", seq);
        }
    }

    /** Marks the node of the project's flow for the entity (main or sub node) audited, and saves the project. */
    public static void auditCurrentNode(long projectId, DynamicObject projectObj, String nodeEntity) {
        setNodeBillStatus(projectId, projectObj, nodeEntity, "C");
    }

    /** Marks the node of the project's flow for the entity back to saved, and saves the project. */
    public static void unAuditCurrentNode(long projectId, DynamicObject projectObj, String nodeEntity) {
        setNodeBillStatus(projectId, projectObj, nodeEntity, "A");
    }

    private static void setNodeBillStatus(long projectId, DynamicObject projectObj, String nodeEntity, String status) {
        // A passed project is changed in place and saved; otherwise it is loaded by its id.
        DynamicObject project = projectObj != null ? projectObj
                : BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        for (DynamicObject node : project.getDynamicObjectCollection("entrymainflow")) {
            // Every matching main node and every matching sub node is set, not only the first
            // match.
            if (Objects.equals(nodeEntity, node.getString("bizobject"))) {
                node.set("flowbillstatus", status);
            }
            for (DynamicObject subNode : node.getDynamicObjectCollection("entrysubflow")) {
                if (Objects.equals(nodeEntity, subNode.getString("subbizobject"))) {
                    subNode.set("subflowbillstatus", status);
                }
            }
        }
        // The project is saved even when no node matched.
        saveDynamicObjects(project);
    }

    /**
     * The registration of a component shown on bills of the entity: the src_component row whose
     * bizobject (the component's entity) has the key as its number; null when it is not registered.
     */
    public static DynamicObject getCompRegData(String entityName, String compKey) {
        // Only the first registration whose number matches is returned.
        return QueryServiceHelper.queryOne("src_component", "id,name,bizobject.number",
                new QFilter("bizobject.number", "=", compKey).toArray());
    }

    /** The title a component is shown under on bills of the entity: its registered name, else its key. */
    public static String getShowCompTitle(String entityName, String compKey, DynamicObject compRegData) {
        String name = compRegData == null ? null : compRegData.getString("name");
        // A blank name falls back to the key, just as a missing one does.
        return name == null || name.trim().isEmpty() ? compKey : name;
    }

    /** The ids of the rows. */
    public static Long[] getPkIds(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getLong("id")).toArray(Long[]::new);
    }

    /** The stored versions of the objects (by their ids), as they were before the change; those not stored are left out. */
    public static DynamicObject[] getPreviousObjs(DynamicObject[] objs) {
        // A null or empty array gives an empty array without a query.
        if (objs == null || objs.length == 0) {
            return new DynamicObject[0];
        }
        Object[] pks = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
        // All objects are loaded as the first one's entity type.
        return BusinessDataServiceHelper.load(pks, objs[0].getDataEntityType());
    }

    /** A copy of the object's entry rows, each with its fields (entries copied too) and no id. */
    public static DynamicObjectCollection cloneCols(DynamicObject source, String field) {
        DynamicObjectCollection rows = source.getDynamicObjectCollection(field);
        DynamicObjectCollection clones = new DynamicObjectCollection(rows.getDynamicObjectType());
        for (DynamicObject row : rows) {
            DynamicObject clone = clones.addNew();
            row.fields().forEach((name, value) -> {
                if (!"id".equals(name)) {
                    // Nested entries are copied recursively. Other values, references included,
                    // are set as they are, and every row is left without an id.
                    clone.set(name, value instanceof DynamicObjectCollection ? cloneCols(row, name) : value);
                }
            });
        }
        return clones;
    }

    /**
     * A copy of an attachment field's rows (rows whose fbasedataid is an attachment row): each
     * attachment row is copied and saved under a new id, so the copy shares none with the source.
     */
    public static DynamicObjectCollection cloneAttachment(DynamicObjectCollection attachRows) {
        DynamicObjectCollection clones = new DynamicObjectCollection(attachRows.getDynamicObjectType());
        for (DynamicObject row : attachRows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment != null) {
                // Each attachment is copied and saved before it is referenced, so the clone points
                // to a stored row. Rows with no attachment are dropped.
                DynamicObject copy = AttachmentUtils.copyAttachment(attachment);
                saveDynamicObjects(copy);
                DynamicObject clone = clones.addNew();
                setPrimaryKey(clone);
                clone.set("fbasedataid", copy);
            }
        }
        return clones;
    }

    /** The address the current user logged in from. */
    public static String getLoginIp() {
        // Read from the request context of the current thread.
        return RequestContext.get().getLoginIP();
    }
}
