package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;

/**
 * Object helpers.
 */
public class ObjUtils {

    /**
     * The value as text: null gives null, decimals are written without exponent.
     */
    public static String getString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // 1E+3 gives "1000", where toString would give "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
