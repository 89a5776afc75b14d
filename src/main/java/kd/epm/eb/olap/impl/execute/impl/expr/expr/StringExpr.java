package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A text argument: a single-quoted string ('P1', the fixed number of @Member) or a bare text
 * argument (the D/M/Y unit of @DateDif, the date of the old @Date(2016-10-20)). It keeps the text as
 * the formula gives it, so toShrekString(null) writes it back unchanged; getName and toMdx() give
 * the text without the quotes.
 */
public class StringExpr extends LiteralExpr {

    public StringExpr(String text) {
        super(text);
    }

    /**
     * The text without enclosing single quotes.
     */
    public String getName() {
        // Example: 'P1' gives P1. A lone quote, text quoted on one side only, or null is returned
        // unchanged.
        if (text != null && text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    @Override
    protected String panelText() {
        return getName();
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
        // Example: 'P1' and P1 both write as 'P1'.
        return "'" + getName() + "'";
    }

    /**
     * The text as the formula gives it (the formula printer calls this with null).
     */
    @Override
    public String toShrekString(Environment env) {
        // The formula printer passes null for env; this method never reads it.
        return text;
    }
}
