package me.talratec.video.player;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.talratec.video.R;
import me.talratec.video.TvRuntimeConfig;
import me.talratec.video.TvTestHost;
import stub.backend.TvBackendServer;

import static me.talratec.video.player.TvPlayerTest.startPlayer;
import static me.talratec.video.player.TvPlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Fullscreen playback driven by remote keys: enter, seek, the setting panel and leaving again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TvPlayerFullscreenTest {
    private TvBackendServer server;
    private TvPlayerActivity activity;

    @Before
    public void setUp() {
        server = TvBackendServer.start();
        TvRuntimeConfig.apply(null);
        TvTestHost.registerMedia(40 * 60 * 1000L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void okEntersFullscreenKeysSeekAndSettingsChangeTheSummary() {
        activity = startPlayer("1001", "西游记");
        CurrentAliyunVideoView video = activity.findViewById(R.id.video_view);
        TvTestHost.idleUntil(video::isPlaying);
        TvTestHost.idleFor(2000L);
        video.requestFocus();

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, visibility(R.id.layout_top_bar));
        assertEquals(View.GONE, visibility(R.id.layout_right_panel));
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_overlay_info));
        assertEquals("西游记   第1集", text(activity, R.id.tv_player_overlay_title));
        assertTrue(video.isPlaying());

        long start = video.getCurrentPosition();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        TvTestHost.idleFor(200L);
        assertNear(start + 15000L, video.getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        TvTestHost.idleFor(200L);
        assertNear(start, video.getCurrentPosition());

        // Down opens the panel on the episode tab; the aspect option changes the summary.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_setting_options));
        assertEquals("当前共12集，当前第1集", text(activity, R.id.tv_player_speed_summary));
        activity.findViewById(R.id.tab_aspect_container).performClick();
        assertEquals("当前画面比例为：自适应(默认)", text(activity, R.id.tv_player_speed_summary));
        clickOption(1);
        assertEquals("当前画面比例为：16:9", text(activity, R.id.tv_player_speed_summary));
        assertEquals(View.GONE, visibility(R.id.layout_player_setting_options));

        key(KeyEvent.KEYCODE_MENU);
        activity.findViewById(R.id.tab_speed_container).performClick();
        assertEquals("当前播放速度为：1.0X", text(activity, R.id.tv_player_speed_summary));
        clickOption(3);
        assertEquals("当前播放速度为：1.50X", text(activity, R.id.tv_player_speed_summary));

        // BACK first closes the open panel, then leaves fullscreen.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_setting_options));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, visibility(R.id.layout_player_setting_options));
        assertEquals(View.GONE, visibility(R.id.layout_top_bar));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(R.id.layout_top_bar));
        assertEquals(View.GONE, visibility(R.id.layout_player_speed_panel));
        assertFalse(activity.isFinishing());
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void clickOption(int position) {
        TvTestHost.idleFor(50L);
        RecyclerView options = activity.findViewById(R.id.rv_player_speed);
        options.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void assertNear(long expected, long actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 1500L);
    }
}
