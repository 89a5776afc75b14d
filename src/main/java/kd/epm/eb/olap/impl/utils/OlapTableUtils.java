package kd.epm.eb.olap.impl.utils;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 数据集的文本数据表（其它数据表）的命名
 */
public class OlapTableUtils {
    private static final String OTHER_TABLE_PREFIX = "t_eb_otherdata_";

    public static String getOtherTableName(Long datasetId) {
        // For example, dataset 5 gives t_eb_otherdata_5, and a null id gives t_eb_otherdata_null.
        return OTHER_TABLE_PREFIX + datasetId;
    }

    public static String getOtherPKName(Long datasetId) {
        return "pk_eb_otherdata_" + datasetId;
    }

    public static String getOtherUXName(Long datasetId) {
        return "ux_eb_otherdata_" + datasetId;
    }

    /**
     * The statement creating the fact index of a text table over its account and period columns.
     */
    public static String getOtherFactIndex(String tableName, List<Dimension> dimensions) {
        // The index name is built from the table name. For example, t_eb_otherdata_5 gets
        // idx_t_eb_otherdata_5_fact.
        return "create index idx_" + tableName + "_fact on " + tableName + " (faccountid, fbgperiodid)";
    }
}
