package kd.epm.eb.olap.service;

import org.apache.commons.lang3.StringUtils;

/**
 * Execution range of a rule: every cell of its scope, only leaf cells, or only non-leaf cells.
 * Read from the rule's "executerange" column, which holds the code or the name of a constant.
 */
public enum LeafFeature {

    ALL("0"),

    LEAF("1"),

    NOTLEAF("2");

    private final String code;

    LeafFeature(String code) {
        this.code = code;
    }

    /**
     * Finds the constant by code ("0", "1", "2") or by name, ignoring case; anything else is ALL.
     */
    public static LeafFeature of(String value) {
        for (LeafFeature feature : values()) {
            // Codes must match exactly, untrimmed, while names are trimmed and case is ignored.
            // For example, " 1" falls to ALL and "leaf " gives LEAF. A null value gives ALL.
            if (feature.code.equals(value) || feature.name().equalsIgnoreCase(StringUtils.trim(value))) {
                return feature;
            }
        }
        return ALL;
    }

    /**
     * ALL matches every execution range; LEAF and NOTLEAF match only themselves.
     */
    public boolean isEquals(LeafFeature other) {
        // The test is symmetric: a.isEquals(b) always equals b.isEquals(a).
        return this == ALL || other == ALL || this == other;
    }
}
