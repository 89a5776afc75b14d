/*
 * Part of the replacement for the OLAP cube server the program keeps cube cells in (see CubeServer):
 * one cube, its dimension trees, and the cells of its base store and of each sandbox.
 */
package kd.epm.eb.cubeserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cube: dimensions in cell-key order, a tree per dimension, and cells per store (the base cube
 * under CubeServer.BASE, each sandbox under its name). Every access holds the cube's monitor; a calc
 * evaluates on a copy and takes the monitor again only to store its results, so a cube('...')
 * reference into another cube never holds two monitors at once.
 */
final class Cube {

    private final String name;
    private final List<String> dims;
    /** dimension -> member -> parent member */
    private final Map<String, Map<String, String>> parents = new HashMap<>(16);
    /** dimension -> member -> weight in its parent's sum (replaced whole, never changed in place) */
    private final Map<String, Map<String, Integer>> weights = new HashMap<>(16);
    /** store name -> cell key (member per dimension, in dims order) -> value */
    private final Map<String, Map<List<String>, Object>> stores = new HashMap<>(4);

    Cube(String name, List<String> dims) {
        this.name = name;
        this.dims = Collections.unmodifiableList(new ArrayList<>(dims));
        stores.put(CubeServer.BASE, new HashMap<>(64));
    }

    List<String> getDimensions() {
        return dims;
    }

    synchronized void createSandbox(String sandbox) {
        stores.computeIfAbsent(sandbox, k -> new HashMap<>(64));
    }

    synchronized void dropSandbox(String sandbox) {
        stores.remove(sandbox);
    }

    synchronized boolean existSandbox(String sandbox) {
        return stores.containsKey(sandbox);
    }

    synchronized void updateDimension(String dimension, Map<String, String> parentByMember,
            Map<String, Integer> weightByMember) {
        parents.put(dimension, new HashMap<>(parentByMember));
        weights.put(dimension, new HashMap<>(weightByMember));
    }

    synchronized Set<String> getMembers(String dimension) {
        return space(CubeServer.BASE, false).knownMembers(dimension);
    }

    synchronized void dropMembers(String dimension, Collection<String> members) {
        Set<String> dropped = new HashSet<>(members);
        Map<String, String> tree = parents.get(dimension);
        if (tree != null) {
            tree.keySet().removeAll(dropped);
        }
        int index = dims.indexOf(dimension);
        if (index < 0) {
            return;
        }
        for (Map<List<String>, Object> cells : stores.values()) {
            cells.keySet().removeIf(key -> dropped.contains(key.get(index)));
        }
    }

    synchronized void write(String store, Map<String, String> members, Object value) {
        Map<List<String>, Object> cells = cells(store);
        List<String> key = new ArrayList<>(dims.size());
        for (String dim : dims) {
            String member = members.get(dim);
            if (member == null || member.isEmpty()) {
                throw new IllegalArgumentException("cube " + name + ": the cell has no member of dimension " + dim);
            }
            key.add(member);
        }
        if (value == null) {
            cells.remove(key);
        } else {
            cells.put(Collections.unmodifiableList(key), value);
        }
    }

    synchronized List<Object[]> read(String store, Map<String, Set<String>> scope, List<String> selectDims,
            boolean excludeDynamic) {
        return space(store, false).read(scope, selectDims == null ? dims : selectDims, excludeDynamic);
    }

    synchronized Map<String, Set<String>> analyzeRange(String store, Set<String> skipDims,
            Map<String, Set<String>> range) {
        return space(store, false).analyzeRange(skipDims, range);
    }

    synchronized Object pointRead(String store, Map<String, String> members) {
        return space(store, false).pointRead(members);
    }

    int calc(String store, Map<String, Set<String>> scope, String left, RuleExpression right, CubeServer server) {
        int at = left.indexOf('@');
        if (at <= 0) {
            throw new IllegalArgumentException("rule left side is not dim@member: " + left);
        }
        String leftDim = left.substring(0, at).trim();
        String leftMember = left.substring(at + 1).trim();
        if (!dims.contains(leftDim)) {
            throw new IllegalArgumentException("cube " + name + " has no dimension " + leftDim);
        }
        final CellSpace space;
        synchronized (this) {
            space = space(store, true);
        }
        // The left cells: the left member on its dimension, the scope's members (their leaf
        // descendants) on the others; a dimension the scope leaves out takes every member it knows.
        List<List<String>> axes = new ArrayList<>(dims.size());
        for (String dim : dims) {
            if (dim.equals(leftDim)) {
                axes.add(Collections.singletonList(leftMember));
                continue;
            }
            Set<String> members = scope.get(dim);
            if (members == null) {
                members = space.knownMembers(dim);
            }
            Set<String> leaves = new TreeSet<>();
            for (String member : members) {
                leaves.addAll(space.leafDescendants(dim, member));
            }
            if (leaves.isEmpty()) {
                return 0;
            }
            axes.add(new ArrayList<>(leaves));
        }
        Map<List<String>, Object> results = new LinkedHashMap<>(64);
        for (List<String> key : CellSpace.product(axes)) {
            Map<String, String> cell = new HashMap<>(dims.size() * 2);
            for (int i = 0; i < dims.size(); i++) {
                cell.put(dims.get(i), key.get(i));
            }
            Object value = right.evaluate(new RuleExpression.CellContext() {
                @Override
                public Object cell(Map<String, String> named) {
                    Map<String, String> members = new HashMap<>(cell);
                    members.putAll(named);
                    return space.pointRead(members);
                }

                @Override
                public Object cube(String cubeName, String sandbox, Map<String, String> named) {
                    Map<String, String> members = new HashMap<>(cell);
                    members.putAll(named);
                    return server.pointRead(cubeName, sandbox, members);
                }
            });
            if (!CellSpace.sameValue(space.stored(key), value)) {
                results.put(key, value);
            }
        }
        synchronized (this) {
            Map<List<String>, Object> cells = cells(store);
            results.forEach((key, value) -> {
                if (value == null) {
                    cells.remove(key);
                } else {
                    cells.put(Collections.unmodifiableList(key), value);
                }
            });
        }
        return results.size();
    }

    private Map<List<String>, Object> cells(String store) {
        Map<List<String>, Object> cells = stores.get(store);
        if (cells == null) {
            throw new IllegalStateException("cube " + name + " has no sandbox " + store);
        }
        return cells;
    }

    /**
     * A view on one store with the trees; with copy the cells and trees are copied, so the view can
     * be used after the monitor is released.
     */
    private CellSpace space(String store, boolean copy) {
        Map<List<String>, Object> cells = cells(store);
        if (!copy) {
            return new CellSpace(dims, parents, weights, cells);
        }
        Map<String, Map<String, String>> treeCopy = new HashMap<>(parents.size() * 2);
        parents.forEach((dim, tree) -> treeCopy.put(dim, new HashMap<>(tree)));
        return new CellSpace(dims, treeCopy, new HashMap<>(weights), new HashMap<>(cells));
    }
}
