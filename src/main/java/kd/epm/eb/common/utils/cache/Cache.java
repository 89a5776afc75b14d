package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared key/value store of the process, used for version stamps and flags (e.g. the rule
 * cache version of a business model).
 */
public class Cache {

    private static final Cache INSTANCE = new Cache();

    /**
     * ConcurrentHashMap throws on a null key or value, which is why get and remove ignore a null
     * key and set turns a null value into a removal.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private Cache() {
    }

    public static Cache get() {
        return INSTANCE;
    }

    /**
     * The value under the key, or null.
     */
    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    /**
     * Stores the value; null removes the key.
     */
    public void set(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }
}
