package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Combines the ranges that range analysis returns (dimension number -> member numbers). A range is
 * one of: null (no narrowing, the whole scope stays), the ignore marker {"ignore": null} (the
 * expression reads no cells, e.g. a number), an empty map (nothing can be calculated), or a map of
 * dimension ranges.
 */
public class RangeMapUtils {

    private static final String IGNORE = "ignore";

    /**
     * The range of an expression that needs both parts, e.g. the two sides of an operator or the
     * two branches of IF: null when either is null; the other one when one is the ignore marker
     * (looked at first, so an empty side beside the marker stays empty) or empty; otherwise, per
     * dimension of dimNums, the union of the members of both (a dimension only one side names keeps
     * that side's members).
     */
    public static Map<String, Set<String>> union(String[] dimNums, Map<String, Set<String>> left,
                                                 Map<String, Set<String>> right) {
        // Null means no narrowing, and it wins over anything on the other side.
        if (left == null || right == null) {
            return null;
        }
        if (isIgnore(left)) {
            return right;
        }
        // An empty right side gives the left one, e.g. {A:[a1]} and {} give {A:[a1]}.
        if (isIgnore(right) || right.isEmpty()) {
            return left;
        }
        if (left.isEmpty()) {
            return right;
        }
        // Only the dimensions in dimNums are kept. {Entity:[e1], Account:[a1]} with {Entity:[e2]}
        // gives {Entity:[e1, e2], Account:[a1]}.
        Map<String, Set<String>> result = new HashMap<>(dimNums.length);
        for (String dimNumber : dimNums) {
            Set<String> leftMembers = left.get(dimNumber);
            Set<String> rightMembers = right.get(dimNumber);
            if (leftMembers == null && rightMembers == null) {
                continue;
            }
            // The left members come first, then the new ones from the right; duplicates are
            // dropped.
            Set<String> members = new LinkedHashSet<>(16);
            if (leftMembers != null) {
                members.addAll(leftMembers);
            }
            if (rightMembers != null) {
                members.addAll(rightMembers);
            }
            result.put(dimNumber, members);
        }
        return result;
    }

    /**
     * True for the ignore marker, a map whose only key is "ignore".
     */
    public static boolean isIgnore(Map<String, Set<String>> range) {
        // Any value under "ignore" counts, but a map with "ignore" plus another key is not the
        // marker.
        return range != null && range.size() == 1 && range.containsKey(IGNORE);
    }

    /**
     * Copies the map and each member set (a null set stays null).
     */
    public static Map<String, Set<String>> copy(Map<String, Set<String>> range) {
        // Member sets become new HashSets, so the original member order is not kept in the copy.
        Map<String, Set<String>> copy = new HashMap<>(range.size());
        range.forEach((k, v) -> copy.put(k, v == null ? null : new HashSet<>(v)));
        return copy;
    }
}
