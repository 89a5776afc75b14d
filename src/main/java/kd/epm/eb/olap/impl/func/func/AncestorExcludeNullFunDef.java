package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * MDX function AncestorExcludeNull (written by the formula's @Ancestor): the ancestor a given
 * number of levels above a member, level 1 being the parent. Where a plain ancestor would be
 * missing (the parent chain is shorter than the level, or the level is not a number) the
 * hierarchy's not-calc null member is returned instead of null, so the formula around it still
 * evaluates. Level 0 gives the member itself.
 */
public class AncestorExcludeNullFunDef extends FunDefBase {
    public static final AncestorExcludeNullFunDef instance = new AncestorExcludeNullFunDef();
    public AncestorExcludeNullFunDef() {
        super("AncestorExcludeNull", "AncestorExcludeNull(<Member>,<Numeric>)",
                "Returns the ancestor of a member at a level, or the null member.", "fmmn");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
        final Calc levelCalc = compiler.compile(call.getArg(1));
        return new AbstractMemberCalc(call, new Calc[]{memberCalc, levelCalc}) {
            @Override
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                Member member = memberCalc.evaluateMember(evaluator);
                // This check comes before the hierarchy is read from the member. A missing or null
                // input comes back unchanged.
                if (member == null || member.isNull()) {
                    return member;
                }
                // This is fetched once, because both the non-numeric level and a parent chain that
                // runs out return it.
                Member nullMember = member.getHierarchy().getNotCalcNullMember();
                Object level = levelCalc.evaluate(evaluator);
                if (!(level instanceof Number)) {
                    return nullMember;
                }
                Member ancestor = member;
                // intValue truncates the level, so 1.9 acts as 1. A zero or negative level skips
                // the loop and returns the member itself. For example, level 2 from a leaf L under
                // P under root R gives R.
                for (int i = 0; i < ((Number) level).intValue(); i++) {
                    ancestor = ancestor.getParentMember();
                    // The chain ran out before the level was reached, for example level 3 from a
                    // member two below the root.
                    if (ancestor == null) {
                        return nullMember;
                    }
                }
                return ancestor;
            }
        };
    }
}
