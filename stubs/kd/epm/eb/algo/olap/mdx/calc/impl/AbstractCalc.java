/*
 * Stand-in for the MDX calculation engine: base of compiled expressions, keeping the expression
 * and the argument calcs.
 */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public abstract class AbstractCalc implements Calc {
    private final Exp exp;
    private final Calc[] calcs;

    protected AbstractCalc(Exp exp, Calc[] calcs) {
        this.exp = exp;
        this.calcs = calcs == null ? new Calc[0] : calcs;
    }

    @Override
    public Calc[] getCalcs() {
        return calcs;
    }
}
