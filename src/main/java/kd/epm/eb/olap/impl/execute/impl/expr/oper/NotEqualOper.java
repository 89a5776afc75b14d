/*
 * Gives the <> inequality symbol at priority 3, the level of the other comparison operators.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Inequality.
 */
public class NotEqualOper implements IOper {

    @Override
    public String getOper() {
        return "<>";
    }

    @Override
    public int getPriority() {
        return 3;
    }
}
