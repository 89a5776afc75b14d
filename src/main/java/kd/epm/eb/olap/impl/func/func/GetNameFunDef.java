/*
 * Defines the MDX function GetName, which takes one member argument and returns that member's
 * "memname" property as a string. compileCall compiles the argument once, and the returned string
 * calc evaluates it again against each evaluator it is given.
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

public class GetNameFunDef extends FunDefBase {
    /**
     * The class keeps no per-call state, so this one shared instance can serve every call.
     */
    public static final GetNameFunDef instance = new GetNameFunDef();
    public GetNameFunDef() {
        super("GetName", "GetName(<Member>)", "Returns the memName of a member.", "fSm");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final MemberCalc calc = compiler.compileMember(call.getArg(0));
        return new AbstractStringCalc(call, new Calc[]{calc}) {
            @Override
            public String evaluateString(Evaluator evaluator) throws OlapException {
                // The compiled member argument is resolved against the current evaluator, so the
                // same call can yield different members in different contexts.
                Member member = calc.evaluateMember(evaluator);
                String memName = "";
                // An absent or non-string property yields the empty string instead of null, so
                // callers always receive a String.
                if (null != member.getProperty("memname") && member.getProperty("memname") instanceof String) {
                    memName = (String) member.getProperty("memname");
                }
                return memName;
            }
        };
    }
}
