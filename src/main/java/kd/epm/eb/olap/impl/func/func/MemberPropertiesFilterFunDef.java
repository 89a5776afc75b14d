package kd.epm.eb.olap.impl.func.func;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.ArrayIList;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * MDX function MemberPropertiesFilter (written by the formula's @Attribute): the members of a set,
 * in set order, for which the condition holds while that member is the current member of its
 * dimension, e.g. MemberPropertiesFilter({...}, `E`.CurrentMember.Properties('a') = 3). A
 * condition that yields no value counts as false.
 */
public class MemberPropertiesFilterFunDef extends FunDefBase {
    public static final MemberPropertiesFilterFunDef instance = new MemberPropertiesFilterFunDef();
    public MemberPropertiesFilterFunDef() {
        super("MemberPropertiesFilter", "MemberPropertiesFilter(<Set>,<Logical>)",
                "Returns the members of a set whose properties satisfy a condition.", "fxxb");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        // The first argument is compiled as a list of members and the second as a plain value, so
        // a condition that is not Boolean simply never passes.
        final ListCalc listCalc = compiler.compileList(call.getArg(0));
        final Calc conditionCalc = compiler.compile(call.getArg(1));
        return new AbstractListCalc(call, new Calc[]{listCalc, conditionCalc}) {
            @Override
            public IList evaluateList(Evaluator evaluator) throws OlapException {
                IList memberList = listCalc.evaluateList(evaluator);
                // The result is a new list, so the input set is not changed. A member listed twice
                // in the set appears twice if it passes.
                ArrayIList result = new ArrayIList();
                for (Iterator it = memberList.iterator(); it.hasNext();) {
                    Member member = (Member) it.next();
                    // Each member is tried in its own copy of the context, so the caller's current
                    // members stay as they were.
                    Evaluator memberEvaluator = evaluator.push();
                    // This member becomes the current member of its dimension only in the pushed
                    // evaluator, so `E`.CurrentMember inside the condition reads this member.
                    memberEvaluator.setContext(member);
                    // A null result counts as false, like IsAttribute.
                    if (Boolean.TRUE.equals(conditionCalc.evaluate(memberEvaluator))) {
                        result.add(member);
                    }
                }
                return result;
            }
        };
    }
}
