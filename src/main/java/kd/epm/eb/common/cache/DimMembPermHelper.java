/*
 * Works out which members of a dimension a user may read, write or manage. getPermMembIds filters
 * the user's rows on one dimension by permission type and business model, and can widen each
 * granted member to its descendants through the model cache. getPermMembNumbers turns those ids
 * into numbers, and getChecker builds one id set per restricted dataset dimension into a
 * DimMemberPermChecker. Entries without a user id act for the current request's user, and every
 * call queries the rows again because nothing is cached here.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * Member permissions read from eb_memberperm rows (model, user, dimension, view, member, permtype,
 * bizmodel). A user with no rows on a dimension is unrestricted there (null). A row grants the
 * member and its descendants; MANAGER includes WRITE, WRITE includes READ. A row of business model
 * 0 holds for every business model.
 */
public class DimMembPermHelper {

    private DimMembPermHelper() {
    }

    static long currentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    private static Set<String> grantingTypes(DimMembPermType type) {
        Set<String> types = new LinkedHashSet<>(3);
        // Collects the given type and each constant declared after it up to MANAGER, as names to
        // match against permtype; null counts as READ. With WRITE the set is WRITE and MANAGER, so
        // a row of type READ is skipped.
        for (DimMembPermType t : EnumSet.range(type == null ? DimMembPermType.READ : type, DimMembPermType.MANAGER)) {
            types.add(t.name());
        }
        return types;
    }

    /** The rows of the user on one dimension (all types). */
    private static List<DynamicObject> rows(Long userId, Long modelId, Long dimensionId) {
        // No filter on permtype or bizmodel here, so restrictedDims treats any row of any type or
        // business model as restricting the dimension.
        return QueryServiceHelper.query("eb_memberperm", "memberid,view,permtype,bizmodel",
                new QFilter("model", "=", modelId).and("user", "=", userId).and("dimension", "=", dimensionId).toArray());
    }

    /**
     * The numbers of the members the user may use on the dimension with this permission, in the
     * view (or the dimension tree); null when the user is unrestricted on the dimension.
     */
    public static Set<String> getPermMembNumbers(Long userId, String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType type, boolean withDescendants) {
        // Null means unrestricted and passes straight through; an empty set instead means no
        // member is permitted.
        Set<Long> ids = getPermMembIds(userId, dimNumber, modelId, bizModelId, viewId, type, withDescendants);
        if (ids == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> numbers = new LinkedHashSet<>(ids.size() * 2);
        for (Long id : ids) {
            // Looks in the view first, then in the dimension tree; an id found in neither is
            // dropped, so the result can hold fewer numbers than there are ids.
            Member m = modelCache.getMember(dimNumber, viewId, id);
            if (m == null) {
                m = modelCache.getMember(dimNumber, 0L, id);
            }
            if (m != null) {
                numbers.add(m.getNumber());
            }
        }
        return numbers;
    }

    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType type, boolean withDescendants) {
        return getPermMembNumbers(currentUserId(), dimNumber, modelId, bizModelId, viewId, type, withDescendants);
    }

    static Set<Long> getPermMembIds(Long userId, String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType type, boolean withDescendants) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // An unknown dimension number gives null, which callers read as unrestricted.
        Dimension dim = modelCache.getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        List<DynamicObject> rows = rows(userId, modelId, dim.getId());
        // Only the absence of all rows gives null; rows that all fail the type or business model
        // test below give an empty set instead.
        if (rows.isEmpty()) {
            return null;
        }
        Set<String> types = grantingTypes(type);
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            long bm = row.getLong("bizmodel");
            // A row of business model 0 holds everywhere, and a caller business model of null or 0
            // accepts every row. For example, a row of model 7 is skipped for caller 9 but kept
            // for caller 0.
            if (!types.contains(row.getString("permtype"))
                    || (bm != 0L && bizModelId != null && bizModelId != 0L && bm != bizModelId)) {
                continue;
            }
            Long memberId = row.getLong("memberid");
            ids.add(memberId);
            // The linked set removes members that appear in overlapping granted subtrees and keeps
            // the order in which they were first found.
            if (withDescendants) {
                Member m = modelCache.getMember(dimNumber, viewId, memberId);
                if (m == null) {
                    m = modelCache.getMember(dimNumber, 0L, memberId);
                }
                if (m != null) {
                    for (Member d : m.getAllMembers()) {
                        ids.add(d.getId());
                    }
                }
            }
        }
        return ids;
    }

    /** The dimensions of the dataset on which the current user's permissions restrict cells. */
    public static List<PermDimGroup> getPermDimGroupWithData(Long modelId, long datasetId) {
        List<PermDimGroup> groups = new ArrayList<>(4);
        // All restricted dimensions go into one group; the list is empty when the user has no rows
        // on any dataset dimension.
        Set<String> dims = restrictedDims(currentUserId(), modelId, datasetId);
        if (!dims.isEmpty()) {
            groups.add(new PermDimGroup(dims));
        }
        return groups;
    }

    private static Set<String> restrictedDims(Long userId, Long modelId, long datasetId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> dims = new LinkedHashSet<>(8);
        for (Dimension dim : modelCache.getDimensionList(datasetId)) {
            // Runs one query per dimension of the dataset.
            if (!rows(userId, modelId, dim.getId()).isEmpty()) {
                dims.add(dim.getNumber());
            }
        }
        return dims;
    }

    public static DimMemberPermChecker getReadPermChecker(Long modelId, long datasetId) {
        return getChecker(currentUserId(), modelId, datasetId, DimMembPermType.READ);
    }

    static DimMemberPermChecker getChecker(Long userId, Long modelId, long datasetId, DimMembPermType type) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        Map<String, Set<Long>> perms = new HashMap<>(8);
        for (String dimNumber : restrictedDims(userId, modelId, datasetId)) {
            // View 0 makes the lookups and descendant expansion use each dimension's own tree.
            // Only restricted dimensions get an entry, and one whose rows all fail the filters
            // maps to an empty set.
            Set<Long> ids = getPermMembIds(userId, dimNumber, modelId, bizModelId, 0L, type, true);
            if (ids != null) {
                perms.put(dimNumber, ids);
            }
        }
        return new DimMemberPermChecker(perms);
    }

    /** The write checker of the current user on a dataset. */
    public static DimMemberPermChecker getWriteChecker(Long modelId, long datasetId) {
        return getChecker(currentUserId(), modelId, datasetId, DimMembPermType.WRITE);
    }
}
