/*
 * Static advertising settings: an ID string and an on/off flag for each ad placement, a timeout,
 * and three full-video integers.
 */
package app.zalrotor.module_base.utils;

public class AdsConfig {
    /**
     * All fields but AD_TIME_OUT are non-final, so other code can replace them at run time; every
     * status flag starts false.
     */
    public static String APP_ADS_FLAVOR = "";   //广告渠道
    public static String APP_ADS_ID = "YOUR_ADS_APP_ID";
    public static String APP_SPLASH_ADS_ID = "YOUR_SPLASH_ADS_ID";
    public static String APP_BANNER_ADS_ID = "YOUR_BANNER_ADS_ID";
    public static String APP_FULL_INSERT_ADS_ID = "YOUR_FULL_INSERT_ADS_ID";
    public static String APP_FLOW_ADS_ID = "";
    public static String APP_REWARDED_ADS_ID = "";
    public static String APP_HOME_INSERT_ADS_ID = "YOUR_HOME_INSERT_ADS_ID";
    public static boolean APP_SPLASH_ADS_STATUS = false;
    public static boolean APP_BANNER_ADS_STATUS = false;
    public static boolean APP_FULL_INSERT_ADS_STATUS = false;
    public static boolean APP_FLOW_ADS_STATUS = false;
    public static boolean APP_REWARDED_ADS_STATUS = false;
    public static boolean APP_HOME_INSERT_ADS_STATUS = false;
    /**
     * This is the only constant in the class, and this code states no unit for it.
     */
    public static final int AD_TIME_OUT = 3000;

    public static int FULL_VIDEO_POS_X = 2;
    public static int FULL_VIDEO_POS_Y = 150;
    public static int FULL_VIDEO_PB = 3;
}
