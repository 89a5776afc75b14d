package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Checks that member names are unique.
 */
public class NameCheckUtils {

    /**
     * Whether another member of the view (of the dimension when there is no view) already has
     * this name. The member itself (memberId, and viewMemberId when given) is not counted.
     */
    public static boolean checkViewExistNameBoolean(IModelCacheHelper modelCache, Long dimensionId, Long viewId,
                                                    Long memberId, String name, Long viewMemberId) {
        // Blank names and a null dimension are never reported as duplicates.
        if (name == null || name.trim().isEmpty() || dimensionId == null) {
            return false;
        }
        Long modelId = modelCache.getModelobj().getId();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("name", "=", name);
        // With a view, only view members are searched. memberid holds the member's id there, and
        // id is the view row.
        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
            if (IDUtils.isNotNull(memberId)) {
                builder.add(new QFilter("memberid", "!=", memberId));
            }
            if (IDUtils.isNotNull(viewMemberId)) {
                builder.add(new QFilter("id", "!=", viewMemberId));
            }
            // Returns here, so the member entity is not searched when a view is given.
            return QueryServiceHelper.exists("eb_viewmember", builder.toArray());
        }
        // Without a view, the member's own id leaves it out of the search.
        if (IDUtils.isNotNull(memberId)) {
            builder.add(new QFilter("id", "!=", memberId));
        }
        // The dimension picks which member entity is queried.
        Dimension dimension = modelCache.getDimension(dimensionId);
        return QueryServiceHelper.exists(dimension.getMemberModel(), builder.toArray());
    }
}
