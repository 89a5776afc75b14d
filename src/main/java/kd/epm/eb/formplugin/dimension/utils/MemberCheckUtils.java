/*
 * Finds which of the given member ids already hold values in the cube of any of the model's
 * datasets that use the dimension. For each such dataset, each member is resolved through the
 * model cache in any view. A select on the dimension, filtered to that member, is then read until
 * the first row with a non-null first entry, and the member id is kept. All queries share one
 * LogStats, and get returns one shared instance with no state.
 */
package kd.epm.eb.formplugin.dimension.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;

/**
 * Member checks of the dimension forms: which members hold cube data.
 */
public class MemberCheckUtils {
    private static final MemberCheckUtils INSTANCE = new MemberCheckUtils();

    public static MemberCheckUtils get() {
        return INSTANCE;
    }

    /**
     * Returns the ids of the given members that hold data in a cube of the model's datasets using
     * the dimension, so they may not take new children.
     */
    public Set<Long> getIsLeaf(Long modelId, Long dimId, Long viewId, Set<Long> parentIds, IModelCacheHelper modelCache) {
        Set<Long> result = new HashSet<>();
        // The dimension must be known to the cache, since its number is used for every member
        // lookup and filter below.
        Dimension dimension = modelCache.getDimension(dimId);
        LogStats stats = new LogStats("budget-olap-log : ");
        for (Long datasetId : DatasetServiceHelper.queryDatasetIds(modelId, dimId)) {
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            for (Long parentId : parentIds) {
                Member member = modelCache.getMemberByAnyView(dimension.getNumber(), parentId);
                // Members missing from the cache are skipped, and members already found through an
                // earlier dataset are not queried again.
                if (member == null || result.contains(parentId)) {
                    continue;
                }
                SelectCommandInfo command = new SelectCommandInfo();
                command.addDims(dimension.getNumber());
                command.addFilter(dimension.getNumber(), member.getNumber());
                // try-with-resources closes the reader both at the end of the rows and after the
                // early break.
                try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(
                        modelCache.getModelobj(), dataset, command, stats)) {
                    while (reader.hasNext()) {
                        Object[] values = reader.next();
                        // A row counts only when its first entry is non-null; the first such row
                        // ends the read for this member.
                        if (values != null && values[0] != null) {
                            result.add(parentId);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
