package kd.scm.pds.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * The types of bid document files (packfiletype of a bid document row, and the comma-separated
 * list a sourcing flow asks for in biddoc).
 */
public enum BidDocTypeEnums {
    /**
     * The value is the stored packfiletype code, and the key is the resource key for the localized
     * name.
     */
    TECHNICAL("1", "技术标", "BidDocTypeEnums_0"),
    BUSINESS("2", "商务标", "BidDocTypeEnums_1"),
    APTITUDE("3", "资格标", "BidDocTypeEnums_2");

    private final String value;
    private final String name;
    private final String key;

    BidDocTypeEnums(String value, String name, String key) {
        this.value = value;
        this.name = name;
        this.key = key;
    }

    /** The display name of a bid document type; an unknown type is shown as it is. */
    public static String getBidDocTypeName(String value) {
        // Matched with equals on each constant's value, so a null or unknown value finds no type
        // and is returned unchanged.
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst()
                .map(type -> ResManager.loadKDString(type.name, type.key, "scm-pds-common")).orElse(value);
    }
}
