package me.talratec.video.home;

/**
 * One cell of a video grid: a vod with the section it came from and a short remark.
 */
public class TvVodItem {
    private final boolean banner;
    private final String categoryName;
    private final String vodId;
    private final String vodName;
    private final String vodPic;
    private final String remark;

    public TvVodItem(boolean banner, String categoryName, String vodId, String vodName, String vodPic, String remark) {
        this.banner = banner;
        this.categoryName = categoryName;
        this.vodId = vodId;
        this.vodName = vodName;
        this.vodPic = vodPic;
        this.remark = remark;
    }

    public boolean isBanner() {
        return banner;
    }

    public String getVodId() {
        return vodId;
    }

    public String getVodName() {
        return vodName;
    }

    public String getVodPic() {
        return vodPic;
    }

    public String getRemark() {
        return remark;
    }
}
