/*
 * Turns any object into JSON text through fastjson's static serializer.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects.
 */
public class JSONUtils {

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
