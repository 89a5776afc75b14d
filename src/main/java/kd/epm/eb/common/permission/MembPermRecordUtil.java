/*
 * Deletes member permission rows from eb_memberperm for chosen members of one dimension in a
 * model, optionally only in some views, and then calls DimMembPermVerHelper so the dimension's
 * permission version follows the change.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;

/**
 * Member permission rows (eb_memberperm).
 */
public class MembPermRecordUtil {

    private MembPermRecordUtil() {
    }

    /** Deletes the permission rows of these members (in these views when given). */
    public static void delDetailRecordByMembIds(Long modelId, Long dimensionId, Set<Long> viewIds, Collection<Long> memberIds) {
        // Null or empty member ids do nothing: no delete and no version update.
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId)
                .and("memberid", "in", new ArrayList<>(memberIds));
        // Null or empty view ids mean the members' rows in every view are deleted.
        if (viewIds != null && !viewIds.isEmpty()) {
            filter = filter.and("view", "in", new ArrayList<>(viewIds));
        }
        DeleteServiceHelper.delete("eb_memberperm", filter.toArray());
        DimMembPermVerHelper.updateVer4MembChanged(0L, modelId, dimensionId, "delDetailRecordByMembIds");
    }
}
