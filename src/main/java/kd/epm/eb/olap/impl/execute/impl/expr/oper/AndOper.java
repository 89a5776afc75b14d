package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logical and, written in the formula as a prefix call AND(left,right).
 */
public class AndOper implements IOper {

    @Override
    public String getOper() {
        return "AND";
    }

    @Override
    public int getPriority() {
        // Below comparisons (3); AND is written as a call, not infix.
        return 2;
    }
}
