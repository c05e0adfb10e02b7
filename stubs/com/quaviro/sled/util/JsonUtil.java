// Stand-in for the host chat app's JSON helper.
package com.quaviro.sled.util;

import org.json.JSONObject;

public class JsonUtil {
    public static long getLong(JSONObject object, String key, long defaultValue) {
        return object.optLong(key, defaultValue);
    }
}
