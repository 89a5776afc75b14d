package kd.epm.eb.common.enums;

/**
 * Where an entity member's offset entries come from.
 */
public enum OffsetEntrySourceEnum {

    /** No offset entries. */
    IGNORE("0");

    private final String index;

    /**
     * The index is kept as text; IGNORE is "0".
     */
    OffsetEntrySourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
