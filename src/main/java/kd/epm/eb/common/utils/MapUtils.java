package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map helpers.
 */
public class MapUtils {

    /**
     * Adds the members of each dimension in source to the same dimension in target.
     */
    public static void mergeMap(Map<String, Set<String>> source, Map<String, Set<String>> target) {
        // A null source leaves target unchanged. Target must not be null.
        if (source == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            // A dimension whose member set is null in source still gets an empty set in target.
            Set<String> members = target.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>());
            if (entry.getValue() != null) {
                members.addAll(entry.getValue());
            }
        }
    }
}
