package kd.epm.eb.olap.service.enums;

/**
 * Where a rule is calculated: nowhere because all its data is locked, on the OLAP server, or in
 * the MDX calculation engine.
 */
public enum CheckResult {

    /**
     * Declaration order fixes ordinal(); reordering the constants changes ordinal and compareTo
     * results.
     */
    AllDataLock,

    OlapCalc,

    AlgoCalc
}
