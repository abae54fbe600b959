/*
 * Casts its argument to a Map, so any other type throws ClassCastException.
 */
package studio.elrono.babylooks;

import java.util.Map;

import org.json.JSONObject;

/**
 * 把嵌套的Map转成JSON文本
 */

public class JsonUtil {
    public static String toJson(Object object) {
        return new JSONObject((Map) object).toString();
    }
}
