/*
 * Represents the AVGRangeS rule function, an average of a measure over a member set that keeps
 * empty cells. Its MDX differs from AVGRangeFun only by the INCLUDEEMPTY flag passed to Avg. It
 * also records the AVGINCLUDEEMPTY aggregation type for the measure during checking. It expects
 * args[0] to be an MdxMemberExpr and args[1] a SetFun. Range analysis and the rule enlarge check
 * combine the results of both arguments, and panel generation emits the function name, separators
 * and closing bracket around the argument panels.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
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

public class AVGRangeSFun extends AbstractFun {
    private List<IExpress> args;

    @Override
    public List<IExpress> getChildren() {
        return this.args;
    }

    @Override
    public String toMdx(Environment env) {
        // The measure's MDX may be empty. In that case Avg runs over the distinct set alone, still
        // with INCLUDEEMPTY.
        String memberMdx = ((MdxMemberExpr)this.args.get(0)).toMdx(env, true);
        SetFun setFun = (SetFun)this.args.get(1);
        String setMdx = setFun.toMdx(env);
        // Bracing a single member turns it into a set for Distinct. For example, set "S" with
        // measure "M" gives Avg({Distinct({S})*M},INCLUDEEMPTY).
        if (setFun instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }

        setMdx = "Distinct(" + setMdx + ")";
        return memberMdx.isEmpty() ? "Avg({" + setMdx + "},INCLUDEEMPTY)" : "Avg({" + setMdx + '*' + memberMdx + "},INCLUDEEMPTY)";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // Panel keys are the function key plus seq, so the opening, separator and closing panels
        // of one call get distinct keys such as key0, key1 and key2 for two arguments.
        int seq = 0;
        ExprPanel panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@AVGRangeS(", null);
        panel.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel);

        // A comma panel goes before every argument except the first, so n arguments produce n-1
        // separators.
        for(int i = 0; i < this.args.size(); ++i) {
            if (i != 0) {
                ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
                panel1.addShowStringAndValue(",", null);
                panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
                panels.add(panel1);
            }

            panels.addAll(this.args.get(i).toPanel(env));
        }

        panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panel.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel);

        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        Map<String, Set<String>> setMap = null;

        // An exception from the set's range analysis leaves setMap null. The measure is then
        // analyzed with the set dimension removed rather than narrowed.
        try {
            setMap = this.args.get(1).analyzeRange(newLeftRange, evaluator);
        } catch (Exception e) {
        }

        String dimNumber = ((SetFun)this.args.get(1)).getDimNumber();
        Map<String, Set<String>> leftRange2 = newLeftRange.entrySet().stream().filter((k) -> {
            return !k.getKey().equals(dimNumber);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> {
            return n2;
        }));
        // Narrows the set dimension to the members the set resolved to, so the measure is analyzed
        // only over those members.
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }

        // An empty map from the measure is returned as is. Otherwise the set dimension is reset to
        // the caller's range, which is null when the caller had none.
        Map<String, Set<String>> rangeMap = this.args.get(0).analyzeRange(leftRange2, evaluator);
        if (rangeMap.isEmpty()) {
            return rangeMap;
        } else {
            rangeMap.put(dimNumber, leftRange.get(dimNumber));
            return rangeMap;
        }
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Both arguments are evaluated, and their results are merged by the inherited
        // getRuleEnlarge.
        Set<String> args0 = this.args.get(0).checkRuleEnlarge(evaluator);
        Set<String> args1 = this.args.get(1).checkRuleEnlarge(evaluator);
        return getRuleEnlarge(args0, args1);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The parent tool marker is cleared only at the end of a check that completes.
        env.setParentToolEnum(ToolEnum.AVGRangeS);
        this.args.get(0).doCheck(env);
        SetFun setFun = (SetFun)this.args.get(1);
        setFun.doCheck(env);
        ParseUtils.checkReturnIsNumber(this.args.get(0), env);
        env.addFunKeyRefMemKey(setFun.getFunKey(), ((MdxMemberExpr)this.args.get(0)).getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), this.getFunKey());
        // Uses AVGINCLUDEEMPTY, which matches the INCLUDEEMPTY flag written by toMdx.
        env.addMemberAggType(((MdxMemberExpr)this.args.get(0)).getName(), AggType.AVGINCLUDEEMPTY.getIndex());
        env.checkFunAndMemberRefDim(setFun.getFunKey(), ((MdxMemberExpr)this.args.get(0)).getName());
        env.setParentToolEnum(null);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    public List<IExpress> getArgs() {
        return this.args;
    }

    public void setArgs(List<IExpress> args) {
        this.args = args;
    }
}
