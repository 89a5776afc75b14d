/*
 * Wraps a single child expression in an absolute value. The function appears as Abs in MDX, as abs
 * in the Shrek string and as @ABS( ... ) in the editor panels. Range analysis, the rule enlarge
 * check, the return type and checkRightHasNumber all pass straight through to the child. doCheck
 * checks the child and then requires its environment-aware return type to be Numeric.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.GlobalIdUtil;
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

public class AbsFun extends AbstractFun{

    private IExpress express;

    @Override
    public List<IExpress> getChildren() {
        // Builds a new one-element list on every call, so changes to the returned list do not
        // replace the child.
        return Lists.newArrayList(express);
    }

    public IExpress getExpress() {
        return express;
    }
    public void setExpress(IExpress express) {
        this.express = express;
    }
    
    @Override
    public String toMdx(Environment env) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Abs(");
        stringBuilder.append(express.toMdx(env));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
    
    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        LambdaUtils.run(()->{
            // Each bracket panel gets a freshly generated id with sequence 0, unlike AVGRangeFun,
            // which numbers its panels from the function key.
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String,false);
            exprPanel.addShowStringAndValue("@ABS(", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        exprPanelList.addAll(express.toPanel(env));
        LambdaUtils.run(()->{
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String,false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }
    

    @Override
    public String toShrekString(Environment env) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("abs(");
        stringBuilder.append(express.toShrekString(env));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The range is first transformed by the inherited getNewLeftRange and then handed to the
        // child unchanged.
        return this.express.analyzeRange(getNewLeftRange(leftRange),evaluator);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return this.express.checkRuleEnlarge(evaluator);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        this.express.doCheck(env);
        // The child is checked first, so its own errors are reported before the numeric type test.
        ParseUtils.checkReturnIsNumber(this.express, env);
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // Reports the child's type rather than always Numeric. After doCheck passes, this is
        // Numeric.
        return this.express.getReturnType(env);
    }

    @Override
    public FunReturnType getReturnType() {
        return this.express.getReturnType();
    }

    @Override
    public boolean checkRightHasNumber() {
        return this.express.checkRightHasNumber();
    }

}
