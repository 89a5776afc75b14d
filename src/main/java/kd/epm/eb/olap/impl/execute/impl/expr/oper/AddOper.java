/*
 * Supplies the plus sign and priority 4, below division's 5, so (a+b)/c keeps its brackets.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Addition.
 */
public class AddOper implements IOper {

    @Override
    public String getOper() {
        return "+";
    }

    @Override
    public int getPriority() {
        return 4;
    }
}
