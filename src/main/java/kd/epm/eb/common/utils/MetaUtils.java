package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Checks of values against the field lengths of the member entities.
 */
public class MetaUtils {

    /**
     * The lengths every member entity gives these text fields.
     */
    private static final Map<String, Integer> FIELD_LENGTHS = new HashMap<>();

    static {
        // Keys are lower case, since lookups lower-case the field name.
        FIELD_LENGTHS.put("number", 50);
        FIELD_LENGTHS.put("shownumber", 50);
        FIELD_LENGTHS.put("name", 100);
        FIELD_LENGTHS.put("simplename", 100);
        FIELD_LENGTHS.put("description", 255);
    }

    /**
     * Whether the value fits the field of the entity type; null values and fields without a
     * length always fit.
     */
    public static boolean verifyMetaLength(DynamicObjectType type, String field, String value) {
        if (value == null || field == null) {
            return true;
        }
        // The limits come from this table alone, the same for every type.
        Integer length = FIELD_LENGTHS.get(field.toLowerCase());
        // A field not in the table always fits. A 51-character number does not fit.
        return length == null || value.length() <= length;
    }
}
