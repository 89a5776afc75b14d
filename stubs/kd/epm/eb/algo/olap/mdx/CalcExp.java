/*
 * Stand-in for the MDX calculation engine: an expression that is already compiled, e.g. a
 * current-member or property lookup built by the caller.
 */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.mdx.calc.Calc;

public class CalcExp implements Exp {
    private final Calc calc;

    public CalcExp(Calc calc) {
        this.calc = calc;
    }

    public Calc getCalc() {
        return calc;
    }
}
