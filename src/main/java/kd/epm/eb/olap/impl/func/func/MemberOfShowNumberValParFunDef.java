/*
 * Defines the value form of MemberOfShowNumber, which accepts a value of any type as its first
 * argument. It converts that value to a string and returns the first member of the set whose
 * "shownumber" equals it, or else the third argument's not-calc null member. Before matching, the
 * sub-calcs of the first argument are evaluated. If one of them yields a member of dimension "M"
 * whose datatype property is "4", a BigDecimal value is rewritten as a "yyyy-MM-dd" string.
 */
package kd.epm.eb.olap.impl.func.func;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

public class MemberOfShowNumberValParFunDef extends FunDefBase {
    public static final MemberOfShowNumberValParFunDef instance = new MemberOfShowNumberValParFunDef();
    public MemberOfShowNumberValParFunDef() {
        super("MemberOfShowNumber", "MemberOfShowNumber(<Value>,<Set>,<Member>)", "Returns member of a value string equals shownumber.", "fmnxm");
    }

    @Override
    public Calc compileCall(final FunCall call, ExpCompiler compiler) throws OlapException {
        // This uses the generic compile instead of compileString, so numbers and other types reach
        // the conversion step unchanged.
        final Calc calc = compiler.compile(call.getArg(0));
        final ListCalc listCalc = compiler.compileList(call.getArg(1));
        final MemberCalc memberCalc = compiler.compileMember(call.getArg(2));
        return new AbstractMemberCalc(call, new Calc[]{calc, listCalc, memberCalc}) {
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                IList memberList = listCalc.evaluateList(evaluator);
                // The raw value stays as evaluated unless the loop below finds a qualifying
                // member. The loop stops after the first conversion.
                Object value = calc.evaluate(evaluator);
                //判断是否是日期类型
                for(Calc tempCalc : calc.getCalcs()){
                    Object mem = tempCalc.evaluate(evaluator);
                    if (mem instanceof MemberImpl){
                        MemberImpl member = (MemberImpl) mem;
                        if(null != member.getProperty("datatype") && member.getProperty("datatype") instanceof String){
                            String dataType = (String) member.getProperty("datatype");
                            if(member.getDimension().getName().equals("M") && dataType.equals("4")
                                    && value instanceof BigDecimal){
                                BigDecimal timeDecimal = (BigDecimal)value;
                                // longValue drops any fraction, and the result is read as
                                // milliseconds since the epoch. For example, 86400000 formats as
                                // "1970-01-02" when the JVM default time zone, which
                                // SimpleDateFormat uses, is UTC.
                                long timeStamp = timeDecimal.longValue();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = new Date(timeStamp);
                                value = sdf.format(date);
                                break;
                            }
                        }
                    }
                }
                Member member = memberCalc.evaluateMember(evaluator);
                Member nullMember = member.getHierarchy().getNotCalcNullMember();
                // Unlike the string form, an empty string is not rejected here. It matches only a
                // member whose shownumber is also empty.
                if (null == value || memberList.isEmpty())
                    return nullMember;
                // BigDecimal.toString keeps the scale, so a value of 100.0 becomes "100.0" and
                // does not match a shownumber of "100".
                String number = value.toString();
                for (Iterator it = memberList.iterator(); it.hasNext();) {
                    Member obj = (Member) it.next();
                    // Members without a string shownumber are skipped, and the first match in set
                    // order is returned.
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
