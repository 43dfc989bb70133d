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

    public static class RecordsDTO {
        private String vodId;
        private String vodName;
        private String vodPic;
        private String vodRemarks;

        public String getVodId() {
            return vodId;
        }

        public String getVodName() {
            return vodName;
        }

        public String getVodPic() {
            return vodPic;
        }

        public String getVodRemarks() {
            return vodRemarks;
        }
    }
}
