/*
 * Gives the <= comparison symbol at priority 3, the same level as < and >.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Less than or equal.
 */
public class LessEqualOper implements IOper {

    @Override
    public String getOper() {
        return "<=";
    }

    @Override
    public int getPriority() {
        return 3;
    }
}
