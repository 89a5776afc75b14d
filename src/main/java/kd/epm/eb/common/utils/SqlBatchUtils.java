package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * SQL helpers.
 */
public class SqlBatchUtils {

    /**
     * Whether the table exists in the program's database (names compared ignoring case).
     */
    public static boolean hasTable(String tableName) {
        // A null or blank name returns false without a query.
        if (tableName == null || tableName.trim().isEmpty()) {
            return false;
        }
        // Both sides are upper-cased so case does not matter. The name is bound as a parameter.
        String sql = "select table_name from information_schema.tables where upper(table_name) = ?";
        // try-with-resources closes the DataSet on return.
        try (DataSet ds = DB.queryDataSet("SqlBatchUtils.hasTable", BgBaseConstant.epm, sql,
                new Object[]{tableName.trim().toUpperCase()})) {
            return ds.hasNext();
        }
    }
}
