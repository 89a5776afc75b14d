/*
 * Stand-in for the MDX calculation engine: a compiled expression.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface Calc {
    Object evaluate(Evaluator evaluator) throws OlapException;

    /** The compiled arguments this calc depends on. */
    Calc[] getCalcs();
}
