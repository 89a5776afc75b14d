package kd.epm.eb.common.elasticsearch;

/**
 * What wrote cube data, recorded with the data audit.
 */
public enum OlapDataAuditEventEnum {
    /** A business rule calculation. */
    BizRule
}
