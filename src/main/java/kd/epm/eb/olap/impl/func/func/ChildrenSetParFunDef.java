package kd.epm.eb.olap.impl.func.func;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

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
 * Set overload of Children: the direct children of every member of the set, in set order and
 * then hierarchy order; a child reached twice is listed once. For {A, B} with children A1, A2 and
 * B1 the result is {A1, A2, B1}.
 */
public class ChildrenSetParFunDef extends FunDefBase {
    public static final ChildrenSetParFunDef instance = new ChildrenSetParFunDef();
    public ChildrenSetParFunDef() {
        super("Children", "Children(<Set>)", "Returns the children of the members of a set.", "fxx");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final ListCalc listCalc = compiler.compileList(call.getArg(0));
        return new AbstractListCalc(call, new Calc[]{listCalc}) {
            @Override
            public IList evaluateList(Evaluator evaluator) throws OlapException {
                IList memberList = listCalc.evaluateList(evaluator);
                // LinkedHashSet keeps first-seen order and drops a child reached twice, for
                // example when the set lists the same parent twice.
                Set<Member> children = new LinkedHashSet<>();
                for (Iterator it = memberList.iterator(); it.hasNext();) {
                    Member member = (Member) it.next();
                    // Null entries and null members add no children. An empty or all-null set
                    // gives an empty result.
                    if (member != null && !member.isNull()) {
                        children.addAll(member.getChildMembers());
                    }
                }
                return new ArrayIList(children);
            }
        };
    }
}
