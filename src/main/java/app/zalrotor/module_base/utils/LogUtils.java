/*
 * Logging wrapper that writes under one fixed tag; e, d, v and w each return at once unless
 * isDebuggable is true, and as written it returns false.
 */
package app.zalrotor.module_base.utils;

import android.util.Log;

public class LogUtils {
    static String TAG = "LUDENG_TAG";
    public static void e(String msg) {
        if (!isDebuggable()) {
            return;
        } else {
            Log.e(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (!isDebuggable()) {
            return;
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (!isDebuggable()) {
            return;
        } else {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (!isDebuggable()) {
            return;
        } else {
            Log.w(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (msg.length() > 3072) {
            while (msg.length() > 3072) {
                String sub = msg.substring(0, 3072);
                // String.replace drops every occurrence of the chunk, not only the leading one, so
                // a single pass can remove more than 3072 characters.
                msg = msg.replace(sub, "");
            }
        }
    }

    public static boolean isDebuggable() {
        return false;
    }
}
