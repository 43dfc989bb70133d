/*
 * Robolectric tests that start TvPlayerActivity against a TvBackendServer on 127.0.0.1. They check
 * what the screen shows, which play-URL requests it sends and which URL and headers reach the
 * video view. setUp gives each test a fresh server, so its request log and path overrides never
 * carry over from one test to the next. The played URL and headers are read by reflection from
 * BaseVideoView's private fields. Play-URL parameters are read from the server's request log in
 * the order they were sent.
 */
package me.talratec.video.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import me.talratec.video.R;
import me.talratec.video.TvFavoriteActivity;
import me.talratec.video.TvHistoryActivity;
import me.talratec.video.TvMainActivity;
import me.talratec.video.TvRuntimeConfig;
import me.talratec.video.TvSearchActivity;
import me.talratec.video.TvScreenViews;
import me.talratec.video.TvTestHost;
import me.talratec.video.favorite.TvFavoriteStore;
import stub.backend.TvBackendServer;
import xyz.doikki.videoplayer.player.BaseVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen against the backend stand-in: detail, play URL, resume, history, next
 * episode, source switch, favourite, share, top bar and the load errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TvPlayerTest {
    /**
     * These are the expected User-Agent values for the hd and bk sources; the played headers must
     * carry the one that belongs to the selected source.
     */
    private static final String HD_UA = "TvPlayer/5.0 (Linux; Android TV)";
    private static final String BK_UA = "Mozilla/5.0 (Linux; Android 10) TvPlayer/5.0";
    private TvBackendServer server;

    @Before
    public void setUp() {
        // start() also points the tv.api.base system property at this server's port, so it has to
        // run before any activity is built.
        server = TvBackendServer.start();
        // Limit off here; TvPlayerLimitTest covers it.
        TvRuntimeConfig.apply(null);
        // Each test starts with 30 * 60 * 1000 = 1,800,000 ms, so no episode ends during waits of
        // up to 7 s; the first test registers 20000 ms instead so it can reach an episode's end.
        TvTestHost.registerMedia(30 * 60 * 1000L);
    }

    @After
    public void tearDown() {
        // Stopping frees the port; the system property keeps the old address until the next setUp
        // replaces it.
        server.stop();
    }

    @Test
    public void detailLoadsAndEpisodesPlayInOrderWithTheirHeaders() {
        // With 20000 ms here, idling 21000 ms below passes the end of episode 1.
        TvTestHost.registerMedia(20000L);
        TvPlayerActivity activity = startPlayer("1001", "西游记");
        // setup() returns before the detail and the play URL have arrived, so the test waits for
        // the first URL instead of reading it at once.
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/hd/1.mp4".equals(playedUrl(activity)));

        assertEquals("西游记", text(activity, R.id.tv_player_title));
        assertEquals("类型：古装 / 大陆 / 1986", text(activity, R.id.tv_player_meta));
        assertTrue(text(activity, R.id.tv_player_cast).startsWith("主演：六小龄童"));
        assertEquals("选集 / 全12集", text(activity, R.id.tv_episode_header));
        assertEquals(Arrays.asList("高清线路", "备用线路"), chips(activity, R.id.rv_sources));
        // The twelve episodes are split into ranges of ten, giving 1-10 and 11-12, while the
        // episode list below still holds all 12.
        assertEquals(Arrays.asList("1-10", "11-12"), chips(activity, R.id.rv_episode_ranges));
        assertEquals(12, ((RecyclerView) activity.findViewById(R.id.rv_episodes)).getAdapter().getItemCount());
        // The parameters are compared as sets because their order in the query is not fixed; index
        // 0 is the first play-URL request.
        assertEquals(new HashSet<>(Arrays.asList("code=hd", "seriousIndex=1", "vodId=1001")), playUrlQuery(0));
        Map<String, String> headers = playedHeaders(activity);
        assertEquals(HD_UA, headers.get("User-Agent"));
        assertEquals("http://127.0.0.1/", headers.get("Referer"));
        CurrentAliyunVideoView video = activity.findViewById(R.id.video_view);
        // Waiting for playback first means the 21000 ms below count from the moment episode 1 is
        // actually playing.
        TvTestHost.idleUntil(video::isPlaying);

        // At the end of episode 1 episode 2 of the same source is requested and played.
        TvTestHost.idleFor(21000L);
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/hd/2.mp4".equals(playedUrl(activity)));
        assertEquals(new HashSet<>(Arrays.asList("code=hd", "seriousIndex=2", "vodId=1001")), playUrlQuery(1));
        // Selected positions are 0-based, so episode 2 is position 1.
        assertEquals(1, chipAdapter(activity, R.id.rv_episodes).getSelectedPosition());
        TvTestHost.idleUntil(video::isPlaying);
    }

    @Test
    public void savedHistoryResumesAndPlayingSavesItForTheHistoryScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the entry exists before the player starts: source bk,
        // 0-based episodeIndex 2 (episode 3), position 60000 ms.
        app.getSharedPreferences("tv_play_history", Context.MODE_PRIVATE).edit()
                .putString("history_1001", new JSONObject().put("vodId", "1001").put("sourceCode", "bk")
                        .put("episodeIndex", 2).put("positionMs", 60000L).toString())
                .commit();
        TvPlayerActivity activity = startPlayer("1001", "西游记");
        CurrentAliyunVideoView video = activity.findViewById(R.id.video_view);
        // Resume is proved by playback reaching the saved 60000 ms, not by checking for any seek
        // call.
        TvTestHost.idleUntil(() -> video.isPlaying() && video.getCurrentPosition() >= 60000L);
        assertEquals("http://127.0.0.1/media/1001/bk/3.mp4", playedUrl(activity));
        assertEquals(BK_UA, playedHeaders(activity).get("User-Agent"));
        // bk is the second source chip (position 1), and episodeIndex 2 is the third episode chip,
        // which matches bk/3.mp4.
        assertEquals(1, chipAdapter(activity, R.id.rv_sources).getSelectedPosition());
        assertEquals(2, chipAdapter(activity, R.id.rv_episodes).getSelectedPosition());

        // The 6-second tick saves the position under the vod, in the history screen's format.
        TvTestHost.idleFor(7000L);
        JSONObject saved = new JSONObject(app.getSharedPreferences("tv_play_history", Context.MODE_PRIVATE)
                .getString("history_1001", "{}"));
        assertEquals("西游记", saved.getString("vodName"));
        assertEquals("bk", saved.getString("sourceCode"));
        assertEquals(2, saved.getInt("episodeIndex"));
        // The saved position must be at least 4 s past the seeded 60000 ms, so it comes from a new
        // save and not from the seeded entry.
        assertTrue(saved.getLong("positionMs") >= 64000L);
        assertTrue(saved.getLong("updatedAt") > 0L);

        TvHistoryActivity history = Robolectric.buildActivity(TvHistoryActivity.class).setup().get();
        TvTestHost.idleFor(100L);
        String cell = TvScreenViews.texts(((RecyclerView) history.findViewById(R.id.rv_history_results)).getChildAt(0));
        // Episode index 2 is shown as 第3集, and the prefix 01:0 accepts any saved position from
        // 01:00 to 01:09; the cell text doubles as the failure message.
        assertTrue(cell, cell.contains("西游记") && cell.contains("第3集 · 01:0"));
    }

    @Test
    public void favouriteActionTogglesTheFavouritesScreenEntry() {
        TvPlayerActivity activity = startPlayer("1002", "红楼梦");
        // Waiting for both the title and the hidden skeleton makes the clicks below happen after
        // the detail has loaded.
        TvTestHost.idleUntil(() -> "红楼梦".equals(text(activity, R.id.tv_player_title))
                && activity.findViewById(R.id.layout_skeleton).getVisibility() == View.GONE);
        TextView favorite = activity.findViewById(R.id.tv_action_favorite);
        assertEquals("收藏", favorite.getText().toString());

        favorite.performClick();
        assertEquals("已收藏", favorite.getText().toString());
        // The toggle writes through TvFavoriteStore, and a newly built TvFavoriteActivity lists
        // the entry from there.
        assertTrue(TvFavoriteStore.isFavorited(activity, "1002"));
        TvFavoriteActivity favorites = Robolectric.buildActivity(TvFavoriteActivity.class).setup().get();
        TvTestHost.idleFor(100L);
        assertTrue(TvScreenViews.texts(favorites.findViewById(R.id.rv_favorite_results)).contains("红楼梦"));

        favorite.performClick();
        assertEquals("收藏", favorite.getText().toString());
        assertFalse(TvFavoriteStore.isFavorited(activity, "1002"));
    }

    @Test
    public void unknownAndEmptyVodIdsShowTheirErrors() {
        TvPlayerActivity unknown = startPlayer("9999", "");
        TvTestHost.idleUntil(() -> unknown.findViewById(R.id.layout_loading).getVisibility() == View.VISIBLE);
        assertEquals(unknown.getString(R.string.tv_load_failed), text(unknown, R.id.tv_status));
        assertEquals(unknown.getString(R.string.tv_player_unknown_vod), text(unknown, R.id.tv_player_title));

        // An empty id is rejected before any request is sent, so the invalid-vod message is
        // already shown without idling.
        TvPlayerActivity empty = startPlayer("", "");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(empty.getString(R.string.tv_player_invalid_vod), text(empty, R.id.tv_status));
        // requests() stores exact "path?query" strings, so an empty vodId would appear as exactly
        // this entry; the 9999 request above is a different string and does not match.
        assertFalse(server.requests().contains("/v1-0/vod/detail?vodId="));
    }

    @Test
    public void failedPlayUrlErrorClearsWhenAnotherEpisodePlays() {
        // Overrides match on the path only, so every play-URL request gets HTTP 500 until the
        // override is replaced.
        server.override("/v1-0/vod/play-url", 500, "{}");
        TvPlayerActivity activity = startPlayer("1001", "西游记");
        TvTestHost.idleUntil(() -> activity.findViewById(R.id.layout_loading).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.tv_player_play_url_failed), text(activity, R.id.tv_status));

        // This replaces the 500 for all later play-URL requests whatever their query, so any
        // episode asked for now gets hd/2.
        server.override("/v1-0/vod/play-url", 200,
                "{\"status\":200,\"msg\":\"ok\",\"obj\":{\"url\":\"http://127.0.0.1/media/1001/hd/2.mp4\"}}");
        // Chip position 1 is episode 2.
        clickChip(activity, R.id.rv_episodes, 1);
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/hd/2.mp4".equals(playedUrl(activity)));
        // A successful play hides the error layout that the failed request left visible.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void sourceSwitchKeepsEachSourcesEpisodeAndTopBarOpensHomeAndSearch() {
        TvPlayerActivity activity = startPlayer("1001", "西游记");
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/hd/1.mp4".equals(playedUrl(activity)));
        clickChip(activity, R.id.rv_episodes, 2);
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/hd/3.mp4".equals(playedUrl(activity)));

        // bk has no episode of its own yet, so the current one carries over; then episode 5 there.
        clickChip(activity, R.id.rv_sources, 1);
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/bk/3.mp4".equals(playedUrl(activity)));
        // bk lists 10 episodes against hd's 12, so the episode list is rebuilt for the new source.
        assertEquals(10, chipAdapter(activity, R.id.rv_episodes).getItemCount());
        // This is the third play-URL request, after hd/1 and hd/3.
        assertEquals(new HashSet<>(Arrays.asList("code=bk", "seriousIndex=3", "vodId=1001")), playUrlQuery(2));
        // Position 4 is bk's episode 5, which becomes the fourth request.
        clickChip(activity, R.id.rv_episodes, 4);
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/bk/5.mp4".equals(playedUrl(activity)));

        // Back on hd its own episode 3 plays again, not bk's episode 5.
        clickChip(activity, R.id.rv_sources, 0);
        TvTestHost.idleUntil(() -> "http://127.0.0.1/media/1001/hd/3.mp4".equals(playedUrl(activity)));
        // The fifth request (index 4) asks for seriousIndex 3 again, and the episode chips below
        // are back to hd's 12 with position 2 selected.
        assertEquals(new HashSet<>(Arrays.asList("code=hd", "seriousIndex=3", "vodId=1001")), playUrlQuery(4));
        assertEquals(12, chipAdapter(activity, R.id.rv_episodes).getItemCount());
        assertEquals(2, chipAdapter(activity, R.id.rv_episodes).getSelectedPosition());

        activity.findViewById(R.id.entry_home_player).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call gets the search
        // intent.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvMainActivity.class.getName(), home.getComponent().getClassName());
        // Home is opened with FLAG_ACTIVITY_CLEAR_TOP and leaves the player running, while search,
        // below, finishes it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.entry_search_player).performClick();
        assertEquals(TvSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensTheDownloadGuideUntilClosed() {
        TvPlayerActivity activity = startPlayer("1001", "西游记");
        // Share is clicked without waiting for the detail to load.
        activity.findViewById(R.id.tv_action_share).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        TextView tip = guide.findViewById(R.id.tv_tip);
        assertEquals(activity.getString(R.string.tv_download_guide_tip_manual), tip.getText().toString());

        // No countdown: it is still open well past the home screen's 6 seconds.
        TvTestHost.idleFor(7000L);
        assertTrue(guide.isShowing());
        assertEquals(activity.getString(R.string.tv_download_guide_tip_manual), tip.getText().toString());
        // Back is the only way this test closes the guide.
        guide.onBackPressed();
        assertFalse(guide.isShowing());
    }

    /** The params of the n-th play-URL request. */
    private HashSet<String> playUrlQuery(int n) {
        // n is 0-based and counts only play-URL requests in the order they were sent; get throws
        // if fewer than n + 1 were made. The server logs the query already decoded.
        List<String> calls = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.startsWith("/v1-0/vod/play-url?")) {
                calls.add(request.substring(request.indexOf('?') + 1));
            }
        }
        return new HashSet<>(Arrays.asList(calls.get(n).split("&")));
    }

    static TvPlayerActivity startPlayer(String vodId, String vodName) {
        // setup() drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(TvPlayerActivity.class,
                TvPlayerActivity.createIntent(RuntimeEnvironment.getApplication(), vodId, vodName, "")).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void clickChip(Activity activity, int listId, int position) {
        // The short idle lets the list lay out first; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and the click would then throw
        // NullPointerException.
        TvTestHost.idleFor(50L);
        RecyclerView list = activity.findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static TvSelectChipAdapter chipAdapter(Activity activity, int id) {
        // The cast assumes a TvSelectChipAdapter, which is where the selected position that the
        // tests assert is kept.
        return (TvSelectChipAdapter) ((RecyclerView) activity.findViewById(id)).getAdapter();
    }

    static List<String> chips(Activity activity, int id) {
        // The same short idle makes sure the cells exist before their texts are read.
        TvTestHost.idleFor(50L);
        return TvScreenViews.cells(activity.findViewById(id));
    }


    /** The URL handed to the player, read from DKPlayer's view. */
    static String playedUrl(Activity activity) {
        // This is null until the player has been given a URL, which is why the tests call equals
        // on the expected string rather than on this value.
        return (String) videoField(activity, "mUrl");
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> playedHeaders(Activity activity) {
        return (Map<String, String>) videoField(activity, "mHeaders");
    }

    private static Object videoField(Activity activity, String name) {
        try {
            // getDeclaredField sees only fields declared by that exact class, so the lookup names
            // BaseVideoView, where the private mUrl and mHeaders are declared, rather than the
            // view's own class.
            Field field = BaseVideoView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity.findViewById(R.id.video_view));
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test as an assertion error.
            throw new AssertionError(e);
        }
    }
}
