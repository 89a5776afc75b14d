/*
 * Stand-in for the MDX calculation engine: a member of a dimension hierarchy, as the project's
 * user functions (impl/func/func) see it.
 */
package kd.epm.eb.algo.olap;

import java.util.List;

public interface Member {
    /** The member number (the level's key column). */
    String getName();

    /** A property declared on the level, by its name in the schema; null when absent. */
    Object getProperty(String name);

    Hierarchy getHierarchy();

    Dimension getDimension();

    /** The parent member, or null for a root member. */
    Member getParentMember();

    /** The child members in hierarchy order. */
    List<Member> getChildMembers();

    /** True for the hierarchy's null member, which stands for "no member". */
    boolean isNull();
}
