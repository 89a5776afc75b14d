package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBooleanCalc;

/**
 * MDX function IsAttribute (written by the formula's @IsAttribute): whether the current member
 * carries a property value, given as the condition
 * "`dim`.CurrentMember.Properties('attr') = globalOrder". A condition that yields no value (a
 * member without the property) counts as false.
 */
public class IsAttributeFunDef extends FunDefBase {
    /**
     * A shared instance; the anonymous calc holds no state beyond the compiled argument.
     */
    public static final IsAttributeFunDef instance = new IsAttributeFunDef();
    public IsAttributeFunDef() {
        super("IsAttribute", "IsAttribute(<Logical>)", "Returns whether the current member has the property value.", "fbb");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final Calc calc = compiler.compile(call.getArg(0));
        return new AbstractBooleanCalc(call, new Calc[]{calc}) {
            @Override
            public boolean evaluateBoolean(Evaluator evaluator) throws OlapException {
                // Only Boolean TRUE counts as true. A null result, from a member without the
                // property, or any non-Boolean value gives false.
                return Boolean.TRUE.equals(calc.evaluate(evaluator));
            }
        };
    }
}
