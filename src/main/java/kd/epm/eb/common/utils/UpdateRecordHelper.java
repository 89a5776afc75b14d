package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Remembers one-time updates in t_eb_updaterecord, one row per update key.
 */
public class UpdateRecordHelper {

    /**
     * Whether the update was already done. The first call for a key records it and returns
     * false, so the caller runs the update once; later calls return true.
     */
    public static synchronized boolean isUpdated(String key) {
        // Keys are matched exactly.
        String sql = "select fid from t_eb_updaterecord where fkey = ?";
        try (DataSet ds = DB.queryDataSet("UpdateRecordHelper.isUpdated", BgBaseConstant.epm, sql, new Object[]{key})) {
            if (ds.hasNext()) {
                return true;
            }
        }
        // The key is recorded before the caller runs the update, so a failed update is not retried
        // on later calls.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_updaterecord (fid, fkey, fupdatetime) values (?, ?, ?)",
                new Object[]{DBServiceHelper.genGlobalLongId(), key, new java.sql.Timestamp(new Date().getTime())});
        return false;
    }
}
