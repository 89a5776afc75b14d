/*
 * Stand-in for the MDX calculation engine: a member read from a dimension's member table. Its
 * properties are the level's declared properties (name, shownumber, memname, datatype, ...).
 */
package kd.epm.eb.algo.olap.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;

public class MemberImpl implements Member {
    private final Hierarchy hierarchy;
    private final String number;
    private final String parentNumber;
    private final Map<String, Object> properties;

    public MemberImpl(Hierarchy hierarchy, String number, String parentNumber, Map<String, Object> properties) {
        this.hierarchy = hierarchy;
        this.number = number;
        this.parentNumber = parentNumber;
        this.properties = new HashMap<>(properties);
    }

    @Override
    public String getName() {
        return number;
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public Hierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public Dimension getDimension() {
        return hierarchy.getDimension();
    }

    @Override
    public Member getParentMember() {
        return hierarchy.getMember(parentNumber);
    }

    @Override
    public List<Member> getChildMembers() {
        return hierarchy.getChildMembers(number);
    }

    @Override
    public boolean isNull() {
        return number == null;
    }

    @Override
    public String toString() {
        return "`" + hierarchy.getDimension().getName() + "`->`" + number + "`";
    }
}
