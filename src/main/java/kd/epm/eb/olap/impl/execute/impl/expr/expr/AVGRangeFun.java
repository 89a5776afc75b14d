/*
 * Represents an average of a numeric measure over a member set. args[0] must be an MdxMemberExpr
 * for the measure and args[1] a SetFun for the set; the casts fail otherwise. toMdx wraps the set
 * in Distinct and multiplies it by the measure inside Avg. toPanel emits the function as editor
 * panels. analyzeRange narrows the set dimension to what the set resolves to before it analyzes
 * the measure. doCheck records the measure, the set and the AVG aggregation type in the
 * CheckEnvironment.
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

public class AVGRangeFun extends AbstractFun {
    private List<IExpress> args;

    @Override
    public List<IExpress> getChildren() {
        return this.args;
    }

    @Override
    public String toMdx(Environment env) {
        // The second argument true is passed to the member's own toMdx overload. An empty result
        // means no measure part, and the product with the set is then left out.
        String memberMdx = ((MdxMemberExpr)this.args.get(0)).toMdx(env, true);
        SetFun setFun = (SetFun)this.args.get(1);
        String setMdx = setFun.toMdx(env);
        // A single member is braced so that Distinct always receives a set. For example, set "S"
        // with measure "M" gives Avg({Distinct({S})*M}).
        if (setFun instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }

        setMdx = "Distinct(" + setMdx + ")";
        return memberMdx.isEmpty() ? "Avg({" + setMdx + "})" : "Avg({" + setMdx + '*' + memberMdx + "})";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // seq numbers this function's own text panels in order. With two arguments, "@AVGRange("
        // is 0, "," is 1 and ")" is 2, and the argument panels sit between them.
        int seq = 0;
        ExprPanel panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@AVGRange(", null);
        panel.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel);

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

        // Any failure while the set is resolved is swallowed. setMap stays null, and the set
        // dimension is then simply dropped from the range given to the measure.
        try {
            setMap = this.args.get(1).analyzeRange(newLeftRange, evaluator);
        } catch (Exception e) {
        }

        String dimNumber = ((SetFun)this.args.get(1)).getDimNumber();
        // Copies every entry except the set dimension. The merge function never fires, because the
        // source keys are already unique.
        Map<String, Set<String>> leftRange2 = newLeftRange.entrySet().stream().filter((k) -> {
            return !k.getKey().equals(dimNumber);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> {
            return n2;
        }));
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }

        Map<String, Set<String>> rangeMap = this.args.get(0).analyzeRange(leftRange2, evaluator);
        // A non-empty result gets the set dimension back with the caller's original range. That
        // value is null if leftRange had no entry for it.
        if (rangeMap.isEmpty()) {
            return rangeMap;
        } else {
            rangeMap.put(dimNumber, leftRange.get(dimNumber));
            return rangeMap;
        }
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> args0 = this.args.get(0).checkRuleEnlarge(evaluator);
        Set<String> args1 = this.args.get(1).checkRuleEnlarge(evaluator);
        return getRuleEnlarge(args0, args1);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The parent tool marker is set only while the children are checked and is cleared at the
        // end. Both children are checked before the numeric test, so their own errors come first.
        env.setParentToolEnum(ToolEnum.AVGRange);
        this.args.get(0).doCheck(env);
        SetFun setFun = (SetFun)this.args.get(1);
        setFun.doCheck(env);
        ParseUtils.checkReturnIsNumber(this.args.get(0), env);
        env.addFunKeyRefMemKey(setFun.getFunKey(), ((MdxMemberExpr)this.args.get(0)).getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), this.getFunKey());
        // Marks the measure to be aggregated with AVG. AVGRangeSFun records AVGINCLUDEEMPTY for
        // the same measure instead.
        env.addMemberAggType(((MdxMemberExpr)this.args.get(0)).getName(), AggType.AVG.getIndex());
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
