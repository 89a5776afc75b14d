package kd.epm.eb.olap.impl.execute.impl.expr.parse;

/**
 * Raised when a rule formula cannot be read or one of its functions is given wrong arguments.
 * Unchecked, so that callers which parse stored formulas need not declare it.
 */
public class ParseException extends RuntimeException {

    /**
     * Exceptions are serializable, and a fixed id keeps the serialized form stable when the class
     * is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
