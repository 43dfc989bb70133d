/*
 * Builds the playback history grid from a private preferences file in which each key starting with
 * history_ holds one JSON record. loadHistory parses these values with parseRecord and drops any
 * that are malformed or have no vod ID. It sorts the rest newest first by updatedAt and maps each
 * one to a TvVodItem whose remark comes from buildRemark and formatTime. Clicking a card opens the
 * player, and an empty result shows a message in place of the grid.
 */
package me.talratec.video;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.talratec.video.home.TvVodAdapter;
import me.talratec.video.home.TvVodItem;
import me.talratec.video.player.TvPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV history list page.
 */
public class TvHistoryActivity extends AppCompatActivity {
    /**
     * Only keys in this file that carry this prefix are read as history. All other keys are
     * ignored.
     */
    private static final String PREF_TV_PLAY_HISTORY = "tv_play_history";
    private static final String KEY_HISTORY_PREFIX = "history_";

    private RecyclerView rvHistory;
    private TextView tvEmpty;

    private TvVodAdapter vodAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_history);
        bindViews();
        initList();
        loadHistory();
    }

    private void bindViews() {
        rvHistory = findViewById(R.id.rv_history_results);
        tvEmpty = findViewById(R.id.tv_empty);
    }

    private void initList() {
        vodAdapter = new TvVodAdapter(item -> {
            if (item == null || TextUtils.isEmpty(item.getVodId())) {
                return;
            }
            startActivity(TvPlayerActivity.createIntent(this, item.getVodId(), item.getVodName(), item.getVodPic()));
        });
        rvHistory.setLayoutManager(new GridLayoutManager(this, 5));
        rvHistory.setAdapter(vodAdapter);
    }

    private void loadHistory() {
        SharedPreferences sp = getSharedPreferences(PREF_TV_PLAY_HISTORY, MODE_PRIVATE);
        // getAll returns the whole file. Entries without the prefix, or whose value is not a
        // String, are skipped before parsing.
        Map<String, ?> all = sp.getAll();
        List<HistoryRecord> records = new ArrayList<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(KEY_HISTORY_PREFIX)) {
                continue;
            }
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                continue;
            }
            HistoryRecord record = parseRecord((String) value);
            if (record == null || TextUtils.isEmpty(record.vodId)) {
                continue;
            }
            records.add(record);
        }

        // Sorts in descending order of updatedAt, so a record updated at 2000 comes before one
        // updated at 1000. A record with no updatedAt is stored as 0 and falls to the end of the
        // list.
        Collections.sort(records, (left, right) -> Long.compare(right.updatedAt, left.updatedAt));

        List<TvVodItem> items = new ArrayList<>(records.size());
        for (HistoryRecord record : records) {
            items.add(new TvVodItem(
                    false,
                    "播放历史",
                    record.vodId,
                    emptyOrFallback(record.vodName, "未命名"),
                    emptyOrFallback(record.vodPic, ""),
                    buildRemark(record)
            ));
        }

        vodAdapter.submit(items);
        if (items.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvHistory.setVisibility(View.GONE);
            tvEmpty.setText("暂无播放历史");
            return;
        }

        tvEmpty.setVisibility(View.GONE);
        rvHistory.setVisibility(View.VISIBLE);
        // Runs after layout so the first card exists before it asks for focus. If the card is not
        // attached yet, nothing is focused.
        rvHistory.post(() -> {
            RecyclerView.LayoutManager layoutManager = rvHistory.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            View firstView = layoutManager.findViewByPosition(0);
            if (firstView != null) {
                firstView.requestFocus();
            }
        });
    }

    /**
     * Returns null for empty text, invalid JSON or a blank vodId, so the caller only receives
     * records that have an ID. Missing fields get defaults: the name and picture become empty,
     * episodeIndex becomes -1 (meaning no episode), and the position and update time become 0.
     */
    private HistoryRecord parseRecord(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(raw);
            String vodId = json.optString("vodId", "");
            if (TextUtils.isEmpty(vodId)) {
                return null;
            }
            String vodName = json.optString("vodName", "");
            String vodPic = json.optString("vodPic", "");
            int episodeIndex = json.optInt("episodeIndex", -1);
            long positionMs = json.optLong("positionMs", 0L);
            long updatedAt = json.optLong("updatedAt", 0L);
            return new HistoryRecord(vodId, vodName, vodPic, episodeIndex, positionMs, updatedAt);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * episodeIndex is zero-based. For example, index 2 at 65000 ms gives "第3集 · 01:05". A negative
     * index leaves out the episode and returns the 观看至 prefix followed by the time.
     */
    private String buildRemark(HistoryRecord record) {
        String episode = record.episodeIndex >= 0 ? "第" + (record.episodeIndex + 1) + "集" : "";
        String position = formatTime(record.positionMs);
        if (TextUtils.isEmpty(episode)) {
            return "观看至 " + position;
        }
        return String.format(Locale.getDefault(), "%s · %s", episode, position);
    }

    private String emptyOrFallback(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Integer division drops the part below one second. For example, 3725000 ms becomes 3725 s and
     * is shown as 01:02:05, while 65000 ms is shown as 01:05 because the hours field appears only
     * when it is not zero. Negative input is clamped to 00:00.
     */
    private String formatTime(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private static class HistoryRecord {
        private final String vodId;
        private final String vodName;
        private final String vodPic;
        private final int episodeIndex;
        private final long positionMs;
        private final long updatedAt;

        private HistoryRecord(String vodId, String vodName, String vodPic, int episodeIndex, long positionMs, long updatedAt) {
            this.vodId = vodId;
            this.vodName = vodName;
            this.vodPic = vodPic;
            this.episodeIndex = episodeIndex;
            // Clamping negative position and update time to 0 keeps negative values out of
            // formatting and sorting.
            this.positionMs = Math.max(0L, positionMs);
            this.updatedAt = Math.max(0L, updatedAt);
        }
    }
}
