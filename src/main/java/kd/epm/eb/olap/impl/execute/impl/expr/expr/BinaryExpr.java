package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AddOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.EqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.IOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MulOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.NotEqualOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.SubOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Two expressions joined by an operator: arithmetic (+ - * /), comparison (= <> > >= < <=) or
 * logic (AND, OR). The root of every rule is a BinaryExpr with "=": the left member is assigned the
 * right expression; callers write the two sides separately. A "=" inside an IF condition is a
 * comparison.
 */
public class BinaryExpr implements IExpress {

    private final IExpress left;
    private final IExpress right;
    private final IOper operType;

    public BinaryExpr(IExpress left, IExpress right, IOper operType) {
        this.left = left;
        this.right = right;
        this.operType = operType;
    }

    public IExpress getLeft() {
        return left;
    }

    public IExpress getRight() {
        return right;
    }

    public IOper getOperType() {
        return operType;
    }

    /**
     * Whether a child written infix needs brackets to keep this tree when the text is read back:
     * a child BinaryExpr of lower precedence, or of the same precedence on the right (operators are
     * read left to right, so a-(b-c) and a+(b+c) keep theirs). AND/OR are written as calls and need
     * none.
     */
    public boolean isAddParenthesis(IExpress child) {
        if (!(child instanceof BinaryExpr) || isLogic(operType)) {
            return false;
        }
        IOper childOper = ((BinaryExpr) child).getOperType();
        if (isLogic(childOper)) {
            return false;
        }
        int childPriority = childOper.getPriority();
        int priority = operType.getPriority();
        // Example: a-(b-c) has a right child of equal priority (4), so it keeps its brackets,
        // while (a-b)-c writes as a-b-c. a/(b+c) keeps them because 4 < 5.
        return childPriority < priority || (childPriority == priority && child == right);
    }

    private static boolean isLogic(IOper oper) {
        return oper instanceof AndOper || oper instanceof OrOper;
    }

    private static boolean isArithmetic(IOper oper) {
        return oper instanceof AddOper || oper instanceof SubOper || oper instanceof MulOper || oper instanceof DivOper;
    }

    @Override
    public FunReturnType getReturnType() {
        return isArithmetic(operType) ? FunReturnType.Numeric : FunReturnType.Boolean;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return getReturnType();
    }

    @Override
    public String toMdx(Environment env) {
        // A logic child never gets brackets from isAddParenthesis, so each logic node brackets
        // itself here to keep its grouping inside a larger expression.
        if (isLogic(operType)) {
            // (a AND b)
            return "(" + left.toMdx(env) + " " + operType.getOper() + " " + right.toMdx(env) + ")";
        }
        return side(left, left.toMdx(env)) + operType.getOper() + side(right, right.toMdx(env));
    }

    @Override
    public String toShrekString(Environment env) {
        // The OLAP server reads comparisons and logic the way it reads "(c ? a : b)".
        String oper;
        // Only AND, OR, = and <> are renamed for the OLAP server; the other comparisons and the
        // arithmetic operators pass through as getOper gives them.
        if (operType instanceof AndOper) {
            oper = " && ";
        } else if (operType instanceof OrOper) {
            oper = " || ";
        } else if (operType instanceof EqualOper) {
            oper = "==";
        } else if (operType instanceof NotEqualOper) {
            oper = "!=";
        } else {
            oper = operType.getOper();
        }
        // Same rule as toMdx: logic brackets itself because side() never brackets a logic child.
        if (isLogic(operType)) {
            return "(" + left.toShrekString(env) + oper + right.toShrekString(env) + ")";
        }
        return side(left, left.toShrekString(env)) + oper + side(right, right.toShrekString(env));
    }

    private String side(IExpress child, String text) {
        return isAddParenthesis(child) ? "(" + text + ")" : text;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // In the panel, logic is shown in its formula form AND(left,right), so no brackets around
        // the sides are needed.
        if (isLogic(operType)) {
            panels.add(textPanel(env, operType.getOper() + "("));
            panels.addAll(left.toPanel(env));
            panels.add(textPanel(env, ","));
            panels.addAll(right.toPanel(env));
            panels.add(textPanel(env, ")"));
            return panels;
        }
        addSidePanels(env, panels, left);
        panels.add(textPanel(env, operType.getOper()));
        addSidePanels(env, panels, right);
        return panels;
    }

    private void addSidePanels(PanelEnvironment env, List<ExprPanel> panels, IExpress child) {
        boolean parenthesis = isAddParenthesis(child);
        if (parenthesis) {
            panels.add(textPanel(env, "("));
        }
        panels.addAll(child.toPanel(env));
        if (parenthesis) {
            panels.add(textPanel(env, ")"));
        }
    }

    private ExprPanel textPanel(PanelEnvironment env, String text) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(text, null);
        return panel;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Only a "=" outside an IF condition is the assignment; inside a condition it falls
        // through and is checked as a comparison.
        if (operType instanceof EqualOper && !env.isIfCondition()) {
            // The assignment: the left side is the rule's target member, only the right side is
            // checked.
            if (!(left instanceof MdxMemberExpr)) {
                throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin"));
            }
            right.doCheck(env);
            return;
        }
        left.doCheck(env);
        right.doCheck(env);
        // Both sides of AND/OR must be comparisons or logic. The sides of a comparison are only
        // checked by their own doCheck.
        if (isLogic(operType)) {
            if (left.getReturnType(env) != FunReturnType.Boolean || right.getReturnType(env) != FunReturnType.Boolean) {
                throw new ParseException(ResManager.loadResFormat("解析出错,%1的参数必须是逻辑比较表达式。",
                        "BinaryExpr_0", "epm-eb-olap", operType.getOper()));
            }
        } else if (isArithmetic(operType)) {
            // An arithmetic side may be a number or null, not a date, string or set.
            ParseUtils.checkReturnIsNumberORNull(left, env);
            ParseUtils.checkReturnIsNumberORNull(right, env);
        }
    }

    /**
     * For the assignment (the root "="), the cells of the left scope the right side can give a
     * value to: the right side's range completed with the left range on the dimensions it leaves
     * out; null (the whole scope) when the right side reads no cells, e.g. a number. For the other
     * operators, the union of both sides' ranges.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        if (operType instanceof EqualOper) {
            Map<String, Set<String>> rightRange = analyzeChild(right, newLeftRange, evaluator);
            // A right side that reads no cells (null or an ignore range) gives null, which means
            // the whole left scope.
            if (rightRange == null || RangeMapUtils.isIgnore(rightRange)) {
                return null;
            }
            // An empty right range is returned as it stands, without being completed from the left
            // range.
            if (rightRange.isEmpty()) {
                return rightRange;
            }
            // Example: left {Account:{A}, Period:{M1}} and right {Account:{B}} give {Account:{B},
            // Period:{M1}}. A dimension the right side names is never overwritten.
            for (String dimNumber : evaluator.getDimensionNum()) {
                if (rightRange.get(dimNumber) == null && newLeftRange.get(dimNumber) != null) {
                    rightRange.put(dimNumber, newLeftRange.get(dimNumber));
                }
            }
            return rightRange;
        }
        // Both sides are analysed against the same left range, whatever the operator.
        Map<String, Set<String>> leftMap = analyzeChild(left, newLeftRange, evaluator);
        Map<String, Set<String>> rightMap = analyzeChild(right, newLeftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }

    /**
     * A rule member's range is kept in the evaluator, so the same member elsewhere in the formula is
     * not analysed again for this split member.
     */
    private Map<String, Set<String>> analyzeChild(IExpress child, Map<String, Set<String>> range, Evaluator evaluator) {
        Map<String, Set<String>> childRange = child.analyzeRange(getNewLeftRange(range), evaluator);
        if (child instanceof MdxMemberExpr) {
            String name = ((MdxMemberExpr) child).getName();
            // The first range collected for a name stays; later occurrences of the same member do
            // not replace it.
            if (!evaluator.hasCollect(name)) {
                evaluator.collect(name, childRange);
            }
        }
        return childRange;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        if (operType instanceof EqualOper) {
            // The assignment: only the right side reads members.
            Set<String> rightDim = right.checkRuleEnlarge(evaluator);
            // A right side that reads no members, such as a number, gives null; it is returned as
            // an empty set so callers always get a set.
            return rightDim == null ? Sets.newLinkedHashSet() : rightDim;
        }
        return getRuleEnlarge(left.checkRuleEnlarge(evaluator), right.checkRuleEnlarge(evaluator));
    }

    @Override
    public boolean checkRightHasNumber() {
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        return left.checkRightHasCalcFuncValue() || right.checkRightHasCalcFuncValue();
    }
}
