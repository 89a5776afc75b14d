package kd.epm.eb.common.cache.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns values: equal values given to valueOf come back as one shared instance, so large member
 * sets share their strings and numbers.
 */
public class ObjectCache {

    private final Map<Object, Object> values = new ConcurrentHashMap<>(256);

    public ObjectCache() {
    }

    /** A new cache for one piece of work. */
    public static ObjectCache get() {
        // A new instance on each call: values are shared only within one instance.
        return new ObjectCache();
    }

    @SuppressWarnings("unchecked")
    public <T> T valueOf(T value) {
        if (value == null) {
            return null;
        }
        // Returns the instance stored first among equal values. Null returns null because
        // ConcurrentHashMap takes no null keys.
        return (T) values.computeIfAbsent(value, v -> v);
    }
}
