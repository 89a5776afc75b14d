package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A reserved word of the formula, such as null (an empty value). It is written as it stands in the
 * formula, in the MDX and in the OLAP-server string alike.
 */
public class WordExpr extends LiteralExpr {

    public WordExpr(String word) {
        super(word);
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }

    @Override
    public String toMdx(Environment env) {
        // Written bare, never quoted, unlike StringExpr: null stays the word null.
        return text;
    }

    @Override
    public String toShrekString(Environment env) {
        return text;
    }
}
