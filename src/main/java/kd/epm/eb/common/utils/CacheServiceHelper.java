package kd.epm.eb.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Drops the platform's cached rows of an entity after SQL wrote its table directly.
 */
public class CacheServiceHelper {

    private static final Log log = LogFactory.getLog(CacheServiceHelper.class);

    /**
     * The platform stand-in keeps no entity cache: its cached loads read the database, so after
     * a direct SQL write there is nothing stale to drop. The call is logged.
     */
    public static void clearEntityCache(String entityNumber) {
        // This only logs, so calling it after every direct write costs nothing beyond a log line.
        log.info("clear entity cache: " + entityNumber);
    }
}
