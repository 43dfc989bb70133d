/*
 * Tests the trial-play limit in TvPlayerActivity. The config is fetched from the local backend
 * through the app's API service and applied to TvRuntimeConfig before the player starts; then
 * looper time runs just past five minutes of playback. With the config as served, playback pauses
 * behind a dialog, and the test checks its QR code, activation check and exit button. With the
 * status overridden to false, playback goes on and no dialog shows.
 */
package me.talratec.video.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.zalrotor.library_network.Host;
import app.zalrotor.library_network.HttpHelper;
import app.zalrotor.library_network.bean.ConfigBean;
import me.talratec.video.R;
import me.talratec.video.TvRuntimeConfig;
import me.talratec.video.TvTestHost;
import me.talratec.video.home.TvResponseParser;
import stub.backend.TvBackendServer;

import static me.talratec.video.player.TvPlayerTest.startPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The trial limit with the config the stand-in serves (limit on, device not activated) and with
 * the limit switched off there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TvPlayerLimitTest {
    /**
     * Both tests advance 5 s past this mark so the limit check has had time to run.
     */
    private static final long FIVE_MINUTES_MS = 5 * 60 * 1000L;
    private TvBackendServer server;

    @Before
    public void setUp() {
        server = TvBackendServer.start();
        TvTestHost.registerMedia(40 * 60 * 1000L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pastFiveMinutesPlaybackPausesBehindTheLimitDialog() throws Exception {
        // The config is applied before the player starts, so the limit is already set during
        // playback.
        applyServerConfig();
        TvPlayerActivity activity = startPlayer("1001", "西游记");
        CurrentAliyunVideoView video = activity.findViewById(R.id.video_view);
        TvTestHost.idleUntil(video::isPlaying);
        TvTestHost.idleFor(FIVE_MINUTES_MS + 5000L);

        // getLatestDialog gives the most recently shown dialog, which here is the limit dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(video.isPlaying());
        // The pause happens past five minutes, and the entry saved under history_1001 in
        // tv_play_history also holds a position past five minutes.
        long pausedAt = video.getCurrentPosition();
        assertTrue(pausedAt > FIVE_MINUTES_MS);
        JSONObject saved = new JSONObject(activity.getSharedPreferences("tv_play_history", Context.MODE_PRIVATE)
                .getString("history_1001", "{}"));
        assertTrue(saved.getLong("positionMs") > FIVE_MINUTES_MS);
        // The QR code holds the configured auth URL with the device UUID as the uuid parameter;
        // decodeQr reads it back from the image.
        assertEquals("http://127.0.0.1/auth?uuid=" + Host.UUID, decodeQr(dialog.findViewById(R.id.iv_play_limit_qr)));

        // "已激活" asks the stand-in, which answers not activated: the dialog says so and playback
        // stays paused.
        TextView activated = dialog.findViewById(R.id.btn_play_limit_activated);
        assertEquals("已激活", activated.getText().toString());
        // The click sends a request to the activation path. The inline message appears only once
        // the reply is handled, so the test idles until it is visible.
        activated.performClick();
        TextView message = dialog.findViewById(R.id.tv_play_limit_inline_toast);
        TvTestHost.idleUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("尚未完成免费授权激活，请扫码下载手机端完成授权", message.getText().toString());
        assertTrue(server.requests().contains("/v1-0/user/activation"));
        // Three seconds later the dialog is still showing and the position has not moved, so the
        // not-activated reply neither closes the dialog nor resumes playback.
        TvTestHost.idleFor(3000L);
        assertTrue(dialog.isShowing());
        assertFalse(video.isPlaying());
        assertEquals(pausedAt, video.getCurrentPosition());

        // Exit closes the dialog and finishes the activity.
        dialog.findViewById(R.id.btn_play_limit_exit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheLimitOffInTheConfigPlaybackGoesOn() throws Exception {
        // The override swaps the config reply before it is fetched. The status becomes false and
        // the auth URL stays the same, so only the status differs from the first test.
        server.override("/v1-0/app/config", 200, "{\"status\":200,\"msg\":\"ok\",\"obj\":{\"iosConfig\":"
                + "{\"tvAuthStatus\":\"false\",\"tvAuthUrl\":\"http://127.0.0.1/auth\"}}}");
        applyServerConfig();
        TvPlayerActivity activity = startPlayer("1001", "西游记");
        CurrentAliyunVideoView video = activity.findViewById(R.id.video_view);
        TvTestHost.idleUntil(video::isPlaying);
        TvTestHost.idleFor(FIVE_MINUTES_MS + 5000L);

        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() > FIVE_MINUTES_MS);
        // Either no dialog at all or one that is not showing counts as no limit.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    /** Loads the config from the stand-in as the home screen does. */
    private static void applyServerConfig() throws Exception {
        // Retrofit's execute runs the call synchronously, so the config is applied before this
        // method returns.
        TvRuntimeConfig.apply(TvResponseParser.parseObject(
                HttpHelper.getApiService().getAppConfig().execute().body(), ConfigBean.class));
    }

    private static String decodeQr(ImageView view) throws Exception {
        // The QR image must be a BitmapDrawable; its pixels are copied row by row into an array of
        // width × height ARGB values.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // PURE_BARCODE tells ZXing the image holds only an unrotated code, so the reader skips
        // searching the image for it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
