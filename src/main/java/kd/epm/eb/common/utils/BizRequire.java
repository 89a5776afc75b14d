package kd.epm.eb.common.utils;

import kd.bos.exception.KDBizException;

/**
 * Business checks that throw a KDBizException with the given message when they fail.
 */
public class BizRequire {

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            // The message becomes the exception's text unchanged.
            throw new KDBizException(message);
        }
    }

    public static void isFalse(boolean condition, String message) {
        isTrue(!condition, message);
    }

    public static void notNull(Object value, String message) {
        isTrue(value != null, message);
    }
}
