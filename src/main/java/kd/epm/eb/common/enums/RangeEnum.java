package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Which members a member range takes, relative to its member.
 */
public enum RangeEnum {

    /** The member itself. */
    ONLY(10, "本身", "RangeEnum_0"),
    /** The direct children. */
    CHILDREN(20, "下级", "RangeEnum_1"),
    /** The member and its direct children. */
    SELF_AND_CHILDREN(30, "本身及下级", "RangeEnum_2"),
    /** All descendants. */
    ALL_CHILDREN(40, "所有下级", "RangeEnum_3"),
    /** The member and all its descendants. */
    ALL(50, "本身及所有下级", "RangeEnum_4"),
    /** The leaf descendants (the member itself when it is a leaf). */
    ALL_DETAIL(60, "所有明细", "RangeEnum_5");

    /**
     * Indexes step by 10; for example, ALL is 50. MemberCondition keeps them as text.
     */
    private final int index;

    private final String name;

    private final String key;

    RangeEnum(int index, String name, String key) {
        this.index = index;
        this.name = name;
        this.key = key;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        // The name is the default text; the key and "epm-eb-common" look up the localized text.
        return ResManager.loadKDString(name, key, "epm-eb-common");
    }

    /**
     * The range with this index, or null.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        // An unknown index gives null, unlike AggType.getByIndex, so callers must check the
        // result.
        return null;
    }
}
