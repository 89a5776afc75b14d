/*
 * Represents the Month function applied to one inner expression, which must yield a Date at check
 * time. toMdx and toShrekString both wrap the inner text as Month(...). toPanel places the inner
 * expression's editor panels between an opening panel that carries a mock result and a closing
 * parenthesis. Range analysis and rule-enlarge checks pass straight through to the inner
 * expression, and the function always reports a Numeric result.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.lang3.StringUtils;

public class MonthFun extends AbstractFun{

    /**
     * The single argument; every method below dereferences it, so it must be set through
     * setExpress before the function is rendered, checked or analysed.
     */
    private IExpress express;

    @Override
    public List<IExpress> getChildren() {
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
        StringBuilder stringBuilder = new StringBuilder("Month(");
        stringBuilder.append(express.toMdx(env));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {

        // A null or empty mock result is shown as the literal NULL, so the opening panel never
        // carries an empty value.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        if(StringUtils.isEmpty(funcValue)){
            funcValue = "NULL";
        }
        String funKey = getFunKey();
        // Registers the mock value under this function's key together with its opening token.
        handleFuncValueMap(env, funKey, funcValue, "@Month(");

        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        String finalFuncValue = funcValue;
        LambdaUtils.run(()->{
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@Month(", finalFuncValue);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(),0);
            exprPanelList.add(exprPanel);
        });

        // The inner panels sit between the opening and closing panels, so the editor shows
        // @Month(, then the inner panels, then ).
        List<ExprPanel> panels = express.toPanel(env);
        exprPanelList.addAll(panels);

        LambdaUtils.run(()->{
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(),0);
            exprPanelList.add(exprPanel);
        });

        return  exprPanelList;
    }

    @Override
    public String toShrekString(Environment env) {
        StringBuilder stringBuilder = new StringBuilder("Month(");
        stringBuilder.append(express.toShrekString(env));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {

		// The left range is first adjusted by the inherited getNewLeftRange, and the inner
		// expression's range result is returned unchanged.
		Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
		return  express.analyzeRange(newLeftRange,evaluator);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return express.checkRuleEnlarge(evaluator);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The year-or-month flag is set on the environment before the inner expression is checked,
        // so that check runs with the flag set.
        env.setYearOrMonth(Boolean.TRUE);
        express.doCheck(env);
        FunReturnType returnType = express.getReturnType(env);
        // Only a Date-typed inner result is accepted. Anything else raises a ParseException asking
        // for a member of the measure dimension whose type is date.
        if (FunReturnType.Date != returnType){
            throw new ParseException(ResManager.loadKDString("@Month函数不和@Date函数嵌套使用时，需要指定成员范围下维度“度量”为“日期”类型的成员，请检查。","RuleManagePlugin2_123","epm-eb-formplugin",new Object[0] ));
        }
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {

        return FunReturnType.Numeric;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

    @Override
    public boolean checkRightHasCalcFuncValue(){
        return true;
    }
}
