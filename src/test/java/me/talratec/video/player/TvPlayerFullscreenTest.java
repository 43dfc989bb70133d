/*
 * Tests fullscreen playback in TvPlayerActivity against a local backend. Each test starts the
 * player for item 1001 and waits for CurrentAliyunVideoView to play the 40-minute media registered
 * in setUp. It then sends key events to the activity or touch events to the video view, and checks
 * views' visibility and text. setUp applies a null config, so the trial limit is off and only
 * fullscreen behaviour is under test.
 */
package me.talratec.video.player;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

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

import static me.talratec.video.player.TvPlayerTest.clickChip;
import static me.talratec.video.player.TvPlayerTest.startPlayer;
import static me.talratec.video.player.TvPlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Fullscreen playback driven by remote keys and touch: enter, seek, the overlay, the setting
 * panel, the download hint and leaving again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TvPlayerFullscreenTest {
    private TvBackendServer server;
    private TvPlayerActivity activity;

    @Before
    public void setUp() {
        server = TvBackendServer.start();
        // A null config turns the trial limit off, so the five minutes of playback in the hint
        // test runs without a limit dialog.
        TvRuntimeConfig.apply(null);
        // 40 minutes of media leaves room for the 15 s and 60 s seeks and for two 5-minute hint
        // windows without reaching the end.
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
        // Two seconds of playback give a start position to seek back to.
        TvTestHost.idleFor(2000L);
        // The video view gets focus before the centre key is sent.
        video.requestFocus();

        // In fullscreen the top bar and right panel hide, the overlay shows the title with the
        // episode, and playback keeps running.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, visibility(R.id.layout_top_bar));
        assertEquals(View.GONE, visibility(R.id.layout_right_panel));
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_overlay_info));
        assertEquals("西游记   第1集", text(activity, R.id.tv_player_overlay_title));
        assertTrue(video.isPlaying());

        long start = video.getCurrentPosition();
        // RIGHT and LEFT each seek 15 s. The 200 ms wait lets the seek take effect before the
        // position is read, and assertNear allows 1.5 s of difference.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        TvTestHost.idleFor(200L);
        assertNear(start + 15000L, video.getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        TvTestHost.idleFor(200L);
        assertNear(start, video.getCurrentPosition());

        // Down opens the panel on the episode tab; the aspect option changes the summary.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The panel opens on the episode tab, whose summary gives a total of 12 episodes and
        // episode 1 as current.
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_setting_options));
        assertEquals("当前共12集，当前第1集", text(activity, R.id.tv_player_speed_summary));
        activity.findViewById(R.id.tab_aspect_container).performClick();
        assertEquals("当前画面比例为：自适应(默认)", text(activity, R.id.tv_player_speed_summary));
        // On the aspect tab, option 1 is 16:9; picking an option also closes the panel.
        clickOption(1);
        assertEquals("当前画面比例为：16:9", text(activity, R.id.tv_player_speed_summary));
        assertEquals(View.GONE, visibility(R.id.layout_player_setting_options));

        // MENU reopens the panel. Option 3 on the speed tab is 1.5x, shown with two decimals,
        // while the default is shown with one.
        key(KeyEvent.KEYCODE_MENU);
        activity.findViewById(R.id.tab_speed_container).performClick();
        assertEquals("当前播放速度为：1.0X", text(activity, R.id.tv_player_speed_summary));
        clickOption(3);
        assertEquals("当前播放速度为：1.50X", text(activity, R.id.tv_player_speed_summary));

        // BACK first closes the open panel, then leaves fullscreen.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_setting_options));
        // The first BACK closes the panel but stays in fullscreen; the second leaves fullscreen
        // without finishing the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, visibility(R.id.layout_player_setting_options));
        assertEquals(View.GONE, visibility(R.id.layout_top_bar));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, visibility(R.id.layout_top_bar));
        assertEquals(View.GONE, visibility(R.id.layout_player_speed_panel));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void touchEntersFullscreenSwipeSeeksOverlayHidesAndMenuTogglesThePanel() {
        activity = startPlayer("1001", "西游记");
        CurrentAliyunVideoView video = activity.findViewById(R.id.video_view);
        TvTestHost.idleUntil(video::isPlaying);
        // A tap, down and up at the same point with no move, enters fullscreen just as the centre
        // key does.
        touch(video, MotionEvent.ACTION_DOWN, 100f);
        touch(video, MotionEvent.ACTION_UP, 100f);
        assertEquals(View.GONE, visibility(R.id.layout_top_bar));
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_overlay_info));

        // Half the width to the right on a 40-min video: min(120 s, 40 min / 5) / 2 = +60 s.
        TvTestHost.idleFor(1000L);
        long start = video.getCurrentPosition();
        // The swipe ends half the view's width to the right of where it starts, whatever size the
        // view gets.
        touch(video, MotionEvent.ACTION_DOWN, 100f);
        touch(video, MotionEvent.ACTION_MOVE, 100f + video.getWidth() / 2f);
        touch(video, MotionEvent.ACTION_UP, 100f + video.getWidth() / 2f);
        TvTestHost.idleFor(200L);
        assertNear(start + 60000L, video.getCurrentPosition());

        // The overlay hides 5 s after the last interaction while playing, not while paused.
        TvTestHost.idleFor(4500L);
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_overlay_info));
        TvTestHost.idleFor(1000L);
        assertEquals(View.GONE, visibility(R.id.layout_player_overlay_info));
        assertEquals(View.GONE, visibility(R.id.layout_player_overlay_title));
        // Once paused, 6 s goes past the hide delay, yet the overlay stays.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        TvTestHost.idleFor(6000L);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_overlay_info));

        // MENU toggles the panel; closing it leaves the overlay visible.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_setting_options));
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, visibility(R.id.layout_player_setting_options));
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_overlay_info));
    }

    @Test
    public void downloadHintShowsInFullscreenForThirtySecondsEveryFiveMinutes() {
        activity = startPlayer("1001", "西游记");
        CurrentAliyunVideoView video = activity.findViewById(R.id.video_view);
        TvTestHost.idleUntil(video::isPlaying);
        assertEquals(View.GONE, visibility(R.id.layout_player_download_hint));
        // Here fullscreen is entered through the button. The hint appears on entry and its count
        // drops by one each second from 30.
        activity.findViewById(R.id.tv_action_fullscreen).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_download_hint));
        assertEquals("30秒", text(activity, R.id.tv_player_download_countdown));
        TvTestHost.idleFor(1000L);
        assertEquals("29秒", text(activity, R.id.tv_player_download_countdown));
        // 1 s plus 29.5 s is 30.5 s after entry, past the 30 s window.
        TvTestHost.idleFor(29500L);
        assertEquals(View.GONE, visibility(R.id.layout_player_download_hint));

        // Limit off (setUp), so playback goes on to the next window at 5 minutes.
        TvTestHost.idleFor(270000L);
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.layout_player_download_hint));
        TvTestHost.idleFor(10000L);
        assertEquals("20秒", text(activity, R.id.tv_player_download_countdown));
        TvTestHost.idleFor(20000L);
        assertEquals(View.GONE, visibility(R.id.layout_player_download_hint));
    }

    /**
     * Only a key down is sent; these checks rely on the activity acting on the down event alone.
     */
    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void clickOption(int position) {
        clickChip(activity, R.id.rv_player_speed, position);
    }

    private void touch(View view, int action, float x) {
        // Every event uses time 0 and y = 100, so only x and the action vary. The event is
        // recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0L, 0L, action, x, 100f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void assertNear(long expected, long actual) {
        // The 1.5 s margin covers playback time that passes between the seek and the read.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 1500L);
    }
}
