package kd.epm.eb.common.params;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Parameters kept in t_eb_param. A system parameter is a row with model 0; a model parameter is
 * a row of its model.
 */
public class ParamServiceHelper {

    /**
     * The system parameter's value, or the default when it is not set.
     */
    public static String queryParam(String number, String defaultValue) {
        String value = queryValue(0L, number);
        return value != null ? value : defaultValue;
    }

    /**
     * The value stored for the model (0 for the system), or null.
     */
    static String queryValue(Long modelId, String number) {
        // The values are bound as parameters, not joined into the SQL.
        String sql = "select fvalue from t_eb_param where fmodelid = ? and fnumber = ?";
        // try-with-resources closes the DataSet even when reading throws.
        try (DataSet ds = DB.queryDataSet("ParamServiceHelper.queryValue", BgBaseConstant.epm, sql,
                new Object[]{modelId == null ? 0L : modelId, number})) {
            // Only the first row is used when several match.
            if (ds.hasNext()) {
                Row row = ds.next();
                return row.getString("fvalue");
            }
        }
        return null;
    }
}
