package me.talratec.video;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in tests: runs the main looper the way a device would while replies from the
 * backend stand-in arrive on OkHttp's threads, and gives ShadowMediaPlayer the host's media.
 */
public final class TvTestHost {
    private TvTestHost() {
    }

    /**
     * Idles the main looper until the condition holds; fails after 10 seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Advances the main looper's clock by the given time, running the tasks that come due.
     */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets ShadowMediaPlayer play any URL as media of the given duration.
     */
    public static void registerMedia(long durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }
}
