package app.zalrotor.library_network.bean;

import java.util.List;

/**
 * One page of search results.
 */
public class SearchRecordBean {
    private List<RecordsDTO> records;
    private Integer current;
    private Integer pages;

    public List<RecordsDTO> getRecords() {
        return records;
    }

    public Integer getCurrent() {
        return current;
    }

    public Integer getPages() {
        return pages;
    }

    /**
     * A search result carries the same fields as a home section's vod.
     */
    public static class RecordsDTO extends HomeCategoryDetailBean.VodsDTO {
    }
}
