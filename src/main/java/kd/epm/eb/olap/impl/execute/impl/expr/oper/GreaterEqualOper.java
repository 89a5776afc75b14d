/*
 * Gives the >= comparison symbol at priority 3, binding looser than subtraction at 4 and
 * multiplication at 5.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Greater than or equal.
 */
public class GreaterEqualOper implements IOper {

    @Override
    public String getOper() {
        return ">=";
    }

    @Override
    public int getPriority() {
        return 3;
    }
}
