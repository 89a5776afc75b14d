package kd.epm.eb.common.utils.base;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * JSON reading and writing.
 */
public class JsonUtils {

    public static String getJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * Reads the JSON text as the class; null or blank text gives null.
     */
    public static <T> T readValue(String json, Class<T> type) {
        // Blank text gives null instead of a parse error.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /**
     * Reads the JSON text as the generic type the reference names; null or blank text gives null.
     */
    public static <T> T readValue(String json, TypeReference<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // Only the Java type is taken from the Jackson reference; fastjson does the parsing.
        return JSON.parseObject(json, type.getType());
    }
}
