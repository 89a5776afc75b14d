/*
 * Part of the replacement for the OLAP cube server the program keeps cube cells in (see CubeServer):
 * reads over one store of a cube, with parent values rolled up from leaf descendants by their weights.
 */
package kd.epm.eb.cubeserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The cells of one store seen through the cube's dimension trees. A member with no children in its
 * tree is a leaf (so is any member of a dimension no tree was sent for). A stored cell counts for the
 * tuple it is stored on and, where its members are leaves, for every tuple of their ancestors, times
 * the weights of the members on the way up (1 when the tree sent none).
 */
final class CellSpace {

    private final List<String> dims;
    private final Map<String, Map<String, String>> parents;
    private final Map<String, Map<String, Integer>> weights;
    private final Map<String, Map<String, Set<String>>> children = new HashMap<>(16);
    private final Map<List<String>, Object> cells;

    CellSpace(List<String> dims, Map<String, Map<String, String>> parents,
            Map<String, Map<String, Integer>> weights, Map<List<String>, Object> cells) {
        this.dims = dims;
        this.parents = parents;
        this.weights = weights;
        this.cells = cells;
        parents.forEach((dim, tree) -> {
            Map<String, Set<String>> byParent = new HashMap<>(tree.size());
            tree.forEach((member, parent) -> {
                if (parent != null && !parent.equals(member)) {
                    byParent.computeIfAbsent(parent, k -> new TreeSet<>()).add(member);
                }
            });
            children.put(dim, byParent);
        });
    }

    Object stored(List<String> key) {
        return cells.get(key);
    }

    boolean isLeaf(String dim, String member) {
        Map<String, Set<String>> byParent = children.get(dim);
        return byParent == null || !byParent.containsKey(member);
    }

    List<String> ancestors(String dim, String member) {
        Map<String, String> tree = parents.get(dim);
        if (tree == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(4);
        Set<String> seen = new HashSet<>();
        seen.add(member);
        String parent = tree.get(member);
        while (parent != null && seen.add(parent)) {
            result.add(parent);
            parent = tree.get(parent);
        }
        return result;
    }

    Set<String> leafDescendants(String dim, String member) {
        Set<String> leaves = new TreeSet<>();
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>();
        todo.add(member);
        while (!todo.isEmpty()) {
            String current = todo.remove(todo.size() - 1);
            if (!seen.add(current)) {
                continue;
            }
            if (isLeaf(dim, current)) {
                leaves.add(current);
            } else {
                todo.addAll(children.get(dim).get(current));
            }
        }
        return leaves;
    }

    /**
     * The members of a dimension named by its tree or used by a cell of this store.
     */
    Set<String> knownMembers(String dim) {
        Set<String> members = new TreeSet<>();
        Map<String, String> tree = parents.get(dim);
        if (tree != null) {
            members.addAll(tree.keySet());
        }
        int index = dims.indexOf(dim);
        if (index >= 0) {
            for (List<String> key : cells.keySet()) {
                members.add(key.get(index));
            }
        }
        return members;
    }

    List<Object[]> read(Map<String, Set<String>> scope, List<String> selectDims, boolean excludeDynamic) {
        Map<List<String>, Object> exact = new HashMap<>(64);
        Map<List<String>, BigDecimal> sums = new HashMap<>(64);
        for (Map.Entry<List<String>, Object> cell : cells.entrySet()) {
            List<List<String>> targets = targets(cell.getKey(), scope, null, excludeDynamic);
            if (targets == null) {
                continue;
            }
            for (List<String> tuple : product(targets)) {
                if (tuple.equals(cell.getKey())) {
                    exact.put(tuple, cell.getValue());
                } else if (cell.getValue() instanceof Number) {
                    sums.merge(tuple, weighted(cell.getKey(), tuple, cell.getValue()), BigDecimal::add);
                }
            }
        }
        Map<List<String>, Object> values = new TreeMap<>(CellSpace::compareKeys);
        values.putAll(sums);
        values.putAll(exact);

        int[] columns = new int[selectDims.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = dims.indexOf(selectDims.get(i));
        }
        Map<List<String>, Object> grouped = new LinkedHashMap<>(values.size() * 2);
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            List<String> row = new ArrayList<>(columns.length);
            for (int column : columns) {
                row.add(column < 0 ? null : entry.getKey().get(column));
            }
            grouped.merge(row, entry.getValue(), (a, b) -> a instanceof Number && b instanceof Number
                    ? toDecimal(a).add(toDecimal(b)) : a);
        }
        List<Object[]> rows = new ArrayList<>(grouped.size());
        grouped.forEach((members, value) -> {
            Object[] row = new Object[members.size() + 1];
            row[0] = value;
            for (int i = 0; i < members.size(); i++) {
                row[i + 1] = members.get(i);
            }
            rows.add(row);
        });
        return rows;
    }

    Map<String, Set<String>> analyzeRange(Set<String> skipDims, Map<String, Set<String>> range) {
        Map<String, Set<String>> found = new HashMap<>(16);
        boolean any = false;
        for (List<String> key : cells.keySet()) {
            List<List<String>> targets = targets(key, range, skipDims, false);
            if (targets == null) {
                continue;
            }
            any = true;
            for (int i = 0; i < dims.size(); i++) {
                String dim = dims.get(i);
                if (range.get(dim) != null && (skipDims == null || !skipDims.contains(dim))) {
                    found.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(targets.get(i));
                }
            }
        }
        if (!any) {
            return new HashMap<>(1);
        }
        Map<String, Set<String>> result = new HashMap<>(range.size() * 2);
        range.forEach((dim, members) -> {
            Set<String> trimmed = found.get(dim);
            result.put(dim, trimmed == null ? members : trimmed);
        });
        return result;
    }

    /**
     * The value of one tuple: the stored cell when there is one, else the sum of the cells under it.
     * A dimension missing from members is summed over.
     */
    Object pointRead(Map<String, String> members) {
        List<String> key = new ArrayList<>(dims.size());
        boolean allLeaf = true;
        for (String dim : dims) {
            String member = members.get(dim);
            key.add(member);
            allLeaf &= member != null && isLeaf(dim, member);
        }
        if (!key.contains(null)) {
            Object value = cells.get(key);
            if (value != null || allLeaf) {
                return value;
            }
        }
        BigDecimal sum = null;
        for (Map.Entry<List<String>, Object> cell : cells.entrySet()) {
            if (!(cell.getValue() instanceof Number) || !covers(key, cell.getKey())) {
                continue;
            }
            BigDecimal value = weighted(cell.getKey(), key, cell.getValue());
            sum = sum == null ? value : sum.add(value);
        }
        return sum;
    }

    /**
     * A cell's value as it counts for a tuple of its members or their ancestors (a null member is
     * summed over): times the weight of each member below the tuple's member on its dimension.
     */
    private BigDecimal weighted(List<String> cellKey, List<String> tuple, Object value) {
        BigDecimal result = toDecimal(value);
        for (int i = 0; i < dims.size(); i++) {
            Map<String, Integer> weight = weights.getOrDefault(dims.get(i), Collections.emptyMap());
            for (String member = cellKey.get(i); tuple.get(i) != null && !member.equals(tuple.get(i));
                    member = parents.get(dims.get(i)).get(member)) {
                result = result.multiply(BigDecimal.valueOf(weight.getOrDefault(member, 1)));
            }
        }
        return result;
    }

    private boolean covers(List<String> tuple, List<String> cellKey) {
        for (int i = 0; i < dims.size(); i++) {
            String wanted = tuple.get(i);
            String member = cellKey.get(i);
            if (wanted == null || wanted.equals(member)) {
                continue;
            }
            if (!isLeaf(dims.get(i), member) || !ancestors(dims.get(i), member).contains(wanted)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per dimension, the members of the scope a cell counts for: its own member, and its ancestors
     * when it is a leaf and dynamic results are wanted. Null when the cell lies outside the scope.
     */
    private List<List<String>> targets(List<String> key, Map<String, Set<String>> scope, Set<String> skipDims,
            boolean excludeDynamic) {
        List<List<String>> targets = new ArrayList<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            String dim = dims.get(i);
            String member = key.get(i);
            Set<String> wanted = scope.get(dim);
            if (wanted == null || (skipDims != null && skipDims.contains(dim))) {
                targets.add(Collections.singletonList(member));
                continue;
            }
            List<String> hits = new ArrayList<>(2);
            if (wanted.contains(member)) {
                hits.add(member);
            }
            if (!excludeDynamic && isLeaf(dim, member)) {
                for (String ancestor : ancestors(dim, member)) {
                    if (wanted.contains(ancestor)) {
                        hits.add(ancestor);
                    }
                }
            }
            if (hits.isEmpty()) {
                return null;
            }
            targets.add(hits);
        }
        return targets;
    }

    static List<List<String>> product(List<List<String>> axes) {
        List<List<String>> result = new ArrayList<>();
        result.add(new ArrayList<>(axes.size()));
        for (List<String> axis : axes) {
            List<List<String>> next = new ArrayList<>(result.size() * axis.size());
            for (List<String> prefix : result) {
                for (String member : axis) {
                    List<String> tuple = new ArrayList<>(prefix);
                    tuple.add(member);
                    next.add(tuple);
                }
            }
            result = next;
        }
        return result;
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        return Objects.equals(a, b);
    }

    static BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static int compareKeys(List<String> a, List<String> b) {
        for (int i = 0; i < a.size(); i++) {
            int c = a.get(i).compareTo(b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
