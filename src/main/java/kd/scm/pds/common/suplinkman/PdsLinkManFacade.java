package kd.scm.pds.common.suplinkman;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The contact persons of suppliers: a supplier (bd_supplier) lists them in its entry_linkman rows
 * (contactperson, phone, contactpersonpost, email, address, isdefault_linkman).
 */
public class PdsLinkManFacade {

    /**
     * The supplier's contact person: its default one, else its first; under linkman, phone, duty,
     * email and address (empty when it has none).
     */
    public static Map<String, String> getSupplierLinkMan(DynamicObject supplier) {
        // Keys are set only when some contact row exists. A value may still be null when that
        // field is empty.
        Map<String, String> linkMan = new HashMap<>(8);
        DynamicObjectCollection rows = supplier.getDynamicObjectCollection("entry_linkman");
        // The first default contact wins when several are marked. With none marked the first row
        // is used, and with no rows the map stays empty.
        DynamicObject row = rows.stream().filter(e -> e.getBoolean("isdefault_linkman")).findFirst()
                .orElse(rows.isEmpty() ? null : rows.get(0));
        if (row != null) {
            linkMan.put("linkman", row.getString("contactperson"));
            linkMan.put("phone", row.getString("phone"));
            linkMan.put("duty", row.getString("contactpersonpost"));
            linkMan.put("email", row.getString("email"));
            linkMan.put("address", row.getString("address"));
        }
        return linkMan;
    }

    /**
     * The contact of a bill's supplier users (a multi-select field whose rows name a user in
     * fbasedataid, with its name and phone): their names under linkman and phones under phone,
     * each joined by ","; empty when there are none.
     */
    public static Map<String, String> getLinkManBySupplierUser(DynamicObjectCollection rows) {
        Map<String, String> linkMan = new HashMap<>(4);
        // A null or empty collection gives an empty map, never null.
        if (rows != null && !rows.isEmpty()) {
            linkMan.put("linkman", join(rows, "fbasedataid.name"));
            linkMan.put("phone", join(rows, "fbasedataid.phone"));
        }
        return linkMan;
    }

    private static String join(DynamicObjectCollection rows, String field) {
        // Null values are skipped, so names and phones may not line up. Users A and B, with only A
        // having phone 123, give "A,B" and "123".
        return rows.stream().map(row -> row.getString(field)).filter(Objects::nonNull).collect(Collectors.joining(","));
    }
}
