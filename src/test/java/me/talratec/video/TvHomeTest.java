/*
 * Exercises TvMainActivity against a TvBackendServer started before and stopped after each test.
 * It covers the category tabs and grid, the per-category cache, error overlays with retry on OK,
 * and the skeleton shown while a category loads. It also covers the start-up guide, the update
 * notice and the exit dialog, and the D-pad focus rules between the top area and the grid. The
 * last test checks a reply that arrives for a tab already left.
 */
package me.talratec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import me.talratec.video.home.TvSkeletonAdapter;
import me.talratec.video.home.TvVodAdapter;
import me.talratec.video.player.TvPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.TvBackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class TvHomeTest {
    private TvBackendServer server;

    @Before
    public void startServer() {
        server = TvBackendServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void homeShowsTabsAndFirstCategoryAndOpensScreens() {
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        RecyclerView tabs = activity.findViewById(R.id.rv_categories);
        RecyclerView grid = activity.findViewById(R.id.rv_vods);
        TvTestHost.idleUntil(() -> vodCount(grid) > 0);

        assertEquals(Arrays.asList("电视剧", "电影", "动漫"), TvScreenViews.cells(tabs));
        // The leading banner section is dropped; the later one stays and its cells span two columns.
        assertEquals(Arrays.asList("西游记|全12集", "红楼梦|全6集", "倚天屠龙记|全8集", "仙剑奇侠传|全9集",
                "射雕英雄传|全8集", "神探狄仁杰|全8集", "三体|全10集", "士兵突击|全8集"), TvScreenViews.cells(grid));
        // Index 5, 神探狄仁杰, still takes one column, while 6 and 7, 三体 and 士兵突击, take two.
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        assertEquals(1, spans.getSpanSize(5));
        assertEquals(2, spans.getSpanSize(6));
        assertEquals(2, spans.getSpanSize(7));

        // Another tab loads its category; going back to the first is served from the cache.
        TvScreenViews.cellAt(tabs, 1).performClick();
        TvTestHost.idleUntil(() -> vodCount(grid) == 9);
        assertEquals("大话西游|HD", TvScreenViews.cells(grid).get(0));
        assertTrue(TvScreenViews.cellAt(tabs, 1).isSelected());
        TvScreenViews.cellAt(tabs, 0).performClick();
        TvTestHost.idleUntil(() -> vodCount(grid) == 8);
        // One request for pid=1 in total, made at start, proves that the return to the first tab
        // read the cache.
        assertEquals(1, server.requests().stream().filter("/v1-0/category/detail?pid=1"::equals).count());

        // Cell 1 is 红楼梦, so the player intent must carry 1002; each top entry then starts its own
        // screen.
        TvScreenViews.cellAt(grid, 1).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("1002", TvScreenViews.vodIdOf(player));
        activity.findViewById(R.id.entry_search).performClick();
        assertEquals(TvSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.entry_history).performClick();
        assertEquals(TvHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.entry_favorite).performClick();
        assertEquals(TvFavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failuresShowTheirHintAndOkRetriesAndEmptyListShowsEmptyText() {
        // The category list fails on the network: OK reloads the list.
        server.stop();
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        View overlay = activity.findViewById(R.id.layout_loading);
        TextView status = activity.findViewById(R.id.tv_status);
        RecyclerView grid = activity.findViewById(R.id.rv_vods);
        TvTestHost.idleUntil(() -> overlay.getVisibility() == View.VISIBLE);
        // The status lists the retry hint, the step that failed and the exception's class name.
        assertEquals("加载失败，按确认键重试\ncategory\nConnectException", status.getText().toString());

        // A new server whose detail path answers 500 lets the list load while the category request
        // fails.
        server = TvBackendServer.start();
        server.override("/v1-0/category/detail", 500, "{}");
        TvScreenViews.pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The list now loads, the category fails with an HTTP error: OK reloads only the category.
        TvTestHost.idleUntil(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("加载失败，按确认键重试\ncategory/detail\nHttpException", status.getText().toString());
        // Three tabs prove that the list did load before the category failed.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_categories)).getAdapter().getItemCount());

        // A new server without the 500 override answers the retry, and only requests made from
        // here on reach it.
        server.stop();
        server = TvBackendServer.start();
        TvScreenViews.pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The skeleton's 15 cells stand in while the category loads.
        assertTrue(grid.getAdapter() instanceof TvSkeletonAdapter);
        assertEquals(15, grid.getAdapter().getItemCount());
        TvTestHost.idleUntil(() -> vodCount(grid) == 8);
        assertEquals(View.GONE, overlay.getVisibility());
        // The only request is the category detail, so OK after a category error reloads the
        // category without fetching the list again.
        assertEquals(Arrays.asList("/v1-0/category/detail?pid=1"), server.requests());

        // An empty category list shows the empty text.
        server.override("/v1-0/category", 200, "{\"status\":200,\"msg\":\"ok\",\"obj\":[]}");
        // A second activity starts under the override, so its list request gets the empty reply.
        TvMainActivity empty = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        View emptyOverlay = empty.findViewById(R.id.layout_loading);
        TvTestHost.idleUntil(() -> emptyOverlay.getVisibility() == View.VISIBLE);
        // For an empty list the same overlay shows the empty text instead of a retry hint.
        assertEquals("暂无内容", ((TextView) empty.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void guideClosesAfterSixSecondsThenUpdateNoticeShowsAndBackAsksBeforeExit() {
        // TvRuntimeConfig is static, so it is reset before the launch; the wait below then depends
        // on the config this activity fetches.
        TvRuntimeConfig.apply(null);
        // The lifecycle is driven step by step, and the time is taken right after resume, when the
        // guide is the latest dialog and still shows its six-second text.
        ActivityController<TvMainActivity> controller = Robolectric.buildActivity(TvMainActivity.class)
                .create().start().postCreate(null).resume();
        long shownAt = SystemClock.uptimeMillis();
        Dialog guide = ShadowDialog.getLatestDialog();
        TextView tip = guide.findViewById(R.id.tv_tip);
        assertEquals("6 秒后自动关闭", tip.getText().toString());
        TvMainActivity activity = controller.visible().get();
        RecyclerView grid = activity.findViewById(R.id.rv_vods);

        // The config (limit on, an update) arrives while the guide shows: the notice waits. Robolectric
        // runs the guide's highlight animation on the first idle, which moves the clock on by seconds.
        TvTestHost.idleUntil(() -> TvRuntimeConfig.isTrialPlayLimitEnabled() && vodCount(grid) == 8);
        long elapsed = SystemClock.uptimeMillis() - shownAt;
        assertTrue(guide.isShowing());
        // The countdown shows 6 minus the whole seconds passed; for example, if elapsed were 2500
        // ms, 2500 / 1000 is 2 and the tip would read 4.
        assertEquals((6 - elapsed / 1000) + " 秒后自动关闭", tip.getText().toString());
        // The guide is still the latest dialog, so the update notice has not been shown yet.
        assertSame(guide, ShadowDialog.getLatestDialog());
        // Brings the total to 5999 ms after the guide appeared, the last moment the tip reads 1;
        // one more ms reaches 6000 and closes it.
        TvTestHost.idleFor(5999 - elapsed);
        assertEquals("1 秒后自动关闭", tip.getText().toString());
        assertTrue(guide.isShowing());
        TvTestHost.idleFor(1);
        assertFalse(guide.isShowing());
        // Once the guide has closed, the update notice that was waiting is the newest dialog.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("发现新版本|最新版本：5.1.0|新增线路切换记忆，修复若干播放问题。|知道了",
                TvScreenViews.texts(notice.findViewById(R.id.layout_update_notice_panel)));
        notice.findViewById(R.id.btn_update_notice_known).performClick();
        assertFalse(notice.isShowing());

        // With focus on the first grid cell, BACK opens the exit dialog instead of finishing.
        TvScreenViews.focus(activity, TvScreenViews.cellAt(grid, 0));
        TvScreenViews.pressKey(activity, KeyEvent.KEYCODE_BACK);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_cancel_exit).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        TvScreenViews.pressKey(activity, KeyEvent.KEYCODE_BACK);
        // The same dialog object shows again, so the activity reuses one exit dialog.
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_confirm_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dpadGoesFromEntriesAndTheTopRowToTheSelectedTabAndTheGridLocksTheTopArea() {
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        RecyclerView tabs = activity.findViewById(R.id.rv_categories);
        RecyclerView grid = activity.findViewById(R.id.rv_vods);
        View search = activity.findViewById(R.id.entry_search);
        TvTestHost.idleUntil(() -> vodCount(grid) == 8);
        TvScreenViews.cellAt(tabs, 1).performClick();
        TvTestHost.idleUntil(() -> vodCount(grid) == 9);

        // From each of the three entries, DOWN lands on the selected tab, index 1, not on the
        // first tab.
        for (int entry : new int[]{R.id.entry_search, R.id.entry_history, R.id.entry_favorite}) {
            assertTrue(TvScreenViews.press(activity, activity.findViewById(entry), KeyEvent.KEYCODE_DPAD_DOWN));
            assertTrue(TvScreenViews.cellAt(tabs, 1).isFocused());
        }
        // In the grid the entries and tabs take no focus; LEFT in the first column is consumed.
        View rowTwo = TvScreenViews.cellAt(grid, 5);
        assertTrue(TvScreenViews.press(activity, rowTwo, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(rowTwo.isFocused());
        // Focus in the grid locks the top area: the search entry stops being focusable and the tab
        // list blocks focus for its children.
        assertFalse(search.isFocusable());
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, tabs.getDescendantFocusability());
        // UP from the top row unlocks them again.
        assertTrue(TvScreenViews.press(activity, TvScreenViews.cellAt(grid, 3), KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(TvScreenViews.cellAt(tabs, 1).isFocused());
        assertTrue(search.isFocusable());
    }

    @Test
    public void aLateReplyForATabLeftBehindIsCachedButNotShown() throws Exception {
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        RecyclerView tabs = activity.findViewById(R.id.rv_categories);
        RecyclerView grid = activity.findViewById(R.id.rv_vods);
        TvTestHost.idleUntil(() -> vodCount(grid) == 8);
        // Kept so the property can be restored once the slow request has been made.
        String base = System.getProperty(TvBackendServer.BASE_URL_PROPERTY);
        // Tab 2's request goes to a socket that answers only after tab 3 has loaded.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty(TvBackendServer.BASE_URL_PROPERTY, "http://127.0.0.1:" + slow.getLocalPort() + "/");
            slow.setSoTimeout(5000);
            TvScreenViews.cellAt(tabs, 1).performClick();
            // accept returns once tab 2's request has connected; the base URL is restored at once
            // so tab 3 goes to the real server.
            try (Socket tabTwo = slow.accept()) {
                System.setProperty(TvBackendServer.BASE_URL_PROPERTY, base);
                TvScreenViews.cellAt(tabs, 2).performClick();
                TvTestHost.idleUntil(() -> vodCount(grid) == 8);
                // The reply is written only now, after tab 3 shows. Content-Length tells the
                // client where the body ends, and Connection: close ends the connection after it.
                byte[] body = "{\"status\":200,\"obj\":[{\"vods\":[{\"vodId\":\"1005\",\"vodName\":\"迟到\"}]}]}"
                        .getBytes(StandardCharsets.UTF_8);
                tabTwo.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                tabTwo.getOutputStream().write(body);
                // The app closes the connection once it has read the reply; the callback follows.
                tabTwo.setSoTimeout(5000);
                // Reading to end of stream waits for the client to close; the 5 s read timeout
                // bounds that wait.
                while (tabTwo.getInputStream().read() != -1) {
                    continue;
                }
            }
        }
        // Sleeps about 1 s in 20 ms steps, calling idleFor(0) each time, so a callback posted from
        // the network thread can run before the checks.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            TvTestHost.idleFor(0);
        }
        // The grid still holds tab 3's eight vods, led by 哪吒闹海, so the late reply did not replace
        // them.
        assertEquals(8, vodCount(grid));
        assertEquals("哪吒闹海|HD", TvScreenViews.cells(grid).get(0));
        TvScreenViews.cellAt(tabs, 1).performClick();
        // Tab 2 now shows the late reply's single vod, and no request for pid=2 reached the
        // server, so the reply was cached.
        assertEquals(Arrays.asList("迟到"), TvScreenViews.cells(grid));
        assertFalse(server.requests().contains("/v1-0/category/detail?pid=2"));
    }

    /**
     * Returns -1 while any other adapter, such as the skeleton, is set, so count waits cannot
     * match the skeleton's 15 cells.
     */
    private static int vodCount(RecyclerView grid) {
        return grid.getAdapter() instanceof TvVodAdapter ? grid.getAdapter().getItemCount() : -1;
    }

}
