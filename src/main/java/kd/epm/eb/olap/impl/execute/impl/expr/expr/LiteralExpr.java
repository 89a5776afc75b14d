package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A literal of the formula kept as its text (a word, a date, a string): it reads no cell, so it
 * places no constraint on a range, never enlarges a rule, and shows as one text panel.
 */
public abstract class LiteralExpr implements IExpress {

    protected final String text;

    protected LiteralExpr(String text) {
        this.text = text;
    }

    /**
     * The text the panel shows.
     */
    protected String panelText() {
        return text;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The key comes from the environment rather than a function key, since a literal is not a
        // function.
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(panelText(), null);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // A literal reads nothing; where it may stand is checked by its parent.
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The ignore range tells an enclosing assignment that the right side reads no cells, so it
        // keeps the whole left scope.
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Null: a literal names no dimension. The assignment in BinaryExpr turns a null into an
        // empty set.
        return null;
    }
}
