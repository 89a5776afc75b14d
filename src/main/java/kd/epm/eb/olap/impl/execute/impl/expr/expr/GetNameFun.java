/*
 * Wraps a single-member expression in a string-valued GetName function within a rule-expression
 * tree. Its dimension number is pushed into the member when the member is attached. The member
 * then drives MDX text, editor panels, range analysis and validation. During doCheck the function
 * marks itself as parent in the shared CheckEnvironment only while the member is being checked.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class GetNameFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;

    /**
     * Copies this function's dimension number onto the member, so setDimNumber must run on this
     * object first; a later change to it is not passed on to the member.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(this.getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    /**
     * A member that renders as [Entity].[A] gives GetName([Entity].[A]).
     */
    @Override
    public String toMdx(Environment env) {
        return  "GetName("  +  memberExpr.toMdx(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        String funcValue = ObjUtils.getString(this.getFuncMockCalcValue(env));
        String funKey = this.getFunKey();
        this.handleFuncValueMap(env, funKey, funcValue, "@GetName(");
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@GetName(",funcValue);
        panel.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel);

        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue(dimension.getName() + ",",null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")",null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        String funcName = RuleFunctionEnum.GetName.getName();
        // Allowed only inside an IF condition or under a parent tool that
        // ToolEnum.memberFunctionBoolean accepts; otherwise a member exception naming the function
        // is thrown.
        if (!env.isIfCondition() && !ToolEnum.memberFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwMemberException(funcName);
        }
        String currentFunDimNumber = this.getDimNumber();
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);
        // Parent context is set just for the member's check and cleared afterwards, so siblings
        // checked later see no parent.
        env.setParentExpress(this);
        env.setParentToolEnum(ToolEnum.GetName);
        memberExpr.doCheck(env);
        env.setParentToolEnum(null);
        env.setParentExpress(null);
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = this.getNewLeftRange(leftRange);
        return memberExpr.analyzeRange(newLeftRange, evaluator);
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(this.memberExpr);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }
}
