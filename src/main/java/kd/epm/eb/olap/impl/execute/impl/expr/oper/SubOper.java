/*
 * Gives the - symbol at priority 4, between the comparisons at 3 and * at 5.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Subtraction.
 */
public class SubOper implements IOper {

    @Override
    public String getOper() {
        return "-";
    }

    @Override
    public int getPriority() {
        return 4;
    }
}
