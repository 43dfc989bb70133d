/*
 * Holds one section of the category detail payload as Gson fills it: a section name and id, plus
 * the vods it lists, each with an id, name, picture and remark, all read through getters.
 */
package app.zalrotor.library_network.bean;

import java.util.List;

/**
 * One section of a category's home content.
 */
public class HomeCategoryDetailBean {
    private String typeName;
    private String typeExtendId;
    /**
     * Gson leaves this null when the reply has no vods field, so callers check before iterating.
     */
    private List<VodsDTO> vods;

    public String getTypeName() {
        return typeName;
    }

    public String getTypeExtendId() {
        return typeExtendId;
    }

    public List<VodsDTO> getVods() {
        return vods;
    }

    public static class VodsDTO {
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
