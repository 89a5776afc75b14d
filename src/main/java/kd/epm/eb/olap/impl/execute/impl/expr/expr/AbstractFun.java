package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * Base of the rule functions. funKey is the key of the function's RuleFunction (the "[fk]" after
 * the function name in the formula); panels, checks and the rule editor find the function by it.
 * getChildren lists the argument expressions (null for a function without any), so the formula tree
 * can be walked without knowing each function.
 */
public abstract class AbstractFun implements IExpress {

    private String funKey;

    public String getFunKey() {
        return funKey;
    }

    public void setFunKey(String funKey) {
        this.funKey = funKey;
    }

    /**
     * A function without arguments returns null, not an empty list, so a tree walker must check
     * for null.
     */
    public abstract List<IExpress> getChildren();
}
