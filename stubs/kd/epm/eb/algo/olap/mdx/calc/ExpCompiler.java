/*
 * Stand-in for the MDX calculation engine: compiles expressions into calcs. A FunCall is compiled
 * by its FunDef, a Literal into a constant, a CalcExp into its own calc. The typed forms adapt a
 * calc whose value has another type: a member becomes a one-member set, a collection a set, a
 * value its string.
 */
package kd.epm.eb.algo.olap.mdx.calc;

import java.util.Collection;
import java.util.Collections;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.ArrayIList;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.CalcExp;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.Literal;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;

public class ExpCompiler {

    public Calc compile(Exp exp) throws OlapException {
        if (exp instanceof FunCall) {
            FunCall call = (FunCall) exp;
            return call.getFunDef().compileCall(call, this);
        }
        if (exp instanceof CalcExp) {
            return ((CalcExp) exp).getCalc();
        }
        if (exp instanceof Literal) {
            final Object value = ((Literal) exp).getValue();
            return new AbstractCalc(exp, new Calc[0]) {
                @Override
                public Object evaluate(Evaluator evaluator) {
                    return value;
                }
            };
        }
        throw new OlapException("cannot compile expression: " + exp);
    }

    public MemberCalc compileMember(Exp exp) throws OlapException {
        final Calc calc = compile(exp);
        if (calc instanceof MemberCalc) {
            return (MemberCalc) calc;
        }
        return new AbstractMemberCalc(exp, new Calc[]{calc}) {
            @Override
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                Object value = calc.evaluate(evaluator);
                if (value == null || value instanceof Member) {
                    return (Member) value;
                }
                throw new OlapException("not a member: " + value);
            }
        };
    }

    public StringCalc compileString(Exp exp) throws OlapException {
        final Calc calc = compile(exp);
        if (calc instanceof StringCalc) {
            return (StringCalc) calc;
        }
        return new AbstractStringCalc(exp, new Calc[]{calc}) {
            @Override
            public String evaluateString(Evaluator evaluator) throws OlapException {
                Object value = calc.evaluate(evaluator);
                return value == null ? null : value.toString();
            }
        };
    }

    public ListCalc compileList(Exp exp) throws OlapException {
        final Calc calc = compile(exp);
        if (calc instanceof ListCalc) {
            return (ListCalc) calc;
        }
        return new AbstractListCalc(exp, new Calc[]{calc}) {
            @Override
            public IList evaluateList(Evaluator evaluator) throws OlapException {
                Object value = calc.evaluate(evaluator);
                if (value == null) {
                    return new ArrayIList();
                }
                if (value instanceof IList) {
                    return (IList) value;
                }
                if (value instanceof Member) {
                    return new ArrayIList(Collections.singletonList(value));
                }
                if (value instanceof Collection) {
                    return new ArrayIList((Collection<?>) value);
                }
                throw new OlapException("not a set: " + value);
            }
        };
    }
}
