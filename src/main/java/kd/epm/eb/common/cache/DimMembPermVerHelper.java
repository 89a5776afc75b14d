package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Versions of the member permissions of a model: they move when members or permission rows change,
 * so permission sets worked out earlier are worked out again.
 */
public class DimMembPermVerHelper {

    private static final Log log = LogFactory.getLog(DimMembPermVerHelper.class);
    private static final Map<Long, AtomicLong> VERSIONS = new ConcurrentHashMap<>(8);

    private DimMembPermVerHelper() {
    }

    public static long getVersion(Long modelId) {
        // The permission counter times 1_000_003 plus the model cache version, so it moves when
        // either moves; a counter of 2 with version 5 gives 2_000_011.
        return VERSIONS.computeIfAbsent(modelId, k -> new AtomicLong()).get() * 1_000_003L
                + ModelCacheContext.getVersion(modelId);
    }

    public static void updateVer4MembChanged(Long viewId, Long modelId, Long dimensionId, String reason) {
        // One counter per model; viewId and dimensionId only go to the log.
        VERSIONS.computeIfAbsent(modelId, k -> new AtomicLong()).incrementAndGet();
        log.info("member permission version moved: model " + modelId + ", dimension " + dimensionId + ", view " + viewId
                + ", " + reason);
    }
}
