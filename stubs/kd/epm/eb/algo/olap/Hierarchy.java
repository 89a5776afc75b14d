/*
 * Stand-in for the MDX calculation engine: the single hierarchy of a dimension, holding the
 * members read from the dimension's member table in table order, linked by their parent number.
 */
package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.impl.MemberImpl;

public class Hierarchy {
    private final Dimension dimension;
    private final Map<String, MemberImpl> members = new LinkedHashMap<>();
    private final Map<String, List<Member>> children = new HashMap<>();
    private final MemberImpl notCalcNullMember;

    public Hierarchy(Dimension dimension) {
        this.dimension = dimension;
        dimension.setHierarchy(this);
        this.notCalcNullMember = new MemberImpl(this, null, null, Collections.emptyMap());
    }

    /**
     * Adds a member. A later row with the same number replaces the earlier one (a virtual member
     * row never shares its number with a real one).
     */
    public MemberImpl addMember(String number, String parentNumber, Map<String, Object> properties) {
        MemberImpl member = new MemberImpl(this, number, parentNumber, properties);
        members.put(number, member);
        if (parentNumber != null && !parentNumber.isEmpty()) {
            children.computeIfAbsent(parentNumber, k -> new ArrayList<>()).add(member);
        }
        return member;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /** The member of this number, or null when the member table has no such row. */
    public Member getMember(String number) {
        return number == null ? null : members.get(number);
    }

    public List<Member> getMembers() {
        return new ArrayList<>(members.values());
    }

    public List<Member> getChildMembers(String number) {
        List<Member> list = children.get(number);
        return list == null ? new ArrayList<>(0) : new ArrayList<>(list);
    }

    /** The member that stands for "no member" and is never calculated. */
    public Member getNotCalcNullMember() {
        return notCalcNullMember;
    }
}
