/*
 * Holds the payload of the vod detail call as Gson fills it: the descriptive text fields of one
 * vod and its list of play channels, each channel with a name, a code and episode names, all read
 * through getters.
 */
package app.zalrotor.library_network.bean;

import java.util.List;

public class PlayVodDetailBean {
    private String vodName;
    private String vodClass;
    private String vodArea;
    private String vodYear;
    private String vodActor;
    private String vodRemarks;
    private String vodSerial;
    private String vodBlurb;
    /**
     * Gson leaves this null when the reply has no playChannels field, so callers check before
     * reading the first channel.
     */
    private List<PlayChannelsDTO> playChannels;

    public String getVodName() {
        return vodName;
    }

    public String getVodClass() {
        return vodClass;
    }

    public String getVodArea() {
        return vodArea;
    }

    public String getVodYear() {
        return vodYear;
    }

    public String getVodActor() {
        return vodActor;
    }

    public String getVodRemarks() {
        return vodRemarks;
    }

    public String getVodSerial() {
        return vodSerial;
    }

    public String getVodBlurb() {
        return vodBlurb;
    }

    public List<PlayChannelsDTO> getPlayChannels() {
        return playChannels;
    }

    /**
     * A play source: its name, the code sent with play URL requests and the episode names.
     */
    public static class PlayChannelsDTO {
        private String name;
        private String code;
        private List<String> serial;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public List<String> getSerial() {
            return serial;
        }
    }
}
