/*
 * Static helpers shared by the rule expression parser and checker. They read the dimension and
 * attribute numbers from concrete function nodes and build dotted MDX member paths from long
 * numbers. They also classify single characters as operators or whitespace while scanning. Other
 * helpers check, through a CheckEnvironment, that a child expression returns the required type,
 * and check that brackets are balanced. Every failure is reported by throwing ParseException or by
 * calling ParseExceptionCatcher, never by returning a flag, except for isBalanced.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AncestorFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ChildrenFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNameFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNumberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseUtils {
    /**
     * Works by testing the concrete class of the node, because the function classes share no
     * common getter here. A node type missing from this chain is reported through
     * ParseExceptionCatcher with its simple class name, and null is returned only if that call
     * comes back.
     */
    public static String getExpressDimNumber(IExpress iExpress) {
        if (iExpress instanceof AttributeFun) {
            return ((AttributeFun) iExpress).getDimNumber();
        } else if (iExpress instanceof GetAttributeFun) {
            return ((GetAttributeFun) iExpress).getDimNumber();
        } else if (iExpress instanceof AncestorFun) {
            return ((AncestorFun) iExpress).getDimNumber();
        } else if (iExpress instanceof ParentFun) {
            return ((ParentFun) iExpress).getDimNumber();
        } else if (iExpress instanceof ChildrenFun) {
            return ((ChildrenFun) iExpress).getDimNumber();
        } else if (iExpress instanceof RelativeFun) {
            return ((RelativeFun) iExpress).getDimNumber();
        } else if (iExpress instanceof SiblingFun) {
            return ((SiblingFun) iExpress).getDimNumber();
        } else if (iExpress instanceof ListFun) {
            return ((ListFun) iExpress).getDimNumber();
        } else if (iExpress instanceof DateFun) {
            return ((DateFun) iExpress).getDimNumber();
        } else if (iExpress instanceof GetNumberFun) {
            return ((GetNumberFun) iExpress).getDimNumber();
        } else if (iExpress instanceof GetNameFun) {
            return ((GetNameFun) iExpress).getDimNumber();
        } else if (iExpress instanceof MemberFun) {
            return ((MemberFun) iExpress).getDimNumber();
        }
        ParseExceptionCatcher.throwParseUtils1(iExpress.getClass().getSimpleName());
        return null;
    }

    /**
     * Only AttributeFun and GetAttributeFun carry an attribute. Every other node goes to the same
     * ParseExceptionCatcher report as getExpressDimNumber.
     */
    public static String getExpressAttributeNumber(IExpress iExpress) {
        if (iExpress instanceof AttributeFun) {
            return ((AttributeFun) iExpress).getAttribute();
        } else if (iExpress instanceof GetAttributeFun) {
            return ((GetAttributeFun) iExpress).getAttribute();
        }
        ParseExceptionCatcher.throwParseUtils1(iExpress.getClass().getSimpleName());
        return null;
    }


    /**
     * Each "!"-separated segment becomes a back-quoted path step. For example, dim "Entity" with
     * long number "A!B" gives `Entity`.`A`.`B`. An empty long number splits to one empty segment
     * and yields `Entity`.``.
     */
    public static String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }

    /**
     * Never returns normally. Callers may treat it as the end of the current parse path.
     */
    public static void expected(String errStr) {
        throw new ParseException(" cannot Parse, sorry : " + errStr);
    }


    public static char toDBC(char look) {
        return kd.epm.eb.common.utils.ParseUtils.toDBC(look);
    }

    /**
     * Scanned in a straight line by isOperation. The comma is included so that argument separators
     * end a token just as arithmetic and comparison symbols do.
     */
    private static final char[] OPERATIONS = {'+', '-', '*', '/', '=', '<', '>', ','};

    private static final char TAB = '\t';
    private static final char ENTER = '\r';
    private static final char LINE_FEED = '\n';
    private static final char WHITE = ' ';

    public static boolean isOperation(char look) {
        for (char tmpChar : OPERATIONS)
            if (tmpChar == look) return true;
        return false;
    }

    /**
     * Only these four ASCII characters count. Other Unicode whitespace is treated as part of a
     * token.
     */
    public static boolean isWhite(char look) {
        return look == WHITE || look == TAB || look == ENTER || look == LINE_FEED;
    }

    /**
     * Uses the environment-aware getReturnType, so the result may depend on what the checker has
     * recorded so far.
     */
    public static void checkReturnIsNumber(IExpress left, CheckEnvironment env) {
        FunReturnType returnType = left.getReturnType(env);
        if (FunReturnType.Numeric != returnType) {
            throw new ParseException(ResManager.loadKDString("返回值必须为数值类型","RuleManagePlugin2_96","epm-eb-formplugin",new Object[0]));
        }
    }

    public static void checkReturnIsDate(IExpress left, CheckEnvironment env) {
        FunReturnType returnType = left.getReturnType(env);
        if (FunReturnType.Date != returnType) {
            throw new ParseException(ResManager.loadKDString("返回值必须为日期类型","RuleManagePlugin2_94","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * Accepts Word as well as Numeric. It shares its message and resource key with
     * checkReturnIsNumber, so the user sees the same error text.
     */
    public static void checkReturnIsNumberORNull(IExpress left, CheckEnvironment env) {
        FunReturnType returnType = left.getReturnType(env);
        if (FunReturnType.Numeric != returnType && FunReturnType.Word != returnType) {
            throw new ParseException(ResManager.loadKDString("返回值必须为数值类型","RuleManagePlugin2_96","epm-eb-formplugin",new Object[0]));
        }
    }


    /**
     * 校验括号匹配
     */
    public static boolean isBalanced(String brackets) {
        Stack<Character> stack = new Stack<>();
        // Characters other than the six brackets are skipped, including brackets inside quoted
        // text. For example, "(a[b])" is balanced, while "(]" and "((" are not.
        for (char ch : brackets.toCharArray()) {
            switch (ch) {
                case '(':
                case '[':
                case '{':
                    // 入栈
                    stack.push(ch);
                    break;
                case ')':
                case ']':
                case '}':
                    // 检查是否匹配
                    if (stack.isEmpty()) {
                        return false; // 栈为空表示没有对应的开始括号
                    }
                    char top = stack.pop();
                    if (!matches(top, ch)) {
                        return false; // 栈顶的括号与当前右括号不匹配
                    }
                    break;
            }
        }
        return stack.isEmpty(); // 栈为空表示所有括号匹配
    }

    private static boolean matches(char open, char close) {
        String opens = "([{";
        String closers = ")]}";
        // Relies on the two strings listing brackets in the same order. For example, '[' and ']'
        // are both at index 1. Callers pass only bracket characters, so two -1 results cannot
        // match by accident.
        return opens.indexOf(open) == closers.indexOf(close);
    }

}
