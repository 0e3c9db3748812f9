// Stand-in for the xuexiang XUtil library (not served by the registry): JSON helpers, here handed
// on to Gson.
package com.xuexiang.xutil.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** Returns null when json is empty or is not valid JSON for classOfT. */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return GSON.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            Log.w("JsonUtil", "fromJson failed", e);
            return null;
        }
    }
}
