package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * Holds one model cache per model. A cache is rebuilt from the model's rows when the model's
 * dimension version has moved since it was built (CubeUtils.updateDimensionVersion).
 */
public class ModelCacheContext {

    private static final Map<Long, ModelCacheHelper> CACHES = new ConcurrentHashMap<>(8);
    private static final Map<Long, AtomicLong> VERSIONS = new ConcurrentHashMap<>(8);

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        // The version is read before the lookup, so a cache built under an older version is
        // replaced.
        long version = getVersion(modelId);
        ModelCacheHelper cache = CACHES.get(modelId);
        // A lock-free fast path on the concurrent map. The check is repeated under the lock so
        // that concurrent callers build one cache, not several.
        if (cache == null || cache.getVersion() != version) {
            synchronized (ModelCacheContext.class) {
                cache = CACHES.get(modelId);
                if (cache == null || cache.getVersion() != version) {
                    cache = new ModelCacheHelper(modelId, version);
                    CACHES.put(modelId, cache);
                }
            }
        }
        // A bump after the version was read can still return the older cache; the next call
        // rebuilds it.
        return cache;
    }

    /** The current dimension version of a model. */
    public static long getVersion(Long modelId) {
        return VERSIONS.computeIfAbsent(modelId, k -> new AtomicLong()).get();
    }

    /** Moves the model's version on, so the next getOrCreate reloads it. */
    public static long bumpVersion(Long modelId) {
        // Returns the new version.
        return VERSIONS.computeIfAbsent(modelId, k -> new AtomicLong()).incrementAndGet();
    }

    /** Drops the built cache of a model. */
    public static void remove(Long modelId) {
        // The version does not move, so the next getOrCreate rebuilds the cache from rows.
        CACHES.remove(modelId);
    }
}
