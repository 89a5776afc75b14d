/*
 * Answers whether a dimension carries user-defined dimensions, and recomputes the leaf flags of
 * parent members with one batched SQL update on the epm database route.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Dimension member maintenance.
 */
public class BgDimensionServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("epm");

    private BgDimensionServiceHelper() {
    }

    public static boolean hasUserDefinedDimension(Dimension dimension) {
        // A null dimension counts as having none.
        return dimension != null && dimension.hasUserDefinedDim();
    }

    /**
     * Sets the leaf flag of these parents in the member entity's table (or eb_viewmember) from
     * whether they still have children.
     */
    public static void updateIsLeafByParentId(Long[] parentIds, Long modelId, Long dimensionId, String entity) {
        // No ids means no database call.
        if (parentIds == null || parentIds.length == 0) {
            return;
        }
        String table = "t_" + entity;
        List<Object[]> params = new ArrayList<>(parentIds.length);
        for (Long id : parentIds) {
            // Each row binds the id twice, once as the parent searched for children and once as
            // the row updated; for id 7 the bindings are 7, model, dimension, 7.
            params.add(new Object[]{id, modelId, dimensionId, id});
        }
        DB.executeBatch(ROUTE, "update " + table + " set fisleaf = case when exists (select 1 from " + table
                + " c where c.fparentid = ? and c.fmodelid = ? and c.fdimensionid = ?) then '0' else '1' end where fid = ?",
                params);
    }
}
