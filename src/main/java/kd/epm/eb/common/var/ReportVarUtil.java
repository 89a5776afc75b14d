package kd.epm.eb.common.var;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * The current values of template variables, kept in t_eb_reportvarvalue per model and process.
 */
public class ReportVarUtil {

    /**
     * The variables' members for the process type (a ProcessTypeEnum index as text):
     * dimension number -> variable number -> member numbers.
     */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>(16);
        // A null model gives an empty map and runs no query.
        if (modelId == null) {
            return result;
        }
        String sql = "select fdimnumber, fvarnumber, fmembernumber from t_eb_reportvarvalue "
                + "where fmodelid = ? and fprocesstype = ?";
        // The try closes the data set even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("ReportVarUtil.getVarValuesByRule", BgBaseConstant.epm, sql,
                new Object[]{modelId, processType})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Rows with the same dimension and variable merge into one set; it keeps the order
                // the rows arrive in and drops a member number seen twice.
                result.computeIfAbsent(row.getString("fdimnumber"), k -> new HashMap<>(8))
                        .computeIfAbsent(row.getString("fvarnumber"), k -> new LinkedHashSet<>())
                        .add(row.getString("fmembernumber"));
            }
        }
        return result;
    }
}
