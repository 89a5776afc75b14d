package kd.epm.eb.common.enums.dimensionEnums;

/**
 * How a member came into a dimension view (stored in the view member's "membersource").
 */
public enum ViewMemberSourceEnum {

    /** Preset with the view. */
    PRESET("0"),
    /** Added to this view. */
    ADD("1"),
    /** Referenced from a view of another group. */
    OUTER_REF("2"),
    /** Referenced from a view of the same group. */
    INNER_REF("3");

    private final String index;

    /**
     * The index is kept as text; for example, OUTER_REF is "2".
     */
    ViewMemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * The source with this index, or null.
     */
    public static ViewMemberSourceEnum getEnumByIndex(String index) {
        // A null or unknown index returns null, and callers must handle that.
        for (ViewMemberSourceEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
