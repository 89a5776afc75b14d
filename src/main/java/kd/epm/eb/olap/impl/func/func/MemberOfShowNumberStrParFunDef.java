/*
 * Defines the string form of MemberOfShowNumber, which finds a member in a set by its "shownumber"
 * property. compileCall compiles the string, set and member arguments once. Each evaluation
 * evaluates all three, scans the set in order and returns the first member whose shownumber
 * exactly equals the string. The third argument only supplies its hierarchy's not-calc null
 * member, which is returned when there is no match.
 */
package kd.epm.eb.olap.impl.func.func;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.common.utils.StringUtils;

public class MemberOfShowNumberStrParFunDef extends FunDefBase {
    public static final MemberOfShowNumberStrParFunDef instance = new MemberOfShowNumberStrParFunDef();
    public MemberOfShowNumberStrParFunDef() {
        super("MemberOfShowNumber", "MemberOfShowNumber(<String>,<Set>,<Member>)", "Returns member of a string equals shownumber.", "fmSxm");
    }

    @Override
    public Calc compileCall(final FunCall call, ExpCompiler compiler) throws OlapException {
        // The cast to String during evaluation relies on this argument being compiled as a string
        // calc.
        final StringCalc calc = compiler.compileString(call.getArg(0));
        final ListCalc listCalc = compiler.compileList(call.getArg(1));
        final MemberCalc memberCalc = compiler.compileMember(call.getArg(2));
        return new AbstractMemberCalc(call, new Calc[]{calc, listCalc, memberCalc}) {
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                IList memberList = listCalc.evaluateList(evaluator);
                String number = (String) calc.evaluate(evaluator);
                Member member = memberCalc.evaluateMember(evaluator);
                // This is fetched before the early exits because those exits and the no-match case
                // all return it. It requires the third argument to evaluate to a non-null member.
                Member nullMember = member.getHierarchy().getNotCalcNullMember();
                // An empty search string or an empty set skips the scan and returns the null
                // member at once.
                if (StringUtils.isEmpty(number) || memberList.isEmpty())
                    return nullMember;
                // The first match wins, so if two members share shownumber "A", the one earlier in
                // the set is returned. Matching is case-sensitive, so "a" does not find "A".
                for (Iterator it = memberList.iterator(); it.hasNext();) {
                    Member obj = (Member) it.next();
                    // A member with no string shownumber is skipped and does not stop the scan.
                    if (null != obj.getProperty("shownumber") && obj.getProperty("shownumber") instanceof String) {
                        String showNumber = (String) obj.getProperty("shownumber");
                        if (number.equals(showNumber))
                            return obj;
                    }
                }
                return nullMember;
            }

        };
    }
}
