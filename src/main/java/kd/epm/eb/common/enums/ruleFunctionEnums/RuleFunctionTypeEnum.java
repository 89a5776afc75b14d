package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * What a rule function returns.
 */
public enum RuleFunctionTypeEnum {
    /** A member. */
    Member,
    /** A number. */
    Numeric,
    /** A text. */
    Text,
    /** A true/false condition. */
    Bool
}
