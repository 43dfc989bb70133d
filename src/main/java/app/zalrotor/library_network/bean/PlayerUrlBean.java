package app.zalrotor.library_network.bean;

public class PlayerUrlBean {
    private String url;
    /** A plain User-Agent or a JSON object of request headers. */
    private String userAgent;

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
