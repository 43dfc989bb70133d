/*
 * Turns a player header setting into an ordered header map. A JSON object gives one entry per
 * usable key, while any other text, or an object that fails to parse, becomes a single User-Agent
 * value.
 */
package app.zalrotor.module_base.utils;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PlayerHeaderUtils {
    private PlayerHeaderUtils() {
    }

    /**
     * Returns a new map on every path, and it is empty for null or blank input.
     */
    public static Map<String, String> parsePlayerHeaders(String headerJson) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (TextUtils.isEmpty(headerJson)) {
            return headers;
        }

        String rawHeaders = headerJson.trim();
        if (rawHeaders.isEmpty()) {
            return headers;
        }

        // Only the outer braces are checked, so text such as {a} passes here, makes JSONObject
        // throw, and falls through to the User-Agent fallback.
        if (isJsonObjectString(rawHeaders)) {
            try {
                JSONObject jsonObject = new JSONObject(rawHeaders);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Null values, empty keys and values that are blank after trimming are
                    // skipped, and numbers become text, so {"X-Id": 5} gives X-Id=5. A valid
                    // object with nothing usable returns an empty map, not the fallback.
                    if (!TextUtils.isEmpty(key) && !jsonObject.isNull(key)) {
                        String value = String.valueOf(jsonObject.opt(key)).trim();
                        if (!value.isEmpty()) {
                            headers.put(key, value);
                        }
                    }
                }
                LogUtils.i("Player url headers parsed, count=" + headers.size() + ", keys=" + headers.keySet());
                return headers;
            } catch (Exception e) {
                LogUtils.i("Player url headers parse failed: " + e.getMessage());
            }
        }

        // Not a JSON object: treat the whole value as the User-Agent
        headers.put("User-Agent", rawHeaders);
        LogUtils.i("Player url header fallback as user-agent");
        return headers;
    }

    private static boolean isJsonObjectString(String content) {
        return content.startsWith("{") && content.endsWith("}");
    }
}
