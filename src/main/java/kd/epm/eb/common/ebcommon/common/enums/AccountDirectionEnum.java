/*
 * Fixes the two balance directions, each with a numeric index and a display name that is loaded
 * from localized resources.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The balance direction of an account.
 */
public enum AccountDirectionEnum {

    DEBIT(1, "借", "AccountDirectionEnum_0"),
    CREDIT(2, "贷", "AccountDirectionEnum_1");

    private final int index;

    private final String name;

    private final String key;

    AccountDirectionEnum(int index, String name, String key) {
        this.index = index;
        this.name = name;
        this.key = key;
    }

    public int getIndex() {
        return index;
    }

    /**
     * This resolves the display name by key from the epm-eb-common resources, with the stored text
     * as the default.
     */
    public String getName() {
        return ResManager.loadKDString(name, key, "epm-eb-common");
    }
}
