/*
 * Returns the id of the user of the running request.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * The current user.
 */
public class UserUtils {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
