// Stand-in for Tencent's MMKV (com.tencent.mmkv.MMKV): the served library's native part can't load
// on the JVM. This small store keeps the called members on SharedPreferences ("mmkv_default"), so
// what is stored outlives the instance and the process, as with MMKV.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class MMKV {
    private static Context appContext;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(appContext.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE));
    }

    /**
     * Keeps the set's iteration order (a JSON array), which SharedPreferences' string sets lose.
     */
    public boolean encode(String key, Set<String> value) {
        prefs.edit().putString(key, new JSONArray(value).toString()).commit();
        return true;
    }

    public Set<String> decodeStringSet(String key) {
        String raw = prefs.getString(key, null);
        if (raw == null) {
            return null;
        }
        Set<String> set = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
        } catch (JSONException e) {
            return null;
        }
        return set;
    }
}
