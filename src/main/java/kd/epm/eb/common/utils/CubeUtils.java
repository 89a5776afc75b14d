package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;

/**
 * Cache versions of a model's dimensions.
 */
public class CubeUtils {

    private CubeUtils() {
    }

    /** Marks the model's dimensions as changed: the model cache and the property cache reload. */
    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        // Both the model cache and the property cache are versioned per model, so the whole model
        // reloads, not only the given dimension.
        ModelCacheContext.bumpVersion(modelId);
        MemberPropCacheService.updateVersion(modelId);
    }

    /** Drops the cached members of the model, so they are read again on next use. */
    public static void clearCentralizedCache(Long modelId, Long dimensionId) {
        // Dropping the entry makes the next getOrCreate build the model cache again; the version
        // bump makes cached properties stale too.
        ModelCacheContext.remove(modelId);
        MemberPropCacheService.updateVersion(modelId);
    }
}
