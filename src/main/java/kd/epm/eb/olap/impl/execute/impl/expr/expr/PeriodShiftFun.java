/*
 * Implements a two-argument period shift expression: the first argument is the member being
 * shifted and the second is the shift amount. toMdx renders the amount first and stores it on the
 * shared Environment as the period shift. It then renders the first argument while that setting is
 * in place and clears it afterwards, so the returned MDX is the first argument's text as shaped by
 * the environment. doCheck requires both arguments to be numeric and records the member as
 * period-shifted. analyzeRange and checkRuleEnlarge merge the results of both arguments, and Shrek
 * output is unsupported.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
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

public class PeriodShiftFun extends AbstractFun {
    /**
     * Argument list in order. toMdx, analyzeRange, checkRuleEnlarge and doCheck read index 0 and
     * index 1 directly, so it must hold at least two entries; toPanel walks however many there
     * are.
     */
    private List<IExpress> args;

    @Override
    public List<IExpress> getChildren() {
        return this.args;
    }

    @Override
    public String toMdx(Environment env) {
        String periodShiftNumString ;
        IExpress iExpress = args.get(1);
        // A function-valued amount has its MDX wrapped in ToNumber(...) and is rendered with the
        // flag off. Any other amount is rendered with the flag on, so the child's own toMdx
        // decides how to apply the conversion.
        if (iExpress instanceof AbstractFun){
            env.setToNumber(false);
            periodShiftNumString = "ToNumber(" + args.get(1).toMdx(env) + ")";
        }else {
            env.setToNumber(true);
            periodShiftNumString = args.get(1).toMdx(env);
        }
        // The flag is reset before the member renders, so the first argument does not pick up the
        // conversion setting meant for the amount.
        env.setToNumber(false);
        env.setPeriodShift(periodShiftNumString);
        String leftMdx = args.get(0).toMdx(env) ;
        // The shift text is only visible on env while args.get(0) renders; clearing it stops it
        // from reaching expressions rendered later with the same Environment.
        env.setPeriodShift(null);
        return leftMdx;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // The counter lives in an AtomicInteger so the lambdas can advance it. The opening and
        // closing panels each use two numbers. With two arguments: opening key funKey0 with seq 1,
        // the comma key createKey()+2, and closing key funKey3 with seq 4.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(this.getFunKey() + seq.getAndIncrement() , ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@PeriodShift(", null);
            exprPanel.addBackStageKeyAndSeq(this.getFunKey(), seq.getAndIncrement());
            exprPanelList.add(exprPanel);
        });
        for (int i = 0; i < args.size(); i++) {
            IExpress arg = this.args.get(i);
            exprPanelList.addAll(arg.toPanel(env));
            // A comma goes between arguments only, never after the last one.
            if (i < this.args.size() - 1) {
                ExprPanel splitPanel = new ExprPanel(env.createKey() + seq.getAndIncrement() , ExprPanelType.String, false);
                splitPanel.addShowStringAndValue(",", null);
                exprPanelList.add(splitPanel);
            }
        }
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(this.getFunKey() + seq.getAndIncrement() , ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(this.getFunKey(), seq.getAndIncrement());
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
        // Both arguments are analysed against the same narrowed range, and their maps are unioned
        // across evaluator.getDimensionNum() dimensions.
        Map<String, Set<String>> newLeftRange = this.getNewLeftRange(leftRange);
        Map<String, Set<String>> arg0 = args.get(0).analyzeRange(newLeftRange, evaluator);
        Map<String, Set<String>> arg1 = args.get(1).analyzeRange(newLeftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), arg0 , arg1);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> args0 = args.get(0).checkRuleEnlarge(evaluator);
        Set<String> args1 = args.get(1).checkRuleEnlarge(evaluator);
        return getRuleEnlarge(args0, args1);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Children are checked with PeriodShift as the parent tool. It is reset to null at the
        // end, not restored to any earlier value.
        env.setParentToolEnum(ToolEnum.PeriodShift);
        // The first argument must be an MdxMemberExpr; any other node type fails this cast with a
        // ClassCastException.
        MdxMemberExpr mdxMemberExpr = (MdxMemberExpr) args.get(0);
        ParseUtils.checkReturnIsNumber(mdxMemberExpr, env);
        ParseUtils.checkReturnIsNumber(args.get(1), env);
        mdxMemberExpr.doCheck(env);
        args.get(1).doCheck(env);
        // The member is registered as period-shifted only after both arguments pass their checks.
        env.addHasPeriodShiftMember(mdxMemberExpr.getName());
        env.addMemberAggType(mdxMemberExpr.getName(), AggType.PERIODSHIFT.getIndex());
        env.setParentToolEnum(null);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    public void setArgs(List<IExpress> args) {
        this.args = args;
    }
}
