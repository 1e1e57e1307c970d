package ru.privara.gmnetworking.json;

import org.json.JSONObject;

/**
 * Reads values from a JSONObject; a missing or mistyped key gives the type's default.
 */
public class CommonJSONUtils {

    public static int readJSONInt(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    public static long readJSONLong(JSONObject json, String key) {
        return json.optLong(key, 0L);
    }

    public static double readJSONDouble(JSONObject json, String key) {
        return json.optDouble(key, 0.0);
    }

    public static String readJSONString(JSONObject json, String key) {
        return json.optString(key, "");
    }

    public static boolean readJSONBoolean(JSONObject json, String key) {
        return json.optBoolean(key, false);
    }
}
