/*
 * Appends one row to the operation log table on each call. The row holds the caller's operation
 * details plus a new global id, the current user, the request trace id and the current time.
 */
package kd.epm.eb.common.utils;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Writes the operation log (t_eb_operationlog): who did which operation on which entity, when.
 */
public class OperationLogUtil {

    public static void log(String appNumber, String entityNumber, String operationKey, String operationNumber,
                           MultiLangEnumBridge operationName, MultiLangEnumBridge operationDesc, Long modelId) {
        // The running request's context supplies the user id and the trace id.
        RequestContext ctx = RequestContext.get();
        // A null model id is stored as 0, and each multi-language text goes through text(), so a
        // null bridge stores null.
        DB.execute(BgBaseConstant.epm,
                "insert into t_eb_operationlog (fid, fappnumber, fentitynumber, fopkey, fopnumber, fopname, fopdesc, "
                        + "fmodelid, fuserid, ftraceid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{DBServiceHelper.genGlobalLongId(), appNumber, entityNumber, operationKey, operationNumber,
                        text(operationName), text(operationDesc), modelId == null ? 0L : modelId, ctx.getCurrUserId(),
                        ctx.getTraceId(), new Timestamp(System.currentTimeMillis())});
    }

    private static String text(MultiLangEnumBridge bridge) {
        return bridge == null ? null : bridge.loadKDString();
    }
}
