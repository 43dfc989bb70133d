/*
 * Holds the payload of the app config call as Gson fills it: two nested groups of plain fields,
 * each read through a getter, with no logic of its own.
 */
package app.zalrotor.library_network.bean;

/**
 * App config: the trial play limit switch and the update notice.
 */
public class ConfigBean {
    private IosConfigDTO iosConfig;
    private UpdateDTO update;

    public IosConfigDTO getIosConfig() {
        return iosConfig;
    }

    public UpdateDTO getUpdate() {
        return update;
    }

    public static class IosConfigDTO {
        private String tvAuthStatus;
        private String tvAuthUrl;

        public String getTvAuthStatus() {
            return tvAuthStatus;
        }

        public String getTvAuthUrl() {
            return tvAuthUrl;
        }
    }

    public static class UpdateDTO {
        /**
         * Boxed, so a reply without this flag leaves it null rather than false; callers must check
         * for null before unboxing it.
         */
        private Boolean isUpdate;
        private String newVersion;
        private String updateDesc;

        public Boolean getIsUpdate() {
            return isUpdate;
        }

        public String getNewVersion() {
            return newVersion;
        }

        public String getUpdateDesc() {
            return updateDesc;
        }
    }
}
