package app.zalrotor.library_network.bean;

/**
 * Activation status of this device (looked up by its uuid).
 */
public class RewardedAdStatusBean {
    private boolean played;

    public boolean isPlayed() {
        return played;
    }
}
