/*
 * Implements an IF(condition, then, else) expression in which either branch may be absent. It
 * renders to an MDX IIF, to a ternary string and to editor panels, filling an absent branch from
 * the handleMainMem helpers or with an empty panel. Range analysis and rule-enlarge checks look
 * only at the branches present and combine two branches. Validation requires a Boolean,
 * comparison-style condition and checks it with the ifCondition flag raised, which lets member
 * functions such as GetName and GetNumber pass their own check there. It also records when a
 * branch is missing.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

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
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * 逻辑判断函数
 */
public class IfExpr implements IExpress {

    /**
     * Condition; doCheck requires it to be a BinaryExpr, OtherFun or IsAttributeFun that returns
     * Boolean.
     */
    private IExpress condition = null;
    /**
     * Value used when the condition holds; null means the branch was left empty.
     */
    private IExpress left = null;
    private IExpress right = null;

    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    @Override
    public String toMdx(Environment env) {
        // IIF(1<2,A,B)
        StringBuilder mdx = new StringBuilder();
        mdx.append("IIF(");

        // env 取反 正常表达式里的Member 打回
        Environment environment = new Environment();
        try {
            BeanUtils.copyProperties(environment, env);
        } catch (Exception ignore) {
        }
        environment.setCondition(!env.isCondition());


        // Picks the environments so the condition is always rendered with the condition flag true
        // and both branches with it false, whatever state the caller passed in.
        Environment trueEnv;
        Environment falseEnv;
        if (env.isCondition()) {
            trueEnv = env;
            falseEnv = environment;
        } else {
            trueEnv = environment;
            falseEnv = env;
        }
        // 条件中的Member打回
        mdx.append(condition.toMdx(trueEnv));

        mdx.append(',');

        // An empty branch is rendered against the caller's own env, giving IIF(c,A,x) where x is
        // whatever handleMainMemMdxByFunVirtualMem returns for env.
        if (left != null) {
            mdx.append(left.toMdx(falseEnv));
        } else {
            mdx.append(handleMainMemMdxByFunVirtualMem(env));
        }

        mdx.append(',');

        if (right != null) {
            mdx.append(right.toMdx(falseEnv));
        } else {
            mdx.append(handleMainMemMdxByFunVirtualMem(env));
        }

        mdx.append(')');
        return mdx.toString();
    }

    /**
     * Each panel takes a fresh key from env.createKey(); an empty branch becomes an empty-string
     * panel so both commas and the closing parenthesis still appear.
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("IF(",null);
        panels.add(panel);
        panels.addAll(condition.toPanel(env));
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",",null);
        panels.add(panel);
        if (left == null) {
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("", null);
            panels.add(panel);
        } else {
            panels.addAll(left.toPanel(env));
        }
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",",null);
        panels.add(panel);
        if (right == null) {
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("", null);
            panels.add(panel);
        } else {
            panels.addAll(right.toPanel(env));
        }
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(")",null);
        panels.add(panel);
        return panels;
    }

    /**
     * Produces a string like (c ? a : b); for an empty branch the virtual-member helper writes
     * into the builder instead.
     */
    @Override
    public String toShrekString(Environment env) {
        StringBuilder mdx = new StringBuilder();
        mdx.append("(");
        mdx.append(condition.toShrekString(env));
        mdx.append(" ? ");

        if (left != null) {
            mdx.append(left.toShrekString(env));
        } else {
            handleMainMemShrekStringByFunVirtualMem(env, mdx);
        }

        mdx.append(" : ");

        if (right != null) {
            mdx.append(right.toShrekString(env));
        } else {
            handleMainMemShrekStringByFunVirtualMem(env, mdx);
        }

        mdx.append(')');
        return mdx.toString();
    }

    /**
     * Returns null when both branches are empty, the present branch's range when only one exists,
     * and otherwise the union of both over the evaluator's dimension count.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        leftRange = getNewLeftRange(leftRange);

        if (left == null && right == null) {
            return null;
        } else if (left == null) {
            return right.analyzeRange(leftRange, evaluator);
        } else if (right == null) {
            return left.analyzeRange(leftRange, evaluator);
        } else {
            Map<String, Set<String>> leftMap = left.analyzeRange(leftRange, evaluator);
            Map<String, Set<String>> rightMap = right.analyzeRange(leftRange, evaluator);
            return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
        }
    }

    /**
     * Uses the same branch handling as analyzeRange: null with no branches, the present branch
     * alone, or both results merged by getRuleEnlarge.
     */
    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        if(left != null && right != null){
            Set<String> leftDim = left.checkRuleEnlarge(evaluator);
            Set<String> rightDim = right.checkRuleEnlarge(evaluator);
            return getRuleEnlarge(leftDim, rightDim);
        }else if(left == null && right == null){
            return null;
        }else{
            IExpress checkExpr = left == null ? right : left;
            return checkExpr.checkRuleEnlarge(evaluator);
        }

    }

    @Override
    public void doCheck(CheckEnvironment env) {
        if (!(getCondition() instanceof BinaryExpr)  // 逻辑比较符号
            && !(getCondition() instanceof OtherFun)
                && !(getCondition() instanceof IsAttributeFun) // IsAttribute
               ) {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的条件不是二元表达式。","RuleManagePlugin2_45","epm-eb-formplugin",new Object[0]));
        }
        FunReturnType returnType = getCondition().getReturnType(env);
        // if条件不为逻辑比较符的话就报异常。
        if (returnType != FunReturnType.Boolean) {
            throw new ParseException(ResManager.loadResFormat("解析出错,IF表达式的条件表达式不是逻辑比较符：“%1”。","RuleManagePlugin2_43","epm-eb-formplugin",new Object[0]));
        }

        //存在条件判断
        env.setIfCondition(true);
        getCondition().doCheck(env);
        env.setIfCondition(false);

        // Each present branch must return a number or null before its own check runs.
        if (getLeft() != null) {
            ParseUtils.checkReturnIsNumberORNull(getLeft(),env);
            getLeft().doCheck(env);
        }
        if (getRight() != null) {
            ParseUtils.checkReturnIsNumberORNull(getRight(),env);
            getRight().doCheck(env);
        }
        //hasIfCondition && hasNotParam
        if (BooleanUtils.isFalse(env.isIfHasNotParam()) && (getLeft() == null || getRight() == null)) {
            env.setIfHasNotParam(true);
        }
    }

    /**
     * A Word-typed then-branch defers to the else-branch, so (Word, Numeric) gives Numeric. No
     * branches give Numeric, and a single branch gives its own type.
     */
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        if (left == null && right == null) {
            return FunReturnType.Numeric;
        } else if (left != null && right != null) {
            FunReturnType returnType = left.getReturnType(env);
            if (FunReturnType.Word == returnType) {
                return right.getReturnType(env);
            } else {
                return returnType;
            }
        }
        IExpress express = left == null ? right : left;
        return express.getReturnType(env);
    }

    /**
     * Expects left to be set, and right as well when left reports Word.
     */
    @Override
    public FunReturnType getReturnType() {
        FunReturnType returnType = left.getReturnType();
        if (FunReturnType.Word == returnType) {
            return right.getReturnType();
        } else {
            return returnType;
        }
    }

    /**
     * True if checkRightHasNumber is true for either present branch; an absent branch counts as
     * false.
     */
    @Override
    public boolean checkRightHasNumber() {
        boolean leftHave = getLeft() != null ? getLeft().checkRightHasNumber() : false;
        boolean rightHave = getRight() != null ? getRight().checkRightHasNumber() : false;
        return  leftHave||rightHave;
    }
}
