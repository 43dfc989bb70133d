/*
 * Static, non-final strings for sharing and link settings plus a download tag, writable from
 * anywhere in the app.
 */
package app.zalrotor.module_base.utils;

public class Config {
    public static String PRIVACY_URL = "";
    public static String SHARE_URL = "";
    public static String QQ_URL = "";
    public static String TV_AUTH_URL = "";
    public static String DOWNLOAD_TAG = "lzm3u8";
}
