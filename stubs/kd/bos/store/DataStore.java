package kd.bos.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;

/**
 * Part of the host platform's stand-in: the in-memory data store behind the service helpers.
 * It holds rows per entity name, read from and written to a JSON data file:
 * {"entity": [{"id": 1, "field": value, "entry": [{...}], "ref": {"_entity": "other", "id": 2}}]}.
 * Callers get copies; a row changes only when it is saved.
 */
public final class DataStore {

    public static final String ENTITY_KEY = "_entity";

    private static Map<String, Map<Object, DynamicObject>> rows = new LinkedHashMap<>();
    private static long lastId;
    private static final String ENTRY_TABLES = "_entrytables";
    private static Map<String, String> entryTables = new LinkedHashMap<>();

    private DataStore() {
    }

    public static synchronized void clear() {
        rows = new LinkedHashMap<>();
        lastId = 0;
        entryTables = new LinkedHashMap<>();
    }

    // ---- JSON data file ----

    public static synchronized void load(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static synchronized void loadJson(String json) {
        clear();
        JSONObject root = JSON.parseObject(json, Feature.OrderedField, Feature.DisableCircularReferenceDetect);
        for (String entity : root.keySet()) {
            if (ENTRY_TABLES.equals(entity)) {
                root.getJSONObject(entity).forEach((entry, table) -> entryTables.put(entry, table.toString()));
                continue;
            }
            for (Object item : root.getJSONArray(entity)) {
                DynamicObject row = fromJson((JSONObject) item, EntityMetadataCache.getDataEntityType(entity));
                save(row);
            }
        }
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray) {
                // The entry's type has the fields its rows hold as its properties; an entry inside
                // an entry's rows is a sub-entry.
                DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
                DynamicObjectCollection entry = new DynamicObjectCollection(type instanceof MainEntityType
                        ? new DynamicObjectType(field.getKey(), properties) : new SubEntryType(field.getKey(), properties));
                for (Object item : (JSONArray) value) {
                    entry.add(fromJson((JSONObject) item, entry.getDynamicObjectType()));
                }
                properties.addAll(properties(entry));
                value = entry;
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                value = DynamicObject.reference(EntityMetadataCache.getDataEntityType(ref.getString(ENTITY_KEY)),
                        number(ref.get("id")));
            } else {
                value = number(value);
            }
            row.fields().put(field.getKey(), value);
        }
        return row;
    }

    private static Object number(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    public static synchronized void write(Path file) throws IOException {
        Files.write(file, toJson().getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized String toJson() {
        JSONObject root = new JSONObject(true);
        rows.forEach((entity, byId) -> {
            JSONArray list = new JSONArray();
            byId.values().forEach(row -> list.add(toJson(row)));
            root.put(entity, list);
        });
        if (!entryTables.isEmpty()) {
            root.put(ENTRY_TABLES, new JSONObject(new LinkedHashMap<>(entryTables)));
        }
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        row.fields().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                JSONArray list = new JSONArray();
                ((DynamicObjectCollection) value).forEach(item -> list.add(toJson(item)));
                value = list;
            } else if (value instanceof DynamicObject) {
                JSONObject ref = new JSONObject(true);
                ref.put(ENTITY_KEY, ((DynamicObject) value).getDynamicObjectType().getName());
                ref.put("id", ((DynamicObject) value).getPkValue());
                value = ref;
            } else if (value instanceof Date) {
                value = Values.toStringValue(value);
            }
            json.put(key, value);
        });
        return json;
    }

    /** The properties of an entity: the fields its stored rows hold, an entry with its rows' fields. */
    public static synchronized DataEntityPropertyCollection properties(String entity) {
        return properties(new ArrayList<>(table(entity).values()));
    }

    private static DataEntityPropertyCollection properties(List<DynamicObject> rowsOf) {
        Map<String, List<DynamicObject>> fields = new LinkedHashMap<>();
        for (DynamicObject row : rowsOf) {
            row.fields().forEach((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    List<DynamicObject> entryRows = fields.get(name) == null ? new ArrayList<>() : fields.get(name);
                    entryRows.addAll((DynamicObjectCollection) value);
                    fields.put(name, entryRows);
                } else {
                    fields.putIfAbsent(name, null);
                }
            });
        }
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        fields.forEach((name, entryRows) -> result.add(entryRows == null ? new DynamicProperty(name)
                : new DynamicCollectionProperty(name, new DynamicObjectType(name, properties(entryRows)))));
        return result;
    }

    // ---- rows ----

    public static synchronized long newId() {
        return ++lastId;
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : copy(row);
    }

    /** Copies of the rows of an entity that pass every filter. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            if (passes(row, filters, new HashMap<>())) {
                result.add(row);
            }
        }
        return result;
    }

    /** Stores a copy of the object, giving it and its entry rows an id where they have none. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj));
        sharedEntries(obj.getDataEntityType().getName(), null).forEach((table, entry) -> {
            Object rowsOf = obj.fields().get(entry);
            if (rowsOf instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) rowsOf) {
                    DynamicObject shared = new DynamicObject(EntityMetadataCache.getDataEntityType(table));
                    shared.fields().putAll(copy(row).fields());
                    table(table).put(key(row.getPkValue()), shared);
                }
            }
        });
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        Set<Object> keys = new HashSet<>();
        pks.forEach(pk -> keys.add(key(pk)));
        sharedEntries(null, entity).forEach((owner, entry) -> table(owner).values().forEach(stored -> {
            Object rowsOf = stored.fields().get(entry);
            if (rowsOf instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) rowsOf).removeIf(row -> keys.contains(key(row.getPkValue())));
            }
        }));
        int count = 0;
        for (Object pk : pks) {
            if (table(entity).remove(key(pk)) != null) {
                count++;
            }
        }
        return count;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        select(entity, filters).forEach(row -> pks.add(row.getPkValue()));
        return delete(entity, pks);
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        rows.forEach((entity, byId) -> {
            Map<Object, DynamicObject> table = new LinkedHashMap<>();
            byId.forEach((pk, row) -> table.put(pk, copy(row)));
            copy.put(entity, table);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        rows = snapshot;
    }

    /**
     * Brings into an operation's bill the fields stored for it since it was loaded (start: the row
     * as it was then) by a plug-in that saved the bill itself, where the bill has not changed them;
     * so that the operation, storing the bill, keeps both.
     */
    public static synchronized void keepStoredChanges(DynamicObject bill, DynamicObject start) {
        DynamicObject current = table(bill.getDataEntityType().getName()).get(key(bill.getPkValue()));
        if (start == null || current == null) {
            return;
        }
        JSONObject was = toJson(start);
        JSONObject now = toJson(current);
        JSONObject own = toJson(bill);
        copy(current).fields().forEach((name, value) -> {
            if (!Objects.equals(was.get(name), now.get(name)) && Objects.equals(was.get(name), own.get(name))) {
                bill.fields().put(name, value);
            }
        });
    }

    /** Fills a reference with the fields of the row it names. */
    public static synchronized void fillReference(DynamicObject ref) {
        DynamicObject row = table(ref.getDataEntityType().getName()).get(key(ref.getPkValue()));
        if (row != null) {
            copy(row).fields().forEach((name, value) -> ref.fields().putIfAbsent(name, value));
        }
    }

    /**
     * An entry that the host keeps in the table of another entity (the data file's "_entrytables":
     * "entity.entry" to that entity): saving the bill stores its rows there too, deleting such rows
     * takes them out of the bills' entries. Gives, for the bills of the owner (or the rows of the
     * table), table to entry (or owner to entry).
     */
    private static Map<String, String> sharedEntries(String owner, String table) {
        Map<String, String> result = new LinkedHashMap<>();
        entryTables.forEach((path, shared) -> {
            String[] parts = path.split("\\.");
            if (parts[0].equals(owner)) {
                result.put(shared, parts[1]);
            } else if (shared.equals(table)) {
                result.put(parts[0], parts[1]);
            }
        });
        return result;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return rows.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        Object plain = Values.plain(pk);
        return plain instanceof Number || plain instanceof String && !((String) plain).isEmpty()
                && ((String) plain).chars().allMatch(Character::isDigit) ? Values.toLong(plain) : plain;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Values.same(pk, 0L)) {
            obj.fields().put("id", newId());
        } else if (key(pk) instanceof Long) {
            lastId = Math.max(lastId, (Long) key(pk));
        }
        for (Object value : obj.fields().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        source.fields().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rowsOf = (DynamicObjectCollection) value;
                DynamicObjectCollection entry = new DynamicObjectCollection(rowsOf.getDynamicObjectType());
                rowsOf.forEach(row -> entry.add(copy(row)));
                value = entry;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = DynamicObject.reference(ref.getDynamicObjectType(), ref.getPkValue());
            }
            target.fields().put(name, value);
        });
        return target;
    }

    // ---- queries ----

    static boolean passes(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(row, path.trim().split("\\."), 0, "", bound))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values a dotted path reaches from a row: one per entry row it passes, unless that row is bound. */
    static List<Object> resolve(Object current, String[] path, int index, String prefix, Map<String, DynamicObject> bound) {
        List<Object> result = new ArrayList<>();
        if (index == path.length) {
            result.add(current);
            return result;
        }
        if (!(current instanceof DynamicObject)) {
            // An unset reference, or one kept as its id: ".id" is that id.
            result.add(index == path.length - 1 && "id".equals(path[index]) ? current : null);
            return result;
        }
        Object value = ((DynamicObject) current).get(path[index]);
        String here = prefix.isEmpty() ? path[index] : prefix + "." + path[index];
        if (value instanceof DynamicObjectCollection && index < path.length - 1) {
            if (bound.containsKey(here)) {
                return resolve(bound.get(here), path, index + 1, here, bound);
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                result.addAll(resolve(row, path, index + 1, here, bound));
            }
            return result;
        }
        return resolve(value, path, index + 1, here, bound);
    }

    /**
     * Runs a query: one result row per stored row, or per entry row where a selected field runs
     * through an entry; each selected field comes back under the name it was asked by (or its
     * alias), a reference as its id.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            // The alias follows the field, after "as" or a plain space ("currency.id currency").
            String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
            if (!parts[0].isEmpty()) {
                fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            for (Map<String, DynamicObject> bound : flatten(row, entryPath(row, fields), 0, new HashMap<>(), "")) {
                if (passes(row, filters, bound)) {
                    DynamicObject result = new DynamicObject(row.getDynamicObjectType());
                    for (String[] field : fields) {
                        List<Object> values = resolve(row, field[0].split("\\."), 0, "", bound);
                        result.fields().put(field[1], values.isEmpty() ? null : Values.plain(values.get(0)));
                    }
                    found.add(new Object[] {row, bound, result});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<Object[]> next = Comparator.comparing((Object[] f) -> {
                    @SuppressWarnings("unchecked")
                    List<Object> values = resolve(f[0], parts[0].split("\\."), 0, "", (Map<String, DynamicObject>) f[1]);
                    return values.isEmpty() ? null : values.get(0);
                }, Values::compare);
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            found.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] f : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) f[2]);
        }
        return result;
    }

    /** The deepest entry path that a selected field runs through on this row, in any of its entry rows, as its segments. */
    private static List<String> entryPath(DynamicObject row, List<String[]> fields) {
        List<String> deepest = new ArrayList<>();
        for (String[] field : fields) {
            String[] segments = field[0].split("\\.");
            int entryLength = entryDepth(row, segments, 0);
            if (entryLength > deepest.size()) {
                deepest = new ArrayList<>(Arrays.asList(segments).subList(0, entryLength));
            }
        }
        return deepest;
    }

    /** How many leading segments, from the index on, run through an entry of this row or of its entry rows. */
    private static int entryDepth(Object current, String[] segments, int index) {
        for (int i = index; i < segments.length && current instanceof DynamicObject; i++) {
            Object value = ((DynamicObject) current).get(segments[i]);
            if (value instanceof DynamicObjectCollection) {
                int deepest = i + 1;
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    deepest = Math.max(deepest, entryDepth(entryRow, segments, i + 1));
                }
                return deepest;
            }
            current = value;
        }
        return 0;
    }

    /** One binding of entry rows per combination along the entry path; an empty entry binds nothing. */
    private static List<Map<String, DynamicObject>> flatten(DynamicObject current, List<String> path, int index,
            Map<String, DynamicObject> bound, String prefix) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (index == path.size()) {
            result.add(bound);
            return result;
        }
        String here = prefix.isEmpty() ? path.get(index) : prefix + "." + path.get(index);
        Object value = current.get(path.get(index));
        if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Map<String, DynamicObject> next = new HashMap<>(bound);
                next.put(here, row);
                result.addAll(flatten(row, path, index + 1, next, here));
            }
        } else if (value instanceof DynamicObject) {
            result.addAll(flatten((DynamicObject) value, path, index + 1, bound, here));
        } else {
            result.add(bound);
        }
        return result;
    }
}
