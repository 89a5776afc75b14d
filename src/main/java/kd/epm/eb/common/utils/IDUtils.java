package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Helpers for long ids: null and 0 are "no id".
 */
public class IDUtils {

    public static boolean isNull(Long id) {
        // Both null and 0 mean no id, so isNull(0L) is true.
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return isNotNull(id);
    }

    /**
     * Whether both are the same id; null and 0 are the same.
     */
    public static boolean equals(Long a, Long b) {
        // equals(null, 0L) and equals(0L, null) are both true.
        if (isNull(a)) {
            return isNull(b);
        }
        // Compares values, not Long references.
        return Objects.equals(a, b);
    }

    /**
     * The id as a Long: numbers are narrowed, texts parsed; null and blank text give null.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // Other numbers are narrowed, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        // Blank text such as "  " gives null.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Text that is not a whole number throws NumberFormatException.
        return Long.valueOf(text);
    }

    /**
     * The values as ids, null ones left out.
     */
    public static Set<Long> toLongs(Collection<?> values) {
        // Keeps first-seen order and drops repeats: ["3", 3L, null] gives {3}. Zero is kept.
        Set<Long> ids = new LinkedHashSet<>();
        if (values != null) {
            for (Object value : values) {
                Long id = toLong(value);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public static String toString(Long id) {
        return id == null ? null : id.toString();
    }
}
