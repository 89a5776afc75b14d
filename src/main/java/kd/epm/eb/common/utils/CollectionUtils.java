package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Collection helpers; null counts as empty.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    /**
     * A new mutable list of the elements; null gives an empty list.
     */
    public static <T> List<T> asList(Collection<T> c) {
        return c == null ? new ArrayList<>() : new ArrayList<>(c);
    }

    /**
     * A new mutable set of the elements, in their order.
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        // A null array gives an empty set; a duplicate keeps its first position.
        return items == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(items));
    }

    /**
     * Whether the two maps hold the same entries; null and an empty map are equal.
     */
    public static boolean equals(Map<?, ?> a, Map<?, ?> b) {
        // Null and empty are treated the same on both sides.
        if (isEmpty(a)) {
            return isEmpty(b);
        }
        if (isEmpty(b)) {
            return false;
        }
        // Map equality ignores the map type and order, e.g. a HashMap and a LinkedHashMap with the
        // same entries are equal.
        return Objects.equals(a, b);
    }

    /**
     * The first element of a (in its order) that b also holds, or null when they share none.
     */
    public static <T> T getIntersection(Set<T> a, Set<T> b) {
        if (isEmpty(a) || isEmpty(b)) {
            return null;
        }
        // The iteration order of a decides which shared element is returned.
        for (T item : a) {
            if (b.contains(item)) {
                return item;
            }
        }
        return null;
    }

    public static boolean notEquals(Map<?, ?> a, Map<?, ?> b) {
        return !equals(a, b);
    }
}
