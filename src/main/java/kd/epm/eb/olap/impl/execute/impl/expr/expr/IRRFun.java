/*
 * Models an IRR function that takes a measure member, a set of periods and an optional rate
 * estimate, and returns a number. The set argument is cast to SetFun to get its dimension in range
 * analysis, rule-enlarge checks and validation. Validation ties the set's function key to the
 * measure name, registers IRR aggregation for the measure and requires both to refer to the same
 * dimension. Range analysis replaces the set dimension with the set's own range while resolving
 * the measure, then puts the caller's original range for that dimension back.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * IRR(msr,year,IRRex)
 */
public class IRRFun extends AbstractFun {
    /**
     * Measure member; it is rendered first and must return a number.
     */
    private MdxMemberExpr arg0;
    /**
     * arg1 is the member set and is cast to SetFun in several methods; arg2 is the optional
     * estimate and may be null.
     */
    private IExpress arg1, arg2;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0, arg1, arg2);
    }

    public void setArg0(MdxMemberExpr arg0) {
        this.arg0 = arg0;
    }

    public void setArg1(IExpress arg1) {
        this.arg1 = arg1;
    }

    public void setArg2(IExpress arg2) {
        this.arg2 = arg2;
    }

    public MdxMemberExpr getArg0() {
        return arg0;
    }

    public IExpress getArg1() {
        return arg1;
    }

    public IExpress getArg2() {
        return arg2;
    }

    /**
     * With member mdx [M], a single-member set [Y].[2020] and no estimate, this yields
     * IRR({Distinct({[Y].[2020]})*[M]},0.1). A single member is wrapped in braces before Distinct,
     * and when the member mdx is empty the crossjoin with it is left out.
     */
    @Override
    public String toMdx(Environment env) {
        //拼接msr
        String memberMdx = arg0.toMdx(env,true);
        String setMdx = arg1.toMdx(env);
        if (arg1 instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx + ")";
        //不能有空的
        String numberMdx = "0.1";
        if (arg2 != null) {
            numberMdx = arg2.toMdx(env);
        }
        if (memberMdx.isEmpty()) {
            return "IRR({" + setMdx + "}," + numberMdx + ")";
        }
        return "IRR({" + setMdx + '*' + memberMdx + "}," + numberMdx + ")";
    }



    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@IRR(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(arg0.toPanel(env));
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        panels.addAll(arg1.toPanel(env));
        //中间有逗号的情况需要拼接","
        if (arg2 != null) {
            ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel3.addShowStringAndValue(",", null);
            panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
            panels.add(panel3);
            panels.addAll(arg2.toPanel(env));

            ExprPanel panel4 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel4.addShowStringAndValue(")", null);
            panel4.addBackStageKeyAndSeq(getFunKey(), seq);
            panels.add(panel4);
        } else {
            ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel3.addShowStringAndValue(")", null);
            panel3.addBackStageKeyAndSeq(getFunKey(), seq);
            panels.add(panel3);
        }
        return panels ;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = this.getNewLeftRange(leftRange);
        Map<String, Set<String>> setMap = null;
        try {
            // If this call fails, setMap stays null and the set dimension is left out of the range
            // passed to the measure.
            setMap = arg1.analyzeRange(newLeftRange, evaluator );
        }
        // setFun  analyzeRange  error  ,The range value of the corresponding dimension cannot be obtained
        catch (Exception e){
        }

        String dimNumber = ((SetFun) arg1).getDimNumber();
        Map<String, Set<String>> leftRange2 = newLeftRange.entrySet().stream().filter(k -> !k.getKey().equals(dimNumber)).
                collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2)->n2));
        if(setMap != null && setMap.containsKey(dimNumber)){
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }

        Map<String, Set<String>> rangeMap = arg0.analyzeRange( leftRange2,evaluator);
        if(rangeMap.isEmpty()){
            return rangeMap;
        }
        // An empty result is returned as it is. Otherwise the set dimension gets the caller's
        // original range rather than the set's: a caller range of {2020} stays {2020} even if the
        // set covered 2018 to 2020.
        rangeMap.put(dimNumber, leftRange.get(dimNumber));
        return rangeMap;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // A null result from the measure yields an empty set. Otherwise the set dimension is added
        // when the rule's left side has no members or more than one member for it; a left side
        // fixed on one member of that dimension adds nothing.
        Set<String> args0 = arg0.checkRuleEnlarge(evaluator);
        if(args0 == null){
            return Sets.newLinkedHashSet();
        }
        String dimNumber = ((SetFun) arg1).getDimNumber();
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftMember = leftMembers.get(dimNumber);
        if(CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1){
            args0.add(dimNumber);
        }
        return args0;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        env.setParentToolEnum(ToolEnum.IRR);
        arg0.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg0, env);

        //SetFun
        SetFun setFun = (SetFun) arg1;
        setFun.doCheck(env);
        env.addFunKeyRefMemKey(setFun.getFunKey(),arg0.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), this.getFunKey());
        env.addMemberAggType(arg0.getName(),AggType.IRR.getIndex());

        if (arg2 != null) {
            arg2.doCheck(env);
            ParseUtils.checkReturnIsNumber(arg2, env);
        }

        //主函数[IRR].参数[成员]和子函数[Set函数]的维度必须一致。
        env.checkFunAndMemberRefDim(setFun.getFunKey(),arg0.getName());
        env.setParentToolEnum(null);
    }
}
