/*
 * Supplies the slash and priority 5, above addition's 4, so a/(b+c) keeps its brackets.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Division.
 */
public class DivOper implements IOper {

    @Override
    public String getOper() {
        return "/";
    }

    @Override
    public int getPriority() {
        return 5;
    }
}
