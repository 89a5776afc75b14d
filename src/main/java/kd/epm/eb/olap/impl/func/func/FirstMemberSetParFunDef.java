/*
 * Compiles the set argument into a list calc and wraps it in a member calc. At each evaluation
 * that calc builds the list in the current context and returns the element at index 0.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * MDX function FirstMember: the first member of a set, in set order; null when the set is empty.
 */
public class FirstMemberSetParFunDef extends FunDefBase {
    public static final FirstMemberSetParFunDef instance = new FirstMemberSetParFunDef();
    public FirstMemberSetParFunDef() {
        super("FirstMember", "FirstMember(<Set>)", "Returns the first member of a set.", "fmx");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final ListCalc listCalc = compiler.compileList(call.getArg(0));
        return new AbstractMemberCalc(call, new Calc[]{listCalc}) {
            @Override
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                IList memberList = listCalc.evaluateList(evaluator);
                // The check comes before get(0), so an empty set gives null rather than an index
                // error. Unlike AncestorExcludeNull, no null member is substituted here, so
                // callers must handle null.
                if (memberList.isEmpty()) {
                    return null;
                }
                // The element is cast to Member. For the set {Q1, Q2, Q3} this returns Q1.
                return (Member) memberList.get(0);
            }
        };
    }
}
