/*
 * Wraps one argument in a year function. toMdx and toShrekString both write Year(...) around the
 * argument's text. toPanel puts the function's trial value on the opening panel, then the
 * argument's panels, then a closing panel. Range analysis and the rule-enlarge check pass straight
 * through to the argument, and doCheck marks the environment before requiring the argument to
 * return a date. The argument must be set with setExpress before the other methods, since each of
 * them reads it.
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

/**
 * @Year(x): the year of a date (a @Date function or a member whose metric is a date), as a number.
 */
public class YearFun extends AbstractFun {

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
        return "Year(" + express.toMdx(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The trial value is shown on the opening panel, "NULL" when there is none.
        String funcValue = ObjUtils.getString(getFuncMockCalcValue(env));
        if (StringUtils.isEmpty(funcValue)) {
            funcValue = "NULL";
        }
        // The trial value is registered under this function's key with the "@Year(" label before
        // any panel is built.
        handleFuncValueMap(env, getFunKey(), funcValue, "@Year(");

        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        String finalFuncValue = funcValue;
        LambdaUtils.run(() -> {
            // These panels take freshly generated ids and record their own id at sequence 0, so
            // they are not keyed by the function key.
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@Year(", finalFuncValue);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        // The argument's panels sit between the two text panels, so the list reads @Year( … ) in
        // formula order.
        exprPanelList.addAll(express.toPanel(env));
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }

    @Override
    public String toShrekString(Environment env) {
        return "Year(" + express.toShrekString(env) + ")";
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The year reads no cells of its own, so the range is exactly what the argument reads.
        return express.analyzeRange(getNewLeftRange(leftRange), evaluator);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return express.checkRuleEnlarge(evaluator);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Set before the argument is checked, so a date member is allowed inside.
        env.setYearOrMonth(true);
        express.doCheck(env);
        // The type is read only after the argument's own check. Anything but a date fails here
        // even when that check passed, for example a numeric member or a plain number.
        if (FunReturnType.Date != express.getReturnType(env)) {
            throw new ParseException(ResManager.loadKDString("@Year函数不和@Date函数嵌套使用时，需要指定成员范围下维度“度量”为“日期”类型的成员，请检查。",
                    "YearFun_0", "epm-eb-olap"));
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
        // Both flags are true whatever the argument is: the year always counts as a number and as
        // a calculated function value.
        return true;
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        return true;
    }
}
