package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Operator of a binary expression. getOper is the text written in the formula; getPriority orders
 * the operators, a higher value binding tighter (OR < AND < comparisons < + - < * /).
 */
public interface IOper {

    String getOper();

    /**
     * Values run from 1 for OR to 5 for * and /; all comparisons share 3.
     */
    int getPriority();
}
