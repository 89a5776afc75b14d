package kd.epm.eb.common.rule.execute;

/**
 * Why a rule chain runs: a report refresh, a report in analysis mode, or saved data whose
 * dependent cells must follow.
 */
public enum RuleExecuteTypeEnum {

    REFRESH("refresh"),

    ANALYSIS("analysis"),

    DEPEN("depen");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The constant with the given type, or null.
     */
    public static RuleExecuteTypeEnum getByType(String type) {
        // The match is case-sensitive: "Refresh" and null both give null.
        for (RuleExecuteTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
