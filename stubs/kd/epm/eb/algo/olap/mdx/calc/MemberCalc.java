/*
 * Stand-in for the MDX calculation engine: a compiled expression whose value is a Member.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface MemberCalc extends Calc {
    Member evaluateMember(Evaluator evaluator) throws OlapException;
}
