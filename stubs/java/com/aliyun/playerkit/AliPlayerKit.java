// Stand-in for Aliyun's player kit (com.aliyun.playerkit.AliPlayerKit), which is not served here.
// It only records the calls TvApplication makes; playback runs on DKPlayer's served BaseVideoView.
package com.aliyun.playerkit;

import android.content.Context;

import com.aliyun.playerkit.data.PlayerViewType;

public class AliPlayerKit {
    private static Context appContext;
    private static PlayerViewType playerViewType;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setPlayerViewType(PlayerViewType type) {
        playerViewType = type;
    }

    public static PlayerViewType getPlayerViewType() {
        return playerViewType;
    }
}
