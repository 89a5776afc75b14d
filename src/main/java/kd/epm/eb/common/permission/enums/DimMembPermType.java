package kd.epm.eb.common.permission.enums;

/**
 * The kinds of permission a user holds on dimension members.
 */
public enum DimMembPermType {
    /** May read the members' data. */
    READ,
    /** May write the members' data. */
    WRITE,
    /** May maintain the members. */
    MANAGER
}
