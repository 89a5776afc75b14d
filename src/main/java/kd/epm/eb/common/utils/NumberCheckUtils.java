package kd.epm.eb.common.utils;

import java.util.regex.Pattern;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Format checks of numbers and names.
 */
public class NumberCheckUtils {

    /**
     * A number starts with a letter or digit and holds only letters, digits, '_', '.' and '-'
     * (no Chinese or other special characters).
     */
    private static final Pattern NUMBER = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.\\-]*$");

    /**
     * Characters a name may not hold: they separate or quote numbers in keys and formulas.
     */
    private static final String NAME_FORBIDDEN = "!`'\"\\<>";

    /**
     * "A_1.b-2" passes. "_A", "" and "A B" fail.
     */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /**
     * A name is not blank and holds no control character and none of ! ` ' " \ < >.
     */
    public static boolean checkName(String name) {
        // Blank names fail. Leading or trailing spaces do not make a name fail.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // isISOControl also catches tabs and line breaks.
            if (Character.isISOControl(c) || NAME_FORBIDDEN.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A show number follows the rules of a number, and may not repeat the number of the
     * dimension's "none" member.
     */
    public static boolean checkShowNumberBoolean(Dimension dimension, String showNumber) {
        if (!checkNumber(showNumber)) {
            return false;
        }
        // Case is ignored: with a none number "NONE", the show number "none" is rejected. A null
        // dimension skips this check.
        return dimension == null || dimension.getNoneNumber() == null
                || !dimension.getNoneNumber().equalsIgnoreCase(showNumber);
    }
}
