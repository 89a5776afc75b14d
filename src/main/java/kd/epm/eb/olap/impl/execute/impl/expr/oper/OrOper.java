package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logical or, written in the formula as a prefix call OR(left,right).
 */
public class OrOper implements IOper {

    @Override
    public String getOper() {
        return "OR";
    }

    @Override
    public int getPriority() {
        // Lowest priority, below AND, so OR groups last.
        return 1;
    }
}
