package kd.epm.eb.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * New ids from the platform's id generator.
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        // A new id on every call.
        return DBServiceHelper.genGlobalLongId();
    }

    public static String genStringId() {
        // A new id on every call, as text.
        return DBServiceHelper.genStringId();
    }
}
