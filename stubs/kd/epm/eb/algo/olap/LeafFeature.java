/*
 * Stand-in for the MDX calculation engine: which cells of a scope a scoped member expression
 * applies to (all cells, leaf cells only, non-leaf cells only).
 */
package kd.epm.eb.algo.olap;

public enum LeafFeature {
    ALL("0"),
    LEAF("1"),
    NOTLEAF("2");

    private final String code;

    LeafFeature(String code) {
        this.code = code;
    }

    /**
     * The feature of a rule's stored execution range: its code ("0", "1", "2") or its name,
     * compared without case; anything else is ALL. The program's own LeafFeature
     * (kd.epm.eb.olap.service) reads the same column the same way.
     */
    public static LeafFeature of(String text) {
        String value = text == null ? null : text.trim();
        for (LeafFeature feature : values()) {
            if (feature.code.equals(value) || feature.name().equalsIgnoreCase(value)) {
                return feature;
            }
        }
        return ALL;
    }
}
