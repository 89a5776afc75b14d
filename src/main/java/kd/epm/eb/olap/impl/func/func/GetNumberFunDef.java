/*
 * Defines the MDX function GetNumber, which takes one member argument and returns that member's
 * "shownumber" property as a string. The argument is compiled once in compileCall and then
 * evaluated against each evaluator by the anonymous string calc.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;

public class GetNumberFunDef extends FunDefBase {
    /**
     * No state is kept between calls, so this single shared instance can be reused everywhere.
     */
    public static final GetNumberFunDef instance = new GetNumberFunDef();
    public GetNumberFunDef() {
        super("GetNumber", "GetNumber(<Member>)", "Returns the showNumber of a member.", "fSm");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final MemberCalc calc = compiler.compileMember(call.getArg(0));
        return new AbstractStringCalc(call, new Calc[]{calc}) {
            @Override
            public String evaluateString(Evaluator evaluator) throws OlapException {
                Member member = calc.evaluateMember(evaluator);
                String showNumber = "";
                // A missing or non-string shownumber gives "" rather than null; for example, a
                // member whose shownumber property holds an Integer returns "".
                if (null != member.getProperty("shownumber") && member.getProperty("shownumber") instanceof String) {
                    showNumber = (String) member.getProperty("shownumber");
                }
                return showNumber;
            }
        };
    }
}
