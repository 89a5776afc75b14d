/*
 * Models @MaxRange(member, set): the MAX aggregate of a member expression taken over a set
 * function's members. arg0 must be an MdxMemberExpr and arg1 a SetFun, because toMdx, analyzeRange
 * and doCheck cast them. Range analysis narrows the set function's dimension using the set's own
 * range before analyzing the member. The check records the references between the set's key, the
 * member name and this function, and marks the member with the MAX aggregation type.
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

public class MaxRangeFun extends AbstractFun {
    private IExpress arg0;
    private IExpress arg1;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0, arg1);
    }

    @Override
    public String toMdx(Environment env) {
        // The member MDX is produced through MdxMemberExpr's two-argument toMdx, so arg0 must be
        // that type.
        String memberMdx = ((MdxMemberExpr) arg0).toMdx(env, true);
        String setMdx = arg1.toMdx(env);
        // A single member is wrapped in braces so that Distinct receives a set; for a member m,
        // the result is Max({Distinct({m})*member}).
        if (arg1 instanceof SingleMemberExpr) {
            setMdx = '{' + setMdx + '}';
        }
        setMdx = "Distinct(" + setMdx + ")";
        // When the member part yields no MDX, the maximum is taken over the set alone.
        if (memberMdx.isEmpty()) {
            return "Max({" + setMdx + "})";
        }
        return "Max({" + setMdx + '*' + memberMdx + "})";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // The opener uses key suffix 0 but a hard-coded backstage sequence of 0. The comma uses
        // key suffix 1 and seq 1, and the closer uses key suffix 2 and seq 3.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@MaxRange(", null);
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
        throw new KDBizException("unsupported toShrek");
    }


    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        //leftRange去除当前维度
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        //先从集合函数中获取范围，失败时为null
        Map<String, Set<String>> setMap = null;
        // Any failure in the set's range analysis is swallowed and leaves setMap null, so the set
        // dimension is then absent from leftRange2.
        try {
            setMap = arg1.analyzeRange(newLeftRange, evaluator);
        } catch (Exception ignore) {
        }
        // The set function's dimension is the one whose range is replaced before analyzing the
        // member.
        String dimNumber = ((SetFun) arg1).getDimNumber();
        // newLeftRange去除该维度后获取范围
        Map<String, Set<String>> leftRange2 = newLeftRange.entrySet()
                .stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        Map<String, Set<String>> rangeMap = arg0.analyzeRange(leftRange2, evaluator);
        // An empty member range is returned as-is, without the set dimension being added back.
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        //补上该维度的范围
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
        //1、外层函数校验
        env.setParentToolEnum(ToolEnum.MaxRange);
        //2、参数类型校验
        SetFun setFun = (SetFun) arg1;
        MdxMemberExpr mdxMemberExpr = (MdxMemberExpr) arg0;
        ParseUtils.checkReturnIsNumber(arg0, env);
        mdxMemberExpr.doCheck(env);
        // The range dataset, derived from the member name, is set before the set function is
        // checked so that the set's check can see it.
        env.setRangeDataSetId(getRangeDatasetId(env, mdxMemberExpr.getName()));
        setFun.doCheck(env);
        //3、记录引用关系
        env.addFunKeyRefMemKey(setFun.getFunKey(), mdxMemberExpr.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), this.getFunKey());
        // Marks the member as aggregated with MAX, using that type's index.
        env.addMemberAggType(mdxMemberExpr.getName(), AggType.MAX.getIndex());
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
