/*
 * Stand-in for the MDX calculation engine: a compiled expression whose value is a String.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface StringCalc extends Calc {
    String evaluateString(Evaluator evaluator) throws OlapException;
}
