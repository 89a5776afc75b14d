package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;

/**
 * Value conversions.
 */
public class Convert {

    /**
     * The value as an int: numbers are narrowed, texts parsed (a decimal text is cut to its
     * integer part); null or blank gives 0.
     */
    public static int toInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            // Narrowing drops any fraction, so 3.7 gives 3.
            return ((Number) value).intValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0;
        }
        // "12.9" gives 12 and "1e2" gives 100; a text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(text).intValue();
    }
}
