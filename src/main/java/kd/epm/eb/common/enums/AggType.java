package kd.epm.eb.common.enums;

/**
 * How a rule's right-side member is aggregated over a range. NONE is a plain member reference;
 * every other type needs the engine to compute the value.
 */
public enum AggType {

    NONE(0),
    SUM(1),
    AVG(2),
    AVGINCLUDEEMPTY(3),
    MAX(4),
    MIN(5),
    IRR(6),
    NPV(7),
    PERIODSHIFT(8);

    private final int index;

    AggType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The type with this index; unknown indexes give NONE.
     */
    public static AggType getByIndex(int index) {
        // A linear scan over the few constants. An index with no match falls back to NONE rather
        // than null, so callers never get null here.
        for (AggType value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return NONE;
    }

    /**
     * Whether a value of this type is an aggregation that must be calculated by the engine.
     */
    public static boolean needAlgoCalc(AggType aggType) {
        // Null counts as no aggregation, the same as NONE.
        return aggType != null && aggType != NONE;
    }
}
