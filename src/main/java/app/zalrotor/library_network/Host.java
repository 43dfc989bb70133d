package app.zalrotor.library_network;

/**
 * Values sent with every API request, and the API base URL.
 */
public class Host {
    /** The app id of the TV build. */
    public static final String TV_APP_ID = "tv";
    /** Points the app at its backend, e.g. "http://127.0.0.1:8080/". */
    public static final String BASE_URL_PROPERTY = "tv.api.base";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    public static String APP_VERSION = "";
    public static String CURRENT_APP_ID = "";
    public static String UUID = "";

    /**
     * Read on each call, so a changed property takes effect for the next request.
     */
    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }
}
