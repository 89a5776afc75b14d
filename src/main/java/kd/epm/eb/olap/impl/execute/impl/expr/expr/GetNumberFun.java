/*
 * Represents a GetNumber function over one member of a dimension, returning a string value.
 * Attaching the member hands it this function's dimension number. After that, MDX text, editor
 * panels, range analysis and the child list all pass through the member. Validation first checks
 * where the function may appear and records which dimension the function key refers to. It then
 * checks the member with this function set as parent and clears that context again.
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

public class GetNumberFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;

    /**
     * Order matters: the dimension number must already be on this function, because it is copied
     * into the member here and not updated later.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(this.getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    @Override
    public String toMdx(Environment env) {
        return  "GetNumber("  +  memberExpr.toMdx(env) + ")";
    }

    /**
     * The mock-calculated value is registered in the panel environment's value map under the
     * function key and is also shown on the opening panel. The member's panels sit between the
     * dimension-name panel and the closing parenthesis.
     */
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        String funcValue = ObjUtils.getString(this.getFuncMockCalcValue(env));
        String funKey = this.getFunKey();
        this.handleFuncValueMap(env, funKey, funcValue, "@GetNumber(");
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel.addShowStringAndValue("@GetNumber(",funcValue);
        panel.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel);

        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        // Looks up the dimension by number in the model cache so its name can be shown before the
        // member.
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
        String funcName = RuleFunctionEnum.GetNumber.getName();
        // When the function is neither inside an IF condition nor under an accepted
        // member-function parent tool, checking stops with a member exception.
        if (!env.isIfCondition() && !ToolEnum.memberFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwMemberException(funcName);
        }
        String currentFunDimNumber = this.getDimNumber();
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);
        env.setParentExpress(this);
        env.setParentToolEnum(ToolEnum.GetNumber);
        memberExpr.doCheck(env);
        env.setParentToolEnum(null);
        env.setParentExpress(null);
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
