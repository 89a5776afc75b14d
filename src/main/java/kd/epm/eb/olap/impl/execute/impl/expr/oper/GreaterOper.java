/*
 * Gives the > comparison symbol at priority 3, the same level as >= and <=.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Greater than.
 */
public class GreaterOper implements IOper {

    @Override
    public String getOper() {
        return ">";
    }

    @Override
    public int getPriority() {
        return 3;
    }
}
