package kd.epm.eb.olap.impl.func.func;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractCalc;

/**
 * MDX function ToNumber: turns a value into a BigDecimal. A number is converted as it is, a text
 * is parsed after trimming; null, blank or unparseable text gives null (an empty cell), e.g. a text
 * metric holding " 12.5" gives 12.5 and "abc" gives null.
 */
public class ToNumberFunDef extends FunDefBase {
    public static final ToNumberFunDef instance = new ToNumberFunDef();
    public ToNumberFunDef() {
        super("ToNumber", "ToNumber(<Value>)", "Returns the number of a value.", "fnv");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final Calc calc = compiler.compile(call.getArg(0));
        return new AbstractCalc(call, new Calc[]{calc}) {
            @Override
            public Object evaluate(Evaluator evaluator) throws OlapException {
                Object value = calc.evaluate(evaluator);
                if (value == null) {
                    return null;
                }
                if (value instanceof BigDecimal) {
                    // A BigDecimal is returned as the same object, with its scale kept.
                    return value;
                }
                if (value instanceof Number) {
                    // Going through toString keeps the digits the number prints. For example, a
                    // Double 0.1 gives 0.1, not the binary value that new BigDecimal(double) would
                    // give.
                    return new BigDecimal(value.toString());
                }
                String text = value.toString().trim();
                if (text.isEmpty()) {
                    return null;
                }
                try {
                    // Plain and exponent forms such as "-3" or "1.5E2" parse. Text with a
                    // thousands separator, such as "1,000", gives null.
                    return new BigDecimal(text);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        };
    }
}
