/*
 * Gives the * symbol at priority 5, binding tighter than subtraction at 4 and comparisons at 3.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Multiplication.
 */
public class MulOper implements IOper {

    @Override
    public String getOper() {
        return "*";
    }

    @Override
    public int getPriority() {
        return 5;
    }
}
