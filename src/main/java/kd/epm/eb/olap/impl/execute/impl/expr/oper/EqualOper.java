package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Equality; at the root of a rule it is the assignment of the right side to the left member.
 */
public class EqualOper implements IOper {

    @Override
    public String getOper() {
        return "=";
    }

    @Override
    public int getPriority() {
        // Same as other comparisons; a=b+c needs no brackets around b+c.
        return 3;
    }
}
