/*
 * Gives the < comparison symbol at priority 3, so it binds looser than subtraction at 4.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Less than.
 */
public class LessOper implements IOper {

    @Override
    public String getOper() {
        return "<";
    }

    @Override
    public int getPriority() {
        return 3;
    }
}
