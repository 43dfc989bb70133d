// Stand-in for Umeng's analytics SDK (com.umeng.commonsdk.UMConfigure), which is not served here.
// It keeps the calls TvApplication makes and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    private static boolean initialized;

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initialized = true;
    }

    public static boolean isInit() {
        return initialized;
    }
}
