/*
 * Holds static switches taken from the config response. apply marks the config as loaded and sets
 * the trial QR content and the trial play limit. The limit is on only when tvAuthStatus, trimmed
 * and lowercased, equals "true" and the trimmed tvAuthUrl is not empty.
 */
package me.talratec.video;

import android.text.TextUtils;

import app.zalrotor.library_network.bean.ConfigBean;

/**
 * Runtime switches parsed from app config response.
 */
public final class TvRuntimeConfig {
    private static boolean loaded;
    private static boolean trialPlayLimitEnabled;
    private static String trialQrContent = "";

    private TvRuntimeConfig() {
    }

    public static void apply(ConfigBean config) {
        loaded = true;
        // A null config or iOS section still marks the config as loaded, but it leaves the QR
        // content empty and the limit off.
        ConfigBean.IosConfigDTO iosConfig = config == null ? null : config.getIosConfig();
        String tvAuthStatus = iosConfig == null ? null : iosConfig.getTvAuthStatus();
        String tvAuthUrl = iosConfig == null ? null : iosConfig.getTvAuthUrl();

        trialQrContent = tvAuthUrl == null ? "" : tvAuthUrl.trim();
        // The QR check reads the value assigned just above, so a status of " TRUE " with a blank
        // URL still leaves the limit off.
        trialPlayLimitEnabled = "true".equals(tvAuthStatus == null ? null : tvAuthStatus.trim().toLowerCase())
                && isTrialQrContentValid();
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isTrialPlayLimitEnabled() {
        return trialPlayLimitEnabled;
    }

    public static String getTrialQrContent() {
        return trialQrContent;
    }

    public static boolean isTrialQrContentValid() {
        return !TextUtils.isEmpty(trialQrContent);
    }
}
