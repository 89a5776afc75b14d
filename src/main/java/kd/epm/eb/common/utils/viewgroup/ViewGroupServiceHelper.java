/*
 * Looks up dimension views and their groups in eb_dimensionview and eb_dimensionview_group through
 * query calls, and keeps no state between calls. A view belongs to the group in its viewgroup
 * field. getViewsByViewId reads a view's group and then reuses getAllViewByGroupId.
 * getViewGroupIdByViewId walks the parent field of the groups upward.
 */
package kd.epm.eb.common.utils.viewgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Views (eb_dimensionview) by their groups (eb_dimensionview_group).
 */
public class ViewGroupServiceHelper {

    private static final ViewGroupServiceHelper INSTANCE = new ViewGroupServiceHelper();

    public static ViewGroupServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The ids of the views in these groups. */
    public Set<Long> getAllViewByGroupId(List<Long> groupIds) {
        // Returns an empty mutable set without querying when no group ids are given.
        Set<Long> ids = new HashSet<>(16);
        if (groupIds == null || groupIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id",
                new QFilter("viewgroup", "in", new ArrayList<>(groupIds)).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The ids of the views in the group of this view (the view included); a fresh mutable set. */
    public Set<Long> getViewsByViewId(long viewId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dimensionview", "viewgroup",
                new QFilter("id", "=", viewId).toArray());
        // A view that isn't found gives group 0, which is treated like no group, so the result is
        // then just the given view id.
        Long groupId = row == null ? 0L : row.getLong("viewgroup");
        Set<Long> ids;
        if (groupId == null || groupId == 0L) {
            ids = new HashSet<>(2);
        } else {
            List<Long> groups = new ArrayList<>(1);
            groups.add(groupId);
            ids = getAllViewByGroupId(groups);
        }
        // The view id is added even when no row for it was found.
        ids.add(viewId);
        return ids;
    }

    /** The group of a view and the groups above it. */
    public Set<Long> getViewGroupIdByViewId(long viewId) {
        // Insertion order keeps the view's own group first and then each parent in turn.
        Set<Long> ids = new java.util.LinkedHashSet<>(4);
        DynamicObject row = QueryServiceHelper.queryOne("eb_dimensionview", "viewgroup",
                new QFilter("id", "=", viewId).toArray());
        Long groupId = row == null ? 0L : row.getLong("viewgroup");
        // The walk stops at parent 0, at a missing group row, or when a group repeats, because add
        // then returns false, so a cycle in the parents can't loop forever. For example, a view in
        // group 5 whose parent is 3, with 3's parent 0, gives [5, 3].
        while (groupId != null && groupId != 0L && ids.add(groupId)) {
            DynamicObject group = QueryServiceHelper.queryOne("eb_dimensionview_group", "parent",
                    new QFilter("id", "=", groupId).toArray());
            groupId = group == null ? 0L : group.getLong("parent");
        }
        return ids;
    }
}
