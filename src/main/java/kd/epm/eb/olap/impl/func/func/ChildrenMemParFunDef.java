/*
 * Compiles the single argument into a member calc and wraps it in a list calc. Each evaluation
 * then resolves the member in the evaluator's current context and builds a new list from its child
 * members. The set form of Children is defined separately in ChildrenSetParFunDef.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.ArrayIList;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * Member overload of Children: the direct children of a member, in hierarchy order. A missing or
 * null member has no children, so the set is empty.
 */
public class ChildrenMemParFunDef extends FunDefBase {
    public static final ChildrenMemParFunDef instance = new ChildrenMemParFunDef();
    public ChildrenMemParFunDef() {
        super("Children", "Children(<Member>)", "Returns the children of a member.", "fxm");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        // The argument is compiled once for this call, but the member is resolved again on every
        // evaluation, so the result follows the evaluator's context.
        final MemberCalc calc = compiler.compileMember(call.getArg(0));
        return new AbstractListCalc(call, new Calc[]{calc}) {
            @Override
            public IList evaluateList(Evaluator evaluator) throws OlapException {
                Member member = calc.evaluateMember(evaluator);
                if (member == null || member.isNull()) {
                    // Returns an empty list rather than null, so the caller can always iterate the
                    // result.
                    return new ArrayIList();
                }
                return new ArrayIList(member.getChildMembers());
            }
        };
    }
}
