package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.store.DataStore;
import kd.bos.store.Values;

/**
 * Stand-in for the host platform's data object. Fields are kept by name; an entry is a
 * {@link DynamicObjectCollection}; a reference to a row of another entity is a DynamicObject of
 * that entity whose fields are read from the data store the first time one is asked for.
 * A dotted name ("supplier.number") is followed through references.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean unresolvedReference;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to the row with this id; its other fields are read from the store on demand. */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", pk);
        ref.unresolvedReference = true;
        return ref;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The fields this object holds, by name (the store's view of it). */
    public Map<String, Object> fields() {
        resolve();
        return values;
    }

    private void resolve() {
        if (unresolvedReference) {
            unresolvedReference = false;
            DataStore.fillReference(this);
        }
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (!"id".equals(name)) {
            resolve();
            if (values.containsKey(name)) {
                return values.get(name);
            }
        }
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : "";
        if (values.get(base) != null && !(values.get(base) instanceof DynamicObjectCollection)) {
            // A reference field's id is also the property "field_id", as the host gives it.
            Object ref = values.get(base);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            // An unset reference, or a reference kept as its id: "x.id" is that id.
            return "id".equals(rest) ? head : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        resolve();
        if (value instanceof DynamicObjectCollection) {
            // A collection made without a type gets the field's, so that its new rows have one.
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection own = new DynamicObjectCollection(rows.getDynamicObjectType() == null
                    ? new DynamicObjectType(name) : rows.getDynamicObjectType());
            own.addAll(rows);
            value = own;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.toStringValue(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
