// Stand-in for the application platform: database id generators.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return Long.toString(ID.genLongId(), 36);
    }
}
