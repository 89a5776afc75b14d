package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A text argument: a single-quoted string ('P1', the fixed number of @Member) or a bare text
 * argument (the D/M/Y unit of @DateDif, the date of the old @Date(2016-10-20)). It keeps the text as
 * the formula gives it, so toShrekString(null) writes it back unchanged; getName and toMdx() give
 * the text without the quotes.
 */
public class StringExpr implements IExpress {

    private final String text;

    public StringExpr(String text) {
        this.text = text;
    }

    /**
     * The text without enclosing single quotes.
     */
    public String getName() {
        if (text != null && text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    /**
     * The text without quotes, for callers that put it into their own MDX.
     */
    public String toMdx() {
        return getName();
    }

    /**
     * An MDX string literal.
     */
    @Override
    public String toMdx(Environment env) {
        return "'" + getName() + "'";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(getName(), null);
        panels.add(panel);
        return panels;
    }

    /**
     * The text as the formula gives it (the formula printer calls this with null).
     */
    @Override
    public String toShrekString(Environment env) {
        return text;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // A text reads nothing; its parent function checks what the text must be.
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return null;
    }
}
