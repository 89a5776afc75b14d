package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A member tree (the dimension's own tree or one view's tree), indexed by number and by id.
 * Built once from rows; read only afterwards.
 */
class MemberTree {

    private final Map<String, Member> byNumber = new LinkedHashMap<>(64);
    private final Map<Long, Member> byId = new HashMap<>(64);
    private final List<Member> roots = new ArrayList<>(2);
    /**
     * Stays empty until link runs.
     */
    private List<Member> sorted = Collections.emptyList();

    void add(Member member) {
        // A second member with the same number or id replaces the first in that index.
        byNumber.put(member.getNumber(), member);
        byId.put(member.getId(), member);
    }

    /**
     * Links parents and children, sorts children by dseq and fixes leaf flags and levels from the
     * tree itself. parentIds maps member id to parent member id.
     */
    void link(Map<Long, Long> parentIds) {
        for (Member m : byNumber.values()) {
            // A member is a root when its parent id is null, is not in this tree, or is its own
            // id.
            Member parent = byId.get(parentIds.get(m.getId()));
            if (parent != null && parent != m) {
                m.setParent(parent);
                parent.addChild(m);
            } else {
                roots.add(m);
            }
        }
        // Roots use the same order as siblings, so root() returns the lowest dseq and then the
        // lowest number.
        roots.sort((a, b) -> a.getDseq() != b.getDseq() ? Integer.compare(a.getDseq(), b.getDseq())
                : a.getNumber().compareTo(b.getNumber()));
        List<Member> list = new ArrayList<>(byNumber.size());
        for (Member root : roots) {
            // Roots are level 1. Only members reachable from a root appear in sorted and get a
            // level and leaf flag.
            walk(root, 1, list);
        }
        sorted = Collections.unmodifiableList(list);
    }

    private void walk(Member m, int level, List<Member> list) {
        m.sortChildren();
        m.setLevel(level);
        // The leaf flag comes from the linked tree, not from any column: a member with no children
        // is a leaf.
        m.setLeaf(m.getChildren().isEmpty());
        list.add(m);
        for (Member c : m.getChildren()) {
            walk(c, level + 1, list);
        }
    }

    Member get(String number) {
        return number == null ? null : byNumber.get(number);
    }

    Member get(Long id) {
        return id == null ? null : byId.get(id);
    }

    Collection<Member> all() {
        // A live view in the order members were added, which is row order, not tree order.
        return byNumber.values();
    }

    /** All members depth first, children in dseq order. */
    List<Member> sorted() {
        return sorted;
    }

    Member root() {
        return roots.isEmpty() ? null : roots.get(0);
    }
}
