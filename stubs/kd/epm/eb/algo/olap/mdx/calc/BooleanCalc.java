/*
 * Stand-in for the MDX calculation engine: a compiled expression whose value is a boolean (a logical expression).
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface BooleanCalc extends Calc {
    boolean evaluateBoolean(Evaluator evaluator) throws OlapException;
}
