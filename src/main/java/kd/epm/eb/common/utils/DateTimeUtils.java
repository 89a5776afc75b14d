package kd.epm.eb.common.utils;

import java.util.Date;

/**
 * Date and time helpers.
 */
public class DateTimeUtils {

    public static Date getCurrentDate() {
        // The current moment of the server clock, to the millisecond.
        return new Date();
    }
}
