/*
 * Holds a member expression, a year offset and a period kept as text, and an optional relation
 * function. It turns them into the engine's YearValue call and into editor panels. toMdx, toPanel
 * and doCheck all read memberExpr, so it must be set first. relationfun may stay null, and then it
 * drops out of getChildren, the MDX and the panels. doCheck requires a numeric member and an
 * optionally signed whole-number offset, and it leaves the period unchecked.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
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
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * @YearValue[fk](member,'yearoffset','specifiedperiod'[,relation]): the value of a rule member in
 * another year (yearoffset years from the current one, e.g. -1 for last year), in the period
 * specifiedperiod of that year (empty: the same period), optionally over the members of a relation
 * function. It is written to MDX as the engine call YearValue(value,yearoffset,'specifiedperiod'[,set]);
 * the OLAP-server string has no form for it.
 */
public class YearValueFun extends AbstractFun {

    private IExpress memberExpr;
    private String yearoffset;
    private String specifiedperiod;
    private SetFun relationfun;

    @Override
    public List<IExpress> getChildren() {
        // Only expressions are children. The offset and the period are plain strings and are never
        // walked.
        List<IExpress> children = Lists.newArrayList(memberExpr);
        if (relationfun != null) {
            children.add(relationfun);
        }
        return children;
    }

    /**
     * Another name for the inherited function key, which is the key the panels are built from.
     */
    public String getFunctionKey() {
        return getFunKey();
    }

    public void setFunctionKey(String functionKey) {
        setFunKey(functionKey);
    }

    public IExpress getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(IExpress memberExpr) {
        this.memberExpr = memberExpr;
    }

    public String getYearoffset() {
        return yearoffset;
    }

    public void setYearoffset(String yearoffset) {
        this.yearoffset = yearoffset;
    }

    public String getSpecifiedperiod() {
        return specifiedperiod;
    }

    public void setSpecifiedperiod(String specifiedperiod) {
        this.specifiedperiod = specifiedperiod;
    }

    public SetFun getRelationfun() {
        return relationfun;
    }

    public void setRelationfun(SetFun relationfun) {
        this.relationfun = relationfun;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder("YearValue(");
        sb.append(memberExpr.toMdx(env)).append(',');
        // A null or blank offset becomes 0, the current year; any other offset is trimmed. For
        // example, " -1 " with a null period gives YearValue(m,-1,'').
        sb.append(StringUtils.isBlank(yearoffset) ? "0" : yearoffset.trim()).append(',');
        // A null period is written as an empty quoted string, which the class comment reads as the
        // same period.
        sb.append('\'').append(specifiedperiod == null ? "" : specifiedperiod).append('\'');
        if (relationfun != null) {
            sb.append(',').append(relationfun.toMdx(env));
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Panel keys run funKey+0, funKey+1 and funKey+2, and the closing panel takes sequence 2
        // after two increments.
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@YearValue(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        // The panel writes the offset and period as stored, each in quotes and untrimmed. An
        // offset "-1" and an empty period give ,'-1','' and a trailing comma is added only when a
        // relation follows.
        panel2.addShowStringAndValue(",'" + yearoffset + "','" + specifiedperiod + "'" + (relationfun != null ? "," : ""), null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        if (relationfun != null) {
            panels.addAll(relationfun.toPanel(env));
        }

        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        memberExpr.doCheck(env);
        // After its own check, the member must return a number.
        ParseUtils.checkReturnIsNumber(memberExpr, env);
        // The year offset is a whole number of years.
        if (StringUtils.isNotBlank(yearoffset) && !yearoffset.trim().matches("[+-]?\\d+")) {
            throw new ParseException(ResManager.loadKDString("@YearValue函数第二个参数必须是整数年份偏移。",
                    "YearValueFun_0", "epm-eb-olap"));
        }
    }

    /**
     * The whole left range: the cells read lie in another year than the ones written, so the data
     * of the written periods says nothing about them.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return getNewLeftRange(leftRange);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Only the member is asked; the offset, the period and the relation function add nothing
        // to the enlarge check.
        return memberExpr.checkRuleEnlarge(evaluator);
    }
}
