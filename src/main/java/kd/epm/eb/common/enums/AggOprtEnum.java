package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a member's value rolls up into its parent.
 */
public enum AggOprtEnum {

    ADD("加", "AggOprtEnum_0", "+"),
    SUBSTRACT("减", "AggOprtEnum_1", "-"),
    SKIP("忽略", "AggOprtEnum_2", "~");

    private final String name;

    private final String key;

    private final String sign;

    AggOprtEnum(String name, String key, String sign) {
        this.name = name;
        this.key = key;
        this.sign = sign;
    }

    /**
     * Localized by key from the epm-eb-common resources; the literal is the default text.
     */
    public String getName() {
        return ResManager.loadKDString(name, key, "epm-eb-common");
    }

    /**
     * The sign stored on the member ("+", "-" or "~").
     */
    public String getSign() {
        return sign;
    }
}
