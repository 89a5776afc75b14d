/*
 * Stand-in for the MDX calculation engine: a named member scope, i.e. one set expression per
 * dimension (e.g. "{`E`->`e1`,`E`->`e2`}") whose cross product is the cells a scoped member
 * expression writes.
 */
package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.List;

public class MemberScope {
    private final String name;
    private final List<String[]> memberExpressions;

    public MemberScope(String name, List<String[]> memberExpressions) {
        this.name = name;
        this.memberExpressions = new ArrayList<>(memberExpressions);
    }

    public String getName() {
        return name;
    }

    /** One {dimension name, set expression} pair per constrained dimension, in the order added. */
    public List<String[]> getMemberExpressions() {
        return new ArrayList<>(memberExpressions);
    }
}
