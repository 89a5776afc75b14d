/*
 * Keeps one shared MemberPropCache per model in a static concurrent map and returns it until the
 * model's version changes. Each model's version combines a local counter with ModelCacheContext's
 * version. A caller that changes properties calls updateVersion, and the next getOrCreate then
 * builds a fresh cache from the database.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * One property cache per model, rebuilt when the model's property version or dimension version moves.
 */
public class MemberPropCacheService {

    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>(8);
    private static final Map<Long, AtomicLong> VERSIONS = new ConcurrentHashMap<>(8);

    private MemberPropCacheService() {
    }

    /**
     * The local counter is scaled by 1,000,003 so that both parts move the key. For example,
     * counter 2 and model version 5 give 2,000,011, and a bump of either part changes it.
     */
    private static long version(Long modelId) {
        return VERSIONS.computeIfAbsent(modelId, k -> new AtomicLong()).get() * 1_000_003L
                + ModelCacheContext.getVersion(modelId);
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        long version = version(modelId);
        MemberPropCache cache = CACHES.get(modelId);
        // The entry is rebuilt only on a version mismatch, and the new cache replaces the old one
        // under the same model id.
        if (cache == null || cache.getVersion() != version) {
            cache = new MemberPropCache(modelId, version);
            CACHES.put(modelId, cache);
        }
        return cache;
    }

    public static void updateVersion(Long modelId) {
        VERSIONS.computeIfAbsent(modelId, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * The dimension id is ignored, so any change in one dimension invalidates the cache of the
     * whole model.
     */
    public static void updateVersion(Long modelId, Long dimensionId) {
        updateVersion(modelId);
    }
}
