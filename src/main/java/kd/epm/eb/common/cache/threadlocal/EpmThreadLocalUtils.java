package kd.epm.eb.common.cache.threadlocal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;

/**
 * Per-thread memo of permission lookups. Entries are dropped when the model's permission version
 * moves, except for models marked with setDimNoCheckVersion on this thread until clear.
 */
public class EpmThreadLocalUtils {

    private static final ThreadLocal<Map<String, Object>> MEMO = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<Long, Long>> VERSIONS = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Set<Long>> NO_CHECK = ThreadLocal.withInitial(HashSet::new);
    private static final Object NULL = new Object();

    private EpmThreadLocalUtils() {
    }

    /** Permission results of the model stay valid on this thread without a version check, until clear. */
    public static void setDimNoCheckVersion(Long modelId) {
        NO_CHECK.get().add(modelId);
    }

    /** Drops this thread's marks and memo; a task on a pooled thread calls it when it ends. */
    public static void clear() {
        MEMO.remove();
        VERSIONS.remove();
        NO_CHECK.remove();
    }

    private static void checkVersion(Long modelId) {
        Long version = DimMembPermVerHelper.getVersion(modelId);
        Long seen = VERSIONS.get().get(modelId);
        if (seen != null && !seen.equals(version) && !NO_CHECK.get().contains(modelId)) {
            MEMO.get().keySet().removeIf(k -> k.startsWith(modelId + ":"));
        }
        VERSIONS.get().put(modelId, version);
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType type, boolean withDescendants) {
        checkVersion(modelId);
        String key = modelId + ":n:" + dimNumber + ":" + bizModelId + ":" + viewId + ":" + type + ":" + withDescendants;
        Object value = MEMO.get().get(key);
        if (value == null) {
            Set<String> numbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModelId, viewId, type,
                    withDescendants);
            MEMO.get().put(key, numbers == null ? NULL : numbers);
            return numbers;
        }
        return value == NULL ? null : (Set<String>) value;
    }

    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        checkVersion(modelId);
        String key = modelId + ":w:" + datasetId;
        Object value = MEMO.get().get(key);
        if (value == null) {
            value = DimMembPermHelper.getWriteChecker(modelId, datasetId);
            MEMO.get().put(key, value);
        }
        return (DimMemberPermChecker) value;
    }
}
