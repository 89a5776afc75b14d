/*
 * Models the minimum of one member's value over a set of members. arg0 is the member expression
 * and arg1 the set function, and the casts in toMdx, analyzeRange and doCheck require exactly
 * those types. toMdx crosses the distinct set with the member inside Min, and toPanel shows the
 * call as @MinRange(member,set). analyzeRange evaluates the member over the set's range on the
 * set's dimension, and doCheck registers the member for MIN aggregation and links it to the set
 * function.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class MinRangeFun extends AbstractFun {
    private IExpress arg0;
    private IExpress arg1;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0, arg1);
    }

    @Override
    public String toMdx(Environment env) {
        // 取出值
        String memberMdx = ((MdxMemberExpr) arg0).toMdx(env, true);
        // 范围取数
        String setMdx = arg1.toMdx(env);
        // A single member is wrapped in braces before Distinct, so m becomes Distinct({m}).
        if (arg1 instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx + ")";
        // With an empty member part, only the set is minimised. Otherwise the set and the member
        // are crossed with *, giving Min({Distinct(s)*m}).
        if (memberMdx.isEmpty()) {
            return "Min({" + setMdx + "})";
        }
        return "Min({" + setMdx + '*' + memberMdx + "})";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();

        // Counter trace: the opening panel gets key 0 and a fixed back-stage sequence 0. The comma
        // panel gets key 1 and sequence 1, and the closing panel gets key 2 and sequence 3,
        // because both of its calls advance the counter.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@MinRange(", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), 0);
            exprPanelList.add(exprPanel);
        });
        exprPanelList.addAll(arg0.toPanel(env));
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq.getAndIncrement());
        exprPanelList.add(panel2);
        exprPanelList.addAll(arg1.toPanel(env));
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

        // MDX is the only text form this function produces; asking for the Shrek string always
        // throws.
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        Map<String, Set<String>> setMap = null;
        try {
            // If evaluating the set's range throws, setMap stays null and the set's dimension is
            // left out of the member's range.
            setMap = arg1.analyzeRange(newLeftRange, evaluator);
        } catch (Exception e) {
        }
        String dimNumber = ((SetFun)this.arg1).getDimNumber();
        // Copies the narrowed left range without the set's dimension. The merge function would
        // matter only for duplicate keys, which a map's entries cannot have.
        Map<String, Set<String>> leftRange2 = newLeftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        if (setMap != null && setMap.containsKey(dimNumber))
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        Map<String, Set<String>> rangeMap = arg0.analyzeRange(leftRange2, evaluator);
        if (rangeMap.isEmpty())
            return rangeMap;
        // A non-empty result gets the set's dimension back from the caller's original leftRange,
        // not from the narrowed copy.
        rangeMap.put(dimNumber, leftRange.get(dimNumber));
        return rangeMap;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> args0 = arg0.checkRuleEnlarge(evaluator);
        Set<String> args1 = arg1.checkRuleEnlarge(evaluator);
        return getRuleEnlarge(args0, args1);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Marks the nested checks below as running under MinRange; the mark is cleared to null at
        // the end.
        env.setParentToolEnum(ToolEnum.MinRange);
        SetFun setFun = (SetFun) arg1;
        MdxMemberExpr mdxMemberExpr = (MdxMemberExpr) arg0;
        ParseUtils.checkReturnIsNumber(arg0, env);
        mdxMemberExpr.doCheck(env);
        // The range dataset is derived from the member's name before the set is checked, because
        // MemberFun.doCheck compares dimension-group dimensions against env.getRangeDataSetId().
        env.setRangeDataSetId(getRangeDatasetId(env, (mdxMemberExpr).getName()));
        setFun.doCheck(env);
        // After both checks, the set's key is linked to the member name and to this function's
        // key. The member is then registered with MIN aggregation, and checkFunAndMemberRefDim
        // compares the dimensions the set function and the member reference.
        env.addFunKeyRefMemKey(setFun.getFunKey(), mdxMemberExpr.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());

        env.addMemberAggType(mdxMemberExpr.getName(), AggType.MIN.getIndex());
        env.checkFunAndMemberRefDim(setFun.getFunKey(), mdxMemberExpr.getName());
        env.setParentToolEnum(null);
    }

    public IExpress getArg0() {
        return arg0;
    }

    public void setArg0(IExpress arg0) {
        this.arg0 = arg0;
    }

    public IExpress getArg1() {
        return arg1;
    }

    public void setArg1(IExpress arg1) {
        this.arg1 = arg1;
    }

}
