// Stand-in for Aliyun's player kit view type (com.aliyun.playerkit.data.PlayerViewType), not served here.
package com.aliyun.playerkit.data;

public enum PlayerViewType {
    DISPLAY_VIEW
}
