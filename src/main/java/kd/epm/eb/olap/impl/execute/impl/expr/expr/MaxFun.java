/*
 * Generates MDX by joining each argument's MDX with commas inside Max(...). Panels interleave the
 * arguments' own panels with comma separators between "@Max(" and ")". Range analysis folds the
 * arguments' ranges together with RangeMapUtils.union. The check confirms that every argument
 * returns a number before checking any of them recursively, and Shrek conversion is rejected.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.LambdaUtils;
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

/**
 * Numeric maximum of its arguments. MDX, panel output, range and check handle any number of
 * arguments, but enlarge and number detection read only the first two.
 */
public class MaxFun extends AbstractFun {

    /**
     * Argument expressions in call order. analyzeRange, checkRuleEnlarge and checkRightHasNumber
     * index elements 0 and 1, so at least two are required.
     */
    private List<IExpress> args;

    @Override
    public List<IExpress> getChildren() {
        // Returns a new list, so changes to it do not alter args.
        return Lists.newArrayList(args);
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder("Max(");
        for (IExpress arg : args) {
            String s = arg.toMdx(env);
            sb.append(s).append(",");
        }
        // Removes the trailing comma: for arguments a and b, "Max(a,b," becomes "Max(a,b" before
        // the closing parenthesis.
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // Each opener and closer consumes two counter values, one for the key and one for the
        // backstage sequence, and each separator consumes one. With two arguments, the opener gets
        // key 0 and seq 1, the separator gets suffix 2, and the closer gets key 3 and seq 4.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@Max(", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
            exprPanelList.add(exprPanel);
        });
        for (int i = 0; i < args.size(); i++) {
            IExpress arg = args.get(i);
            exprPanelList.addAll(arg.toPanel(env));
            if (i < args.size() - 1) {
                // Separators are keyed from env.createKey() rather than this function's key, and
                // they get no backstage key or sequence.
                ExprPanel splitPanel = new ExprPanel(env.createKey() + seq.getAndIncrement(),
                        ExprPanelType.String, false);
                splitPanel.addShowStringAndValue(",", null);
                exprPanelList.add(splitPanel);
            }
        }
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
            exprPanelList.add(exprPanel);
    });
        return exprPanelList;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }
     @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        //向左范围转移函数的范围去除自身维度
         Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
         Map<String, Set<String>> arg0 = args.get(0).analyzeRange(newLeftRange, evaluator);
         Map<String, Set<String>> arg1 = args.get(1).analyzeRange(newLeftRange, evaluator);
        // Result range is the union of all arguments' ranges, computed over the evaluator's
        // dimension count.
        Map<String, Set<String>> result = RangeMapUtils.union(evaluator.getDimensionNum(), arg0
                , arg1);
        // Arguments after the first two are folded into the running union one at a time.
        for (int i = 2; i < args.size(); i++) {
            result = RangeMapUtils.union(evaluator.getDimensionNum(), result, args.get(i).analyzeRange(newLeftRange, evaluator));
        }
        return result;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Only the first two arguments contribute to the enlarge result, as the class comment
        // notes.
        Set<String> leftDim = args.get(0).checkRuleEnlarge(evaluator);
        Set<String> rightDim = args.get(1).checkRuleEnlarge(evaluator);
        return getRuleEnlarge(leftDim, rightDim);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // All number checks run before any recursive doCheck, so a non-numeric later argument
        // fails before earlier arguments are checked in depth.
        for (IExpress arg : args) {
            ParseUtils.checkReturnIsNumber(arg, env);
        }
        for (IExpress arg : args) {
            arg.doCheck(env);
        }
    }

    public List<IExpress> getArgs() {
        return args;
    }

    public void setArgs(List<IExpress> args) {
        this.args = args;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Both calls run before the OR, so the second argument is always evaluated.
        boolean leftHave = args.get(0).checkRightHasNumber();
        boolean rightHave = args.get(1).checkRightHasNumber();
        return leftHave || rightHave;
    }
}
