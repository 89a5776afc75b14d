package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Value conversions.
 */
public class ConvertUtils {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyyMMdd"};

    /**
     * The value as a decimal: numbers keep their value, texts are parsed; null and blank text
     * give null.
     */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            // Doubles go through their shortest decimal text, so 0.1 gives 0.1 rather than its
            // exact binary expansion.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            // Integer types and other numbers convert through their text.
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        // Non-numeric text throws NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /**
     * Parses a date text (yyyy-MM-dd, optionally with HH:mm:ss, or with '/', or yyyyMMdd); blank
     * gives null and any other text throws IllegalArgumentException.
     */
    public static Date toDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : DATE_PATTERNS) {
            // A new format is made per pattern because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range fields such as month 13.
            format.setLenient(false);
            try {
                Date date = format.parse(trimmed);
                // Parsing stops after the pattern, so the reformatted length must equal the
                // input's. Without this, a date-time text read with yyyy-MM-dd would pass with its
                // time silently dropped.
                if (format.format(date).length() == trimmed.length()) {
                    return date;
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /**
     * Reads a date cell value: a number is epoch milliseconds (as date cells are stored), any
     * other text is parsed by {@link #toDate(String)}; blank gives null.
     */
    public static Date from(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String trimmed = value.trim();
        try {
            // Numeric text is always read as epoch milliseconds and any fraction is truncated, so
            // an 8-digit yyyyMMdd text never reaches toDate.
            return new Date(new BigDecimal(trimmed).longValue());
        } catch (NumberFormatException e) {
            return toDate(trimmed);
        }
    }

    /**
     * The date as yyyy-MM-dd; null gives an empty text.
     */
    public static String toDateString(Date date) {
        if (date == null) {
            return "";
        }
        // Formats in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Whether the two values are equal numbers (by value, scale ignored), or otherwise equal.
     */
    public static boolean equalValue(Object a, Object b) {
        if (a == null || b == null) {
            // Two nulls are equal; a single null never is.
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // compareTo ignores scale, so 1.0 equals 1.
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        return a.equals(b);
    }
}
