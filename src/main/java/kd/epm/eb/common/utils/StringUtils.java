package kd.epm.eb.common.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * String helpers. Multi-language texts are compared by their value in the current language.
 * The forms with a flag compare with blank texts taken as equal to null ones.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence cs) {
        // Blank text such as " " is not empty here.
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean equals(String a, String b) {
        return equals(a, b, false);
    }

    /**
     * With blankAsNull, null, empty and blank texts are all equal.
     */
    public static boolean equals(String a, String b, boolean blankAsNull) {
        if (blankAsNull) {
            // normalize turns blank text into null, so equals(" ", null, true) is true but
            // equals(" ", null) is false.
            a = normalize(a);
            b = normalize(b);
        }
        // Non-blank texts compare as they are, so " a" differs from "a".
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(ILocaleString a, ILocaleString b) {
        return equals(a, b, false);
    }

    public static boolean equals(ILocaleString a, ILocaleString b, boolean blankAsNull) {
        // Each side is reduced to its value in the current language first. A null ILocaleString
        // counts as null text.
        return equals(localeValue(a), localeValue(b), blankAsNull);
    }

    public static boolean notEquals(String a, String b) {
        return !equals(a, b);
    }

    public static boolean notEquals(String a, String b, boolean blankAsNull) {
        return !equals(a, b, blankAsNull);
    }

    public static boolean notEquals(ILocaleString a, ILocaleString b) {
        return !equals(a, b);
    }

    public static boolean notEquals(ILocaleString a, ILocaleString b, boolean blankAsNull) {
        return !equals(a, b, blankAsNull);
    }

    /**
     * Joins the elements' texts with the separator; null gives null.
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // An empty collection gives "".
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            // Null elements become empty text: [a, null, b] joined with "," gives "a,,b".
            sb.append(item == null ? "" : item);
        }
        return sb.toString();
    }

    public static String join(Collection<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    /**
     * Removes every whitespace character (also full-width spaces); null gives null.
     */
    public static String removeBlank(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String localeValue(ILocaleString text) {
        return text == null ? null : text.getLocaleValue();
    }

    private static String normalize(String text) {
        // Only checks for blank. Non-blank text is returned untrimmed.
        return text == null || text.trim().isEmpty() ? null : text;
    }
}
