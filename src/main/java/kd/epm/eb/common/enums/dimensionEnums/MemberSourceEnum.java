package kd.epm.eb.common.enums.dimensionEnums;

/**
 * How a dimension member came into the model (stored in its "membersource").
 */
public enum MemberSourceEnum {

    /** Preset with the model; cannot be deleted. */
    PRESET("1"),
    /** Imported from a file. */
    FILE_IMPORT("3"),
    /** Synchronised from the platform and hidden from the engine's member list. */
    COSMIC_INVISIBLE("4");

    private final String index;

    /**
     * Indexes are kept as text; for example, PRESET is "1".
     */
    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
