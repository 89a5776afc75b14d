package kd.epm.eb.common.params;

/**
 * The model parameters the module reads, each with the value that holds when it is not set.
 */
public enum ParamEnum {

    /** Retry failed calculations after every report query. */
    BG041("BG041", "false"),
    /** Seconds a rule calculation on the engine may run. */
    BG_RULE_OUT_TIME("BG_RULE_OUT_TIME", "600"),
    /** How several property values of one range condition combine: AND or OR. */
    BG_CUSTOM_ATTRIBUTE_RELATION("BG_CUSTOM_ATTRIBUTE_RELATION", "OR");

    private final String number;

    /**
     * Kept as text and parsed by the reader. For example, BG_RULE_OUT_TIME "600" is ten minutes,
     * and BG041 is read with getBoolean.
     */
    private final String defaultValue;

    ParamEnum(String number, String defaultValue) {
        this.number = number;
        this.defaultValue = defaultValue;
    }

    public String getNumber() {
        return number;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
