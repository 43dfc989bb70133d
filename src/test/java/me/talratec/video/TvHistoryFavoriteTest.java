/*
 * Drives the history and favourites screens from their stores: history entries are written
 * straight into the tv_play_history preferences, and favourites are added through
 * TvFavoriteStore.toggleFavorite. It checks newest-first order, the text of each cell and the
 * empty-state texts. It also checks that a click starts TvPlayerActivity with the cell's vod id
 * and that favourites reload on resume.
 */
package me.talratec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;

import me.talratec.video.favorite.TvFavoriteStore;
import me.talratec.video.player.TvPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class TvHistoryFavoriteTest {

    @Test
    public void historyShowsNewestFirstWithEpisodeAndPositionAndOpensThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The "other" key has the newest updatedAt, 4000, yet never appears, and the unparsable
        // history_bad entry is skipped; the rest sort by updatedAt descending: 3000, 2000, 1000.
        app.getSharedPreferences("tv_play_history", Context.MODE_PRIVATE).edit()
                .putString("history_1001", entry("1001", "西游记", 2, 754000L, 2000L))
                .putString("history_1002", entry("1002", "红楼梦", 0, 3725000L, 3000L))
                .putString("history_1005", entry("1005", "大话西游", -1, 30500L, 1000L))
                .putString("history_bad", "{")
                .putString("other", entry("1003", "天龙八部", 0, 1000L, 4000L))
                .commit();

        TvHistoryActivity activity = Robolectric.buildActivity(TvHistoryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_history_results);
        // episodeIndex is zero-based, so 2 shows as 第3集; 754000 ms is 754 s, shown as 12:34, and
        // 3725000 ms gains an hour part, 01:02:05. Index -1 drops the episode and shows the
        // position alone, with 30500 ms truncated to 00:30.
        assertEquals(Arrays.asList("红楼梦|第1集 · 01:02:05", "西游记|第3集 · 12:34", "大话西游|观看至 00:30"),
                TvScreenViews.cells(grid));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        // Cell 1 is 西游记, so the player intent must carry vod id 1001.
        TvScreenViews.cellAt(grid, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", TvScreenViews.vodIdOf(intent));
    }

    @Test
    public void emptyScreensSayThereIsNothing() {
        // Robolectric gives each test fresh preferences, so both screens start with no data.
        TvHistoryActivity history = Robolectric.buildActivity(TvHistoryActivity.class).setup().get();
        assertEquals("暂无播放历史", ((TextView) history.findViewById(R.id.tv_empty)).getText().toString());
        assertEquals(View.GONE, history.findViewById(R.id.rv_history_results).getVisibility());

        TvFavoriteActivity favorites = Robolectric.buildActivity(TvFavoriteActivity.class).setup().get();
        assertEquals("暂无收藏", ((TextView) favorites.findViewById(R.id.tv_empty)).getText().toString());
        assertEquals(View.GONE, favorites.findViewById(R.id.rv_favorite_results).getVisibility());
    }

    @Test
    public void favoritesShowNewestFirstOpenThePlayerAndReloadOnResume() {
        Application app = RuntimeEnvironment.getApplication();
        // true means the item was added; 1005 is added last, so it is listed first.
        assertEquals(true, TvFavoriteStore.toggleFavorite(app, "1001", "西游记", ""));
        assertEquals(true, TvFavoriteStore.toggleFavorite(app, "1005", "大话西游", ""));

        ActivityController<TvFavoriteActivity> controller = Robolectric.buildActivity(TvFavoriteActivity.class).setup();
        TvFavoriteActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.rv_favorite_results);
        assertEquals(Arrays.asList("大话西游|已收藏", "西游记|已收藏"), TvScreenViews.cells(grid));
        TvScreenViews.cellAt(grid, 0).performClick();
        assertEquals("1005", TvScreenViews.vodIdOf(shadowOf(activity).getNextStartedActivity()));

        // Removed elsewhere (a second toggle), it is gone when the screen comes back.
        controller.pause().stop();
        assertFalse(TvFavoriteStore.toggleFavorite(app, "1005", "大话西游", ""));
        controller.restart().resume();
        assertEquals(Collections.singletonList("西游记|已收藏"), TvScreenViews.cells(grid));
    }

    /**
     * Builds one history entry as JSON; only vodName, episodeIndex, positionMs and updatedAt
     * differ between the entries written above.
     */
    private static String entry(String vodId, String vodName, int episodeIndex, long positionMs, long updatedAt)
            throws Exception {
        return new JSONObject()
                .put("vodId", vodId)
                .put("vodName", vodName)
                .put("vodPic", "")
                .put("sourceCode", "hd")
                .put("episodeIndex", episodeIndex)
                .put("positionMs", positionMs)
                .put("updatedAt", updatedAt)
                .toString();
    }
}
