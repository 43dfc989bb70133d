/*
 * Shows the saved favorites in a five-column grid and opens the player when a card is clicked.
 * loadFavorites reads every record from TvFavoriteStore and turns each one into a TvVodItem with
 * fallbacks for a blank name or picture, then hands the list to the adapter. It runs in onCreate
 * and again in onResume, so changes made on other screens appear when the user returns. An empty
 * result hides the grid and shows a message instead.
 */
package me.talratec.video;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.talratec.video.favorite.TvFavoriteStore;
import me.talratec.video.home.TvVodAdapter;
import me.talratec.video.home.TvVodItem;
import me.talratec.video.player.TvPlayerActivity;

/**
 * TV favorites list page.
 */
public class TvFavoriteActivity extends AppCompatActivity {

    private RecyclerView rvFavorites;
    private TextView tvEmpty;

    private TvVodAdapter vodAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_favorite);
        bindViews();
        initList();
        loadFavorites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFavorites();
    }

    private void bindViews() {
        rvFavorites = findViewById(R.id.rv_favorite_results);
        tvEmpty = findViewById(R.id.tv_empty);
    }

    private void initList() {
        // Clicks with no item or a blank vod ID are ignored. Otherwise the item's ID, name and
        // picture are passed to TvPlayerActivity.
        vodAdapter = new TvVodAdapter(item -> {
            if (item == null || TextUtils.isEmpty(item.getVodId())) {
                return;
            }
            startActivity(TvPlayerActivity.createIntent(this, item.getVodId(), item.getVodName(), item.getVodPic()));
        });
        rvFavorites.setLayoutManager(new GridLayoutManager(this, 5));
        rvFavorites.setAdapter(vodAdapter);
    }

    private void loadFavorites() {
        List<TvFavoriteStore.Record> records = TvFavoriteStore.loadAll(this);
        List<TvVodItem> items = new ArrayList<>(records.size());
        for (TvFavoriteStore.Record record : records) {
            // Cards keep the order returned by loadAll. A blank name falls back to a placeholder
            // title and a blank picture to an empty string. Every card gets the same section label
            // and remark.
            items.add(new TvVodItem(
                    false,
                    "我的收藏",
                    record.vodId,
                    emptyOrFallback(record.vodName, "未命名"),
                    emptyOrFallback(record.vodPic, ""),
                    "已收藏"
            ));
        }
        vodAdapter.submit(items);
        if (items.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvFavorites.setVisibility(View.GONE);
            tvEmpty.setText("暂无收藏");
            return;
        }
        tvEmpty.setVisibility(View.GONE);
        rvFavorites.setVisibility(View.VISIBLE);
        // Posted so it runs after the grid lays out the new items. findViewByPosition returns null
        // until the first card is attached, and in that case focus is left unchanged. This gives
        // D-pad navigation a starting card.
        rvFavorites.post(() -> {
            RecyclerView.LayoutManager layoutManager = rvFavorites.getLayoutManager();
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
     * Returns the fallback only for a null or empty value. A string of only spaces is passed
     * through unchanged.
     */
    private String emptyOrFallback(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
