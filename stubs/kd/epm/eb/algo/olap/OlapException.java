/*
 * Stand-in for the MDX calculation engine: the engine's error type. Unchecked here, so callers
 * that declare or catch it compile either way.
 */
package kd.epm.eb.algo.olap;

public class OlapException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OlapException(String message) {
        super(message);
    }

    public OlapException(String message, Throwable cause) {
        super(message, cause);
    }
}
