package me.talratec.video;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.huan.ketingjianshen";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 50001;
    public static final String VERSION_NAME = "5.0.1";
}
