package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * The fixed property value of @Attribute (its fourth argument, `value` in the formula). The
 * enclosing AttributeFun turns it into the property value's members; on its own it is a text and
 * narrows no range.
 */
public class AttributeValueExpr extends SetFun {

    private final String attributeValue;

    /**
     * Takes the value with or without its enclosing backticks.
     */
    public AttributeValueExpr(String attributeValue) {
        // Only a matching pair is stripped: "`abc`" gives abc and "``" gives an empty text. A
        // single backtick or null stays as it is.
        if (attributeValue != null && attributeValue.length() >= 2 && attributeValue.startsWith("`")
                && attributeValue.endsWith("`")) {
            attributeValue = attributeValue.substring(1, attributeValue.length() - 1);
        }
        this.attributeValue = attributeValue;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public String toMdx(Environment env) {
        // The value is wrapped in single quotes, e.g. abc becomes 'abc'.
        return "'" + attributeValue + "'";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // The panel shows the text and carries no value.
        panel.addShowStringAndValue(attributeValue, null);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The enclosing AttributeFun checks the dimension and the attribute.
    }

    /**
     * An empty map, not the ignore marker. In RangeMapUtils.union an empty side gives the other
     * side, and a new map is returned on every call.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // No members of its own: AttributeFun keeps the range of its set argument.
        return new HashMap<>(1);
    }
}
