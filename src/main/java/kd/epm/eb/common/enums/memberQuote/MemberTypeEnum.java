package kd.epm.eb.common.enums.memberQuote;

/**
 * What a quote check looks at.
 */
public enum MemberTypeEnum {
    /**
     * This is the only value this enum has.
     */
    MEMBER
}
