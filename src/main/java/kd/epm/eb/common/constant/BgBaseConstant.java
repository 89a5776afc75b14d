package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Base constants of the budgeting program.
 */
public class BgBaseConstant {

    /**
     * Database route of the program's tables.
     */
    public static final DBRoute epm = DBRoute.of("epm");
}
