/*
 * Stand-in for the MDX calculation engine: the evaluation context, i.e. the current member of each
 * dimension (by dimension name).
 */
package kd.epm.eb.algo.olap.mdx;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.Member;

public class Evaluator {
    private final Map<String, Member> context;

    public Evaluator() {
        this.context = new HashMap<>();
    }

    private Evaluator(Map<String, Member> context) {
        this.context = new HashMap<>(context);
    }

    /** The current member of the dimension, or null when none is set. */
    public Member getContext(String dimensionName) {
        return context.get(dimensionName);
    }

    /** Makes the member current in its dimension and returns the member it replaces. */
    public Member setContext(Member member) {
        return context.put(member.getDimension().getName(), member);
    }

    /** A copy of this context, so a function can change current members without side effects. */
    public Evaluator push() {
        return new Evaluator(context);
    }
}
