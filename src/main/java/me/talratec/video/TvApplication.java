/*
 * Sets up process-wide services when the app starts: the network helper gets the application
 * context, shared Host fields get the app version, the TV app ID and a device UUID, MMKV storage
 * is initialized, the player kit is set to a display view, and analytics is pre-initialized and
 * then initialized.
 */
package me.talratec.video;

import android.app.Application;
import android.content.SharedPreferences;

import app.zalrotor.library_network.Host;
import app.zalrotor.library_network.HttpHelper;

import com.aliyun.playerkit.AliPlayerKit;
import com.aliyun.playerkit.data.PlayerViewType;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.UMConfigure;

import java.util.UUID;

public class TvApplication extends Application {
    private static final String PREFS_TV_BOOTSTRAP = "tv_bootstrap";
    private static final String KEY_UUID = "uuid";

    @Override
    public void onCreate() {
        super.onCreate();
        HttpHelper.setContext(this);
        Host.APP_VERSION = BuildConfig.VERSION_NAME;
        Host.CURRENT_APP_ID = Host.TV_APP_ID;
        MMKV.initialize(this);
        initUuid();
        AliPlayerKit.init(this);
        AliPlayerKit.setPlayerViewType(PlayerViewType.DISPLAY_VIEW);
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "TK");
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "TK",
                1, "");
    }

    /**
     * Reuses the UUID kept in private preferences. A missing or blank value is replaced by a new
     * random UUID, saved with apply(), so later launches read the same ID. Host.UUID is set in
     * both cases.
     */
    private void initUuid() {
        SharedPreferences sp = getSharedPreferences(PREFS_TV_BOOTSTRAP, MODE_PRIVATE);
        String uuid = sp.getString(KEY_UUID, null);
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UUID, uuid).apply();
        }
        Host.UUID = uuid;
    }
}
