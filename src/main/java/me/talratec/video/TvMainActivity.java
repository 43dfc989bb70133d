/*
 * Runs the TV home screen. On create it fetches the app config and the category list in parallel,
 * then selects the first category and loads its video sections into a five-column grid. The
 * flattened items and the grid's scroll state are cached per type id, and pendingRequestTypeId
 * together with currentTypeId keeps late replies from overwriting the visible category.
 * dispatchKeyEvent routes D-pad focus between the header entries, the horizontal category row and
 * the grid. One overlay doubles as the error state, and confirm keys on it retry. Three dialogs
 * (download guide, update notice, exit confirm) are ordered so only one appears at a time.
 */
package me.talratec.video;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zalrotor.library_network.ApiCallBack;
import app.zalrotor.library_network.BaseResponse;
import app.zalrotor.library_network.HttpHelper;
import app.zalrotor.library_network.bean.ConfigBean;
import app.zalrotor.library_network.bean.HomeCategoryDetailBean;
import app.zalrotor.library_network.bean.HomeCategoryListBean;
import app.zalrotor.module_base.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.talratec.video.home.TvCategoryAdapter;
import me.talratec.video.home.TvResponseParser;
import me.talratec.video.home.TvSkeletonAdapter;
import me.talratec.video.home.TvVodAdapter;
import me.talratec.video.home.TvVodItem;
import me.talratec.video.player.TvPlayerActivity;
import me.talratec.video.widget.TvDownloadGuideDialogHelper;

import retrofit2.Call;

/**
 * TV 首页
 * 输入:内部使用 RecyclerView 数据源
 * 输出:分类列表与视频网格，以及搜索/历史/收藏入口跳转。
 */
public class TvMainActivity extends AppCompatActivity {
    /**
     * Every LogUtils call in this activity starts with this prefix, so the home screen's request
     * logs can be filtered together.
     */
    private static final String LOG_PREFIX = "TV_HOME ";

    private RecyclerView rvCategories;
    private RecyclerView rvVods;
    private View entrySearch;
    private View entryHistory;
    private View entryFavorite;
    private TextView tvStatus;
    private TextView tvClock;
    private View layoutLoading;
    private ProgressBar pbLoading;

    private TvCategoryAdapter categoryAdapter;
    private TvVodAdapter vodAdapter;
    private TvSkeletonAdapter skeletonAdapter;

    /**
     * -1 means no category has been chosen yet. cacheCurrentListState skips any negative id, and
     * handleErrorRetry treats any id that is not above zero as "reload the category list" instead
     * of "retry content".
     */
    private int currentTypeId = -1;
    private String currentTypeName = "";
    /**
     * 对于选中分类，只认最后一次切换请求。
     * 这样用户快速切换时，旧接口慢返回也不会把内容覆盖到当前页面上。
     */
    private int pendingRequestTypeId = -1;
    /**
     * One-shot flag: only the first content display pulls focus into the grid; later category
     * switches leave focus where the user put it.
     */
    private boolean hasRequestedInitialVodFocus = false;
    /**
     * Adapter position of the grid item that last had focus, kept non-negative. dispatchKeyEvent
     * uses it to put focus back when getCurrentFocus() returns null.
     */
    private int lastFocusedVodPosition = 0;
    /**
     * Flattened items keyed by type id. Entries are only added here, so a category opened again is
     * redrawn from memory without another request.
     */
    private final Map<Integer, List<TvVodItem>> vodCache = new HashMap<>();
    /**
     * LayoutManager saved state keyed by type id, written when leaving a category or pausing and
     * replayed by restoreListState after that category's items are submitted again.
     */
    private final Map<Integer, Parcelable> vodListStateCache = new HashMap<>();
    /**
     * Posts clock ticks onto the main thread, where the views it updates live.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    /**
     * Formats hours and minutes on a 24-hour clock. It is only touched from clockTickRunnable,
     * which runs on the main looper.
     */
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private Dialog exitConfirmDialog;
    private Dialog updateNoticeDialog;
    private TvDownloadGuideDialogHelper downloadGuideDialogHelper;
    /**
     * Update info that is waiting for the download guide to close; it is cleared at the moment it
     * is handed to the dialog.
     */
    private ConfigBean.UpdateDTO pendingUpdateNotice;
    /**
     * Keeps the update notice to at most one showing per activity instance, even if config arrives
     * again.
     */
    private boolean hasShownUpdateNotice;
    /**
     * Redraws the clock and reposts itself one second later, so one post starts an endless chain
     * until onPause removes it.
     */
    private final Runnable clockTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (tvClock != null) {
                tvClock.setText(clockFormat.format(new Date()));
            }
            clockHandler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and adapters are set up before any request starts, because the callbacks of both
        // loads touch rvVods, categoryAdapter and the overlay.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_main);
        // The helper is created first so that showDownloadGuideDialog in onResume and the dismiss
        // hook can find it. Closing the guide gives any deferred update notice its turn.
        downloadGuideDialogHelper = new TvDownloadGuideDialogHelper(this);
        downloadGuideDialogHelper.setOnDismissListener(this::showPendingUpdateNoticeIfReady);

        bindViews();
        initList();
        // Config and categories load independently; neither request waits for the other.
        loadAppConfig();
        loadCategories();
    }

    /**
     * Resolves all views by id and gives each of the three header entries a click that opens its
     * own screen.
     */
    private void bindViews() {
        rvCategories = findViewById(R.id.rv_categories);
        rvVods = findViewById(R.id.rv_vods);
        entrySearch = findViewById(R.id.entry_search);
        entryHistory = findViewById(R.id.entry_history);
        entryFavorite = findViewById(R.id.entry_favorite);
        tvStatus = findViewById(R.id.tv_status);
        tvClock = findViewById(R.id.tv_clock);
        layoutLoading = findViewById(R.id.layout_loading);
        pbLoading = findViewById(R.id.pb_loading);

        entrySearch.setOnClickListener(v -> startActivity(new Intent(this, TvSearchActivity.class)));
        entryHistory.setOnClickListener(v -> startActivity(new Intent(this, TvHistoryActivity.class)));
        entryFavorite.setOnClickListener(v -> startActivity(new Intent(this, TvFavoriteActivity.class)));
    }

    private void initList() {
        // A category click with a null type id is ignored. loadCategoryContent itself skips
        // reloading the category that is already on screen.
        categoryAdapter = new TvCategoryAdapter((item, position) -> {
            if (item == null || item.getTypeId() == null) {
                return;
            }
            loadCategoryContent(item.getTypeId(), item.getTypeName());
        });
        // Categories scroll horizontally. Item animations are off and a cache of 12 item views is
        // kept for the row.
        rvCategories.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvCategories.setAdapter(categoryAdapter);
        rvCategories.setHasFixedSize(true);
        rvCategories.setItemAnimator(null);
        rvCategories.setItemViewCacheSize(12);

        // A video with an empty id shows a toast instead of opening the player; otherwise the id,
        // name and cover go to TvPlayerActivity.
        vodAdapter = new TvVodAdapter(item -> {
            if (item == null || TextUtils.isEmpty(item.getVodId())) {
                Toast.makeText(this, getString(R.string.tv_player_invalid_vod), Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(TvPlayerActivity.createIntent(this, item.getVodId(), item.getVodName(), item.getVodPic()));
        });
        // Math.max clamps a negative position, such as RecyclerView's NO_POSITION of -1, to 0
        // before it is stored.
        vodAdapter.setOnVodFocusListener(position -> lastFocusedVodPosition = Math.max(0, position));
        // Fifteen placeholder cells fill three rows of the five-column grid while content loads.
        skeletonAdapter = new TvSkeletonAdapter(15);
        GridLayoutManager vodLayoutManager = new GridLayoutManager(this, 5);
        vodLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The grid also hosts skeletonAdapter, so positions are only checked against
                // vodAdapter when it is the attached adapter and the index is in range; every
                // other case takes one span.
                if (rvVods.getAdapter() != vodAdapter || position < 0 || position >= vodAdapter.getItemCount()) {
                    return 1;
                }
                // banner 项横跨两列显示。
                return vodAdapter.isBannerAt(position) ? 2 : 1;
            }
        });
        // The grid uses 5 columns, item animations are off, and a cache of 24 item views is kept.
        rvVods.setLayoutManager(vodLayoutManager);
        rvVods.setAdapter(vodAdapter);
        rvVods.setHasFixedSize(true);
        rvVods.setItemAnimator(null);
        rvVods.setItemViewCacheSize(24);
    }

    /**
     * Asks the span lookup which row a position falls in; row 0 is the top row. With a two-span
     * banner at position 0, positions 0 to 3 fill row 0 (2+1+1+1 spans) and position 4 starts row
     * 1, so the top row may hold fewer than five items.
     */
    private boolean isInTopRow(int position, GridLayoutManager layoutManager) {
        if (position < 0) {
            return false;
        }
        GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
        return spanSizeLookup.getSpanGroupIndex(position, layoutManager.getSpanCount()) == 0;
    }

    /**
     * Focuses the category that is marked selected, or position 0 when none is. It scrolls first
     * so the item gets laid out, then posts the lookup so findViewByPosition runs after that
     * layout pass. If the view still is not found, focus stays unchanged.
     */
    private void requestFocusToSelectedCategory() {
        int position = categoryAdapter.getSelectedPosition();
        if (position < 0) {
            position = 0;
        }
        rvCategories.scrollToPosition(position);
        int targetPosition = position;
        rvCategories.post(() -> {
            RecyclerView.LayoutManager layoutManager = rvCategories.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            View itemView = layoutManager.findViewByPosition(targetPosition);
            if (itemView != null) {
                itemView.requestFocus();
            }
        });
    }

    /**
     * 在事件真正进入子 View 树之前处理方向键，控制顶部区域与视频网格之间的焦点切换。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 错误态下先拦截确认键用于重试。
        if (handleErrorRetry(event)) {
            return true;
        }

        // The focused view is read once before any focusability changes below, so every branch
        // judges the same starting focus.
        View focusedView = getCurrentFocus();
        // 焦点丢失时，恢复到上次聚焦的视频项。
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && focusedView == null
                && rvVods.getAdapter() == vodAdapter
                && requestFocusToVodPosition(lastFocusedVodPosition)) {
            return true;
        }

        // 一旦焦点在视频列表里，搜索/历史/收藏以及分类列表都只能被看见，不能被选中。
        if (isFocusInRecycler(rvVods, focusedView)) {
            lockTopAreaFocus(true);
        } else {
            lockTopAreaFocus(false);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down from a header entry goes straight to the selected category instead of letting
            // the framework's focus search pick the nearest view.
            if (isTopActionEntry(focusedView)) {
                lockTopAreaFocus(false);
                requestFocusToSelectedCategory();
                return true;
            }
        }

        // 视频网格第一行按上键时，回到选中的分类。
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (isFocusInRecycler(rvVods, focusedView)) {
                // findContainingItemView maps a focused child to its item root, which is what
                // getChildAdapterPosition needs.
                View focus = rvVods.findContainingItemView(focusedView);
                GridLayoutManager layoutManager = (GridLayoutManager) rvVods.getLayoutManager();
                if (focus != null && layoutManager != null && isInTopRow(rvVods.getChildAdapterPosition(focus), layoutManager)) {
                    lockTopAreaFocus(false);
                    requestFocusToSelectedCategory();
                    return true;
                }
            }
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (isFocusInRecycler(rvVods, focusedView)) {
                View focus = rvVods.findContainingItemView(focusedView);
                // Left on the first column (span index 0) is consumed, so focus stays inside the
                // grid instead of searching outside it.
                if (focus != null && isInLeftEdge(focus)) {
                    return true;
                }
            }
        }

        // All other keys, and key-up events, follow the normal dispatch path.
        return super.dispatchKeyEvent(event);
    }

    /**
     * layoutLoading is made visible only by showError in this activity, so a visible overlay means
     * the error state. Only key-down of the centre, enter or numpad-enter keys is consumed; any
     * other key passes through.
     */
    private boolean handleErrorRetry(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || layoutLoading.getVisibility() != View.VISIBLE) {
            return false;
        }
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        // 按确认键重试当前分类内容，没有分类时重新加载分类列表。
        if (currentTypeId > 0) {
            loadCategoryContent(currentTypeId, currentTypeName);
        } else {
            loadCategories();
        }
        return true;
    }

    /**
     * 控制头部入口和分类列表是否可获得焦点，这样焦点在视频列表里时不会被切进搜索、历史或分类内部。
     */
    private void lockTopAreaFocus(boolean locked) {
        // Locking turns off focusability of all three header entries and of the category row with
        // its items, so a D-pad move out of the grid cannot land there.
        setViewFocusable(entrySearch, !locked);
        setViewFocusable(entryHistory, !locked);
        setViewFocusable(entryFavorite, !locked);
        setViewFocusable(rvCategories, !locked);
        setRecyclerDescendantFocusable(rvCategories, !locked);
    }

    /**
     * Touch-mode focusability is changed together with normal focusability so both stay in step.
     */
    private void setViewFocusable(View view, boolean focusable) {
        if (view == null) {
            return;
        }
        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusable);
    }

    private void setRecyclerDescendantFocusable(RecyclerView recyclerView, boolean focusable) {
        if (recyclerView == null) {
            return;
        }
        // FOCUS_AFTER_DESCENDANTS lets a child item take focus before the RecyclerView itself;
        // FOCUS_BLOCK_DESCENDANTS stops the children from receiving focus at all.
        recyclerView.setDescendantFocusability(focusable
                ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The loop reaches only the item views attached at this moment.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child == null) {
                continue;
            }
            // 除了 FOCUS_BLOCK_DESCENDANTS，还要显式设置每个子项的可聚焦状态。
            child.setFocusable(focusable);
            child.setFocusableInTouchMode(focusable);
        }
    }

    /**
     * Only GridLayoutManager params carry a span index; any other params count as not on the left
     * edge. A banner that starts at span 0 also counts as left edge.
     */
    private boolean isInLeftEdge(View focus) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) focus.getLayoutParams();
        if (params instanceof GridLayoutManager.LayoutParams) {
            return ((GridLayoutManager.LayoutParams) params).getSpanIndex() == 0;
        }
        return false;
    }

    /**
     * Walks from the focused view up the parent chain until it meets the RecyclerView or runs out
     * of View parents; a null view or list gives false.
     */
    private boolean isFocusInRecycler(RecyclerView recyclerView, View focusedView) {
        if (recyclerView == null || focusedView == null) {
            return false;
        }
        View current = focusedView;
        while (current != null) {
            if (current == recyclerView) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * 仅在焦点位于顶部三个入口之一时返回 true,用来把"下方向键 -> 跳进分类列表"
     * 之类的快捷跳转限定在头部区域。
     */
    private boolean isTopActionEntry(View focusedView) {
        if (focusedView == null) {
            return false;
        }
        int id = focusedView.getId();
        return id == R.id.entry_search || id == R.id.entry_history || id == R.id.entry_favorite;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps a single tick chain even if onResume runs again without a
        // matching onPause.
        clockHandler.removeCallbacks(clockTickRunnable);
        clockHandler.post(clockTickRunnable);
        // The guide step runs on every resume, and it yields to any update notice that is waiting.
        showDownloadGuideDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clockHandler.removeCallbacks(clockTickRunnable);
        // Saving here means that reopening this category later through the cache brings back the
        // same scroll position.
        cacheCurrentListState();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before super.onDestroy so no dialog window outlives the
        // activity.
        if (exitConfirmDialog != null) {
            exitConfirmDialog.dismiss();
        }
        if (updateNoticeDialog != null) {
            updateNoticeDialog.dismiss();
        }
        if (downloadGuideDialogHelper != null) {
            downloadGuideDialogHelper.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called. Back only opens the exit dialog, and the activity closes through
        // its confirm button.
        showExitConfirmDialog();
    }

    private void loadCategories() {
        // 分类列表必须先加载出来，后面的视频内容都依赖默认选中的第一个分类。
        showSkeleton(true);
        // A fresh category load first clears any earlier error so that the skeleton is visible.
        hideErrorOverlay();
        LogUtils.i(LOG_PREFIX + "request start: GET /v1-0/category");
        HttpHelper.getApiService().getHomeCategoryList().enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse data) {
                List<HomeCategoryListBean> list = TvResponseParser.parseList(data, HomeCategoryListBean.class);
                LogUtils.i(LOG_PREFIX + "request success: GET /v1-0/category, count=" + (list == null ? 0 : list.size()));
                if (list == null || list.isEmpty()) {
                    LogUtils.w(LOG_PREFIX + "request empty: GET /v1-0/category");
                    showError(getString(R.string.tv_empty));
                    return;
                }
                // The category row is filled before the first entry is validated, so the row stays
                // visible even when the content load cannot start.
                categoryAdapter.submit(list);
                HomeCategoryListBean first = list.get(0);
                if (first.getTypeId() == null) {
                    LogUtils.e(LOG_PREFIX + "request invalid data: GET /v1-0/category, first.typeId=null");
                    showError(getString(R.string.tv_load_failed), buildFailureHint("category", "InvalidDataException"));
                    return;
                }
                LogUtils.i(LOG_PREFIX + "first category selected: typeId=" + first.getTypeId() + ", typeName=" + emptyToDefault(first.getTypeName(), ""));
                // The first category becomes the initial selection. Its content request goes
                // through the same path as a click, including the cache check.
                loadCategoryContent(first.getTypeId(), first.getTypeName());
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.e(LOG_PREFIX + "request fail: GET /v1-0/category, code=" + code + ", msg=" + msg);
                showError(getString(R.string.tv_load_failed), buildFailureHint("category", resolveFailureExceptionName(code, msg)));
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LogUtils.e(LOG_PREFIX + "request exception: GET /v1-0/category, exception=" + getExceptionName(t) + ", msg=" + (t == null ? "" : t.getMessage()));
                showError(getString(R.string.tv_load_failed), buildFailureHint("category", getExceptionName(t)));
            }
        });
    }

    /**
     * The config result decides TvRuntimeConfig and may raise the update notice. On a
     * server-reported failure the runtime config is reset with null, which the log line reports as
     * the trial play limit disabled.
     */
    private void loadAppConfig() {
        HttpHelper.getApiService().getAppConfig().enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse data) {
                ConfigBean config = TvResponseParser.parseObject(data, ConfigBean.class);
                // apply is called even when parsing yields null.
                TvRuntimeConfig.apply(config);
                LogUtils.i(LOG_PREFIX + "app config loaded: tvAuthStatus="
                        + (config == null || config.getIosConfig() == null ? "" : config.getIosConfig().getTvAuthStatus())
                        + ", tvAuthUrlValid=" + (config != null && config.getIosConfig() != null && !TextUtils.isEmpty(config.getIosConfig().getTvAuthUrl()))
                        + ", enabled=" + TvRuntimeConfig.isTrialPlayLimitEnabled());
                showUpdateNoticeIfNeeded(config);
            }

            @Override
            public void onFail(int code, String msg) {
                TvRuntimeConfig.apply(null);
                LogUtils.e(LOG_PREFIX + "app config load fail: code=" + code + ", msg=" + msg + ", trial play limit disabled");
            }
        });
    }

    private void showUpdateNoticeIfNeeded(ConfigBean config) {
        // Skips the update once it has already been shown or while the activity is finishing.
        if (hasShownUpdateNotice || isFinishing()) {
            return;
        }
        if (config == null || config.getUpdate() == null) {
            return;
        }
        ConfigBean.UpdateDTO update = config.getUpdate();
        // Boolean.TRUE.equals treats a null flag as "no update".
        if (!Boolean.TRUE.equals(update.getIsUpdate())) {
            return;
        }
        // 下载引导弹窗显示时先把版本提示缓存起来，等关闭后再展示，避免同时出现多个弹窗。
        pendingUpdateNotice = update;
        showPendingUpdateNoticeIfReady();
    }

    /**
     * Runs from config arrival, from the guide's dismiss hook and from onResume. The pending
     * update is shown only when the guide is not showing. The flag and the cleared field are set
     * before showing, so a second trigger does nothing.
     */
    private void showPendingUpdateNoticeIfReady() {
        if (hasShownUpdateNotice || pendingUpdateNotice == null || isFinishing()) {
            return;
        }
        if (downloadGuideDialogHelper != null && downloadGuideDialogHelper.isShowing()) {
            return;
        }
        ConfigBean.UpdateDTO update = pendingUpdateNotice;
        pendingUpdateNotice = null;
        hasShownUpdateNotice = true;
        showUpdateNoticeDialog(update);
    }

    /**
     * Closes the exit dialog if it is open so the update notice is never stacked over it.
     */
    private void showUpdateNoticeDialog(ConfigBean.UpdateDTO update) {
        if (isFinishing()) {
            return;
        }
        if (exitConfirmDialog != null && exitConfirmDialog.isShowing()) {
            exitConfirmDialog.dismiss();
        }

        // The dialog is built once and reused. Its version line is hidden when the version string
        // is empty, and the description falls back to a default string.
        if (updateNoticeDialog == null) {
            View content = LayoutInflater.from(this).inflate(R.layout.dialog_tv_update_notice, null, false);
            View contentPanel = content.findViewById(R.id.layout_update_notice_panel);
            TextView tvVersion = content.findViewById(R.id.tv_update_notice_version);
            TextView tvContent = content.findViewById(R.id.tv_update_notice_content);
            View btnKnown = content.findViewById(R.id.btn_update_notice_known);
            String version = emptyToDefault(update.getNewVersion(), "");
            tvVersion.setText(TextUtils.isEmpty(version) ? "" : getString(R.string.tv_update_notice_version, version));
            tvVersion.setVisibility(TextUtils.isEmpty(version) ? View.GONE : View.VISIBLE);
            tvContent.setText(emptyToDefault(update.getUpdateDesc(), getString(R.string.tv_update_notice_content_default)));
            if (btnKnown != null) {
                btnKnown.setOnClickListener(v -> {
                    if (updateNoticeDialog != null) {
                        updateNoticeDialog.dismiss();
                    }
                });
            }

            updateNoticeDialog = new Dialog(this);
            updateNoticeDialog.setContentView(content);
            updateNoticeDialog.setCanceledOnTouchOutside(true);
            if (updateNoticeDialog.getWindow() != null) {
                updateNoticeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            // Sizing and focus wait for onShow, when the window is attached, and the "known"
            // button gets focus so the remote's confirm key closes the dialog.
            updateNoticeDialog.setOnShowListener(dialog -> {
                applyUpdateNoticeDialogSize(updateNoticeDialog, contentPanel);
                if (btnKnown != null) {
                    btnKnown.requestFocus();
                }
            });
        }

        if (!updateNoticeDialog.isShowing()) {
            updateNoticeDialog.show();
        }
    }

    /**
     * Width depends on the aspect ratio: 0.42 of the screen width at 1.7 or wider, else 0.56. For
     * example, 1920x1080 has a ratio of about 1.78, giving 806 px; 1280x800 has a ratio of 1.6,
     * giving 716 px. Height wraps content.
     */
    private void applyUpdateNoticeDialogSize(Dialog dialog, View panel) {
        if (dialog == null || dialog.getWindow() == null || panel == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float ratio = screenWidth / (float) screenHeight;
        int panelWidth = (int) (screenWidth * (ratio >= 1.7f ? 0.42f : 0.56f));
        dialog.getWindow().setLayout(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams panelParams = panel.getLayoutParams();
        panelParams.width = panelWidth;
        panelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        panel.setLayoutParams(panelParams);
    }

    /**
     * Switches the grid to a category. It skips the call when that category is already shown and
     * no error overlay is up. It then saves the old list state, serves cached items at once, or
     * shows the skeleton and requests the sections over the network.
     */
    private void loadCategoryContent(int typeId, String typeName) {
        if (currentTypeId == typeId && !TextUtils.isEmpty(currentTypeName) && rvVods.getAdapter() == vodAdapter
                && layoutLoading.getVisibility() != View.VISIBLE) {
            // 同一分类的内容已经展示时不重复加载；错误态下允许重试。
            return;
        }
        // Runs before currentTypeId changes, so the saved state is stored under the category being
        // left.
        cacheCurrentListState();
        currentTypeId = typeId;
        currentTypeName = typeName == null ? "" : typeName;

        // A cache hit leaves pendingRequestTypeId untouched. An older request still in flight
        // cannot take over the page because its callbacks also require currentTypeId to match.
        List<TvVodItem> cached = vodCache.get(typeId);
        if (cached != null) {
            showSkeleton(false);
            hideErrorOverlay();
            submitVodItemsSafely(new ArrayList<>(cached), typeId);
            return;
        }

        // The latest requested id; together with currentTypeId it decides which reply is allowed
        // to update the page.
        pendingRequestTypeId = typeId;
        showSkeleton(true);
        hideErrorOverlay();
        LogUtils.i(LOG_PREFIX + "request start: GET /v1-0/category/detail, pid=" + typeId + ", typeName=" + emptyToDefault(typeName, ""));
        // 只有与当前 pendingRequestTypeId 和 currentTypeId 一致的回调才会更新页面，过期请求的结果只写入缓存。
        HttpHelper.getApiService().getHomeCategoryDetail(typeId).enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse data) {
                List<HomeCategoryDetailBean> sections = TvResponseParser.parseList(data, HomeCategoryDetailBean.class);
                List<TvVodItem> flattened = flattenSections(sections);
                LogUtils.i(LOG_PREFIX + "request success: GET /v1-0/category/detail, pid=" + typeId + ", sections=" + (sections == null ? 0 : sections.size()) + ", items=" + flattened.size());
                // Every successful reply is cached, even a stale one, so that the category opens
                // instantly if chosen later.
                vodCache.put(typeId, new ArrayList<>(flattened));
                if (pendingRequestTypeId == typeId && currentTypeId == typeId) {
                    showSkeleton(false);
                    hideErrorOverlay();
                    submitVodItemsSafely(new ArrayList<>(flattened), typeId);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.e(LOG_PREFIX + "request fail: GET /v1-0/category/detail, pid=" + typeId + ", code=" + code + ", msg=" + msg);
                if (pendingRequestTypeId == typeId && currentTypeId == typeId) {
                    showSkeleton(false);
                    showError(getString(R.string.tv_load_failed), buildFailureHint("category/detail", resolveFailureExceptionName(code, msg)));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LogUtils.e(LOG_PREFIX + "request exception: GET /v1-0/category/detail, pid=" + typeId + ", exception=" + getExceptionName(t) + ", msg=" + (t == null ? "" : t.getMessage()));
                if (pendingRequestTypeId == typeId && currentTypeId == typeId) {
                    showSkeleton(false);
                    showError(getString(R.string.tv_load_failed), buildFailureHint("category/detail", getExceptionName(t)));
                }
            }
        });
    }

    /**
     * Turns sections into one flat list in server order and skips null sections, null vod lists
     * and null vods. For example, with sections [banner, A, banner] the first banner is dropped,
     * A's videos come in as normal cells, and the third section's videos are flagged as banners
     * and take two spans.
     */
    private List<TvVodItem> flattenSections(List<HomeCategoryDetailBean> sections) {
        List<TvVodItem> list = new ArrayList<>();
        if (sections == null) {
            return list;
        }
        for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            HomeCategoryDetailBean section = sections.get(sectionIndex);
            if (section == null) {
                continue;
            }
            if (section.getVods() == null) {
                continue;
            }
            // The banner test compares typeExtendId ignoring case; a null or empty id is never a
            // banner.
            boolean bannerSection = "banner".equalsIgnoreCase(emptyToDefault(section.getTypeExtendId(), ""));
            if (sectionIndex == 0 && bannerSection) {
                // 第一个分段若为 banner，则不放进视频网格。
                continue;
            }
            String sectionCategoryName = section.getTypeName();
            for (HomeCategoryDetailBean.VodsDTO vod : section.getVods()) {
                if (vod == null) {
                    continue;
                }
                // A null vod id becomes an empty string, which the click handler rejects with a
                // toast.
                String vodId = vod.getVodId() == null ? "" : vod.getVodId();
                list.add(new TvVodItem(
                        bannerSection,
                        sectionCategoryName,
                        vodId,
                        emptyToDefault(vod.getVodName(), "未命名"),
                        vod.getVodPic(),
                        vod.getVodRemarks()
                ));
            }
        }
        return list;
    }

    private String emptyToDefault(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Swaps whole adapters instead of toggling visibility. Each check avoids resetting the grid
     * when the wanted adapter is already attached.
     */
    private void showSkeleton(boolean show) {
        if (show) {
            if (rvVods.getAdapter() != skeletonAdapter) {
                rvVods.setAdapter(skeletonAdapter);
            }
            return;
        }
        if (rvVods.getAdapter() != vodAdapter) {
            rvVods.setAdapter(vodAdapter);
        }
    }

    /**
     * Submits only when the grid is neither laying out nor scrolling. Otherwise it posts itself
     * and retries on a later frame until the grid is idle. Each successful submit is followed by
     * state restore and the one-time initial focus.
     */
    private void submitVodItemsSafely(List<TvVodItem> items, int typeId) {
        if (rvVods == null) {
            vodAdapter.submit(items);
            restoreListState(typeId);
            requestInitialVodFocusIfNeeded(typeId);
            return;
        }
        if (!rvVods.isComputingLayout() && rvVods.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            vodAdapter.submit(items);
            restoreListState(typeId);
            requestInitialVodFocusIfNeeded(typeId);
            return;
        }
        rvVods.post(() -> submitVodItemsSafely(items, typeId));
    }

    private void hideErrorOverlay() {
        layoutLoading.setVisibility(View.GONE);
    }

    /**
     * Saves state only while real content is attached and a category is chosen, so skeleton or
     * empty states never overwrite a saved scroll position.
     */
    private void cacheCurrentListState() {
        if (currentTypeId < 0 || rvVods.getAdapter() != vodAdapter) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = rvVods.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        Parcelable state = layoutManager.onSaveInstanceState();
        if (state != null) {
            vodListStateCache.put(currentTypeId, state);
        }
    }

    /**
     * Restoring is posted so it runs after the submitted items are laid out. It is dropped if the
     * skeleton has replaced vodAdapter by then.
     */
    private void restoreListState(int typeId) {
        Parcelable state = vodListStateCache.get(typeId);
        if (state == null) {
            return;
        }
        rvVods.post(() -> {
            RecyclerView.LayoutManager layoutManager = rvVods.getLayoutManager();
            if (layoutManager != null && rvVods.getAdapter() == vodAdapter) {
                layoutManager.onRestoreInstanceState(state);
            }
        });
    }

    /**
     * Runs at most once per activity, and only for the category still current with at least one
     * item; it also resets the remembered position to 0.
     */
    private void requestInitialVodFocusIfNeeded(int typeId) {
        if (hasRequestedInitialVodFocus || typeId != currentTypeId || rvVods.getAdapter() != vodAdapter || vodAdapter.getItemCount() <= 0) {
            return;
        }
        hasRequestedInitialVodFocus = true;
        lastFocusedVodPosition = 0;
        // 首次展示内容时，把焦点放到第一个视频项上。
        requestFocusToVodPosition(0);
    }

    /**
     * Clamps the position into the item range; with 20 items, 30 becomes 19. It returns true as
     * soon as focus is scheduled, even if the posted lookup later finds no view.
     */
    private boolean requestFocusToVodPosition(int position) {
        if (rvVods == null || rvVods.getAdapter() != vodAdapter || vodAdapter.getItemCount() <= 0) {
            return false;
        }
        int targetPosition = Math.max(0, Math.min(position, vodAdapter.getItemCount() - 1));
        lastFocusedVodPosition = targetPosition;

        RecyclerView.LayoutManager layoutManager = rvVods.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return false;
        }

        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        rvVods.scrollToPosition(targetPosition);
        rvVods.post(() -> {
            if (rvVods.getAdapter() != vodAdapter) {
                return;
            }
            View itemView = gridLayoutManager.findViewByPosition(targetPosition);
            if (itemView != null) {
                itemView.requestFocus();
            }
        });
        return true;
    }

    private void showError(String message) {
        showError(message, "");
    }

    /**
     * The overlay is shown with the spinner hidden. A non-empty hint goes on a second line. The
     * grid is emptied so old content does not stay behind the error.
     */
    private void showError(String message, String exceptionName) {
        layoutLoading.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
        String content = TextUtils.isEmpty(exceptionName) ? message : message + "\n" + exceptionName;
        tvStatus.setText(content);
        tvStatus.setVisibility(View.VISIBLE);
        // 错误态下退出骨架屏，切回视频适配器并清空内容。
        if (rvVods.getAdapter() != vodAdapter) {
            rvVods.setAdapter(vodAdapter);
        }
        vodAdapter.submit(new ArrayList<>());
    }

    /**
     * A known exception name found in msg wins. Without one, a positive code maps to
     * "HttpException" and anything else to an empty string; for example, code 500 with an empty
     * msg gives "HttpException".
     */
    private String resolveFailureExceptionName(int code, String msg) {
        String exceptionName = extractExceptionName(msg);
        if (!TextUtils.isEmpty(exceptionName)) {
            return exceptionName;
        }
        return code > 0 ? "HttpException" : "";
    }

    /**
     * Joins the action and the exception name with a line break and drops whichever part is empty;
     * both empty gives an empty string.
     */
    private String buildFailureHint(String action, String exceptionName) {
        if (TextUtils.isEmpty(action)) {
            return exceptionName;
        }
        if (TextUtils.isEmpty(exceptionName)) {
            return action;
        }
        return action + "\n" + exceptionName;
    }

    private String extractExceptionName(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return "";
        }
        // The first name in this order that occurs anywhere in the message is returned, so the
        // generic IOException is picked only when none of the more specific names appear.
        String[] knownExceptions = new String[]{
                "SSLHandshakeException",
                "SSLException",
                "SocketTimeoutException",
                "ConnectException",
                "UnknownHostException",
                "EOFException",
                "ProtocolException",
                "SocketException",
                "IOException"
        };
        for (String exception : knownExceptions) {
            if (msg.contains(exception)) {
                return exception;
            }
        }
        return "";
    }

    /**
     * Uses the class's simple name without its package; a null throwable gives an empty string.
     */
    private String getExceptionName(Throwable throwable) {
        return throwable == null ? "" : throwable.getClass().getSimpleName();
    }

    /**
     * 首页可见时展示下载引导弹窗；若有待展示的版本提示，则优先展示版本提示。
     */
    private void showDownloadGuideDialog() {
        // A visible update notice blocks the guide, and a waiting one is shown in place of it, so
        // the two never appear together.
        if (updateNoticeDialog != null && updateNoticeDialog.isShowing()) {
            return;
        }
        if (pendingUpdateNotice != null) {
            showPendingUpdateNoticeIfReady();
            return;
        }
        if (downloadGuideDialogHelper != null) {
            downloadGuideDialogHelper.show(true);
        }
    }

    /**
     * 首页按返回键时先弹出退出确认弹窗。
     * 输入:当前首页
     * 输出:确认退出或继续停留的弹窗
     */
    private void showExitConfirmDialog() {
        // The guide is closed first so the exit dialog does not sit over it. The dialog is built
        // once, and its confirm button gets focus when shown.
        if (isFinishing()) {
            return;
        }
        if (downloadGuideDialogHelper != null) {
            downloadGuideDialogHelper.dismiss();
        }

        if (exitConfirmDialog == null) {
            View content = LayoutInflater.from(this).inflate(R.layout.dialog_tv_exit_confirm, null, false);
            View btnConfirm = content.findViewById(R.id.btn_confirm_exit);
            View btnCancel = content.findViewById(R.id.btn_cancel_exit);
            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(v -> {
                    if (exitConfirmDialog != null) {
                        exitConfirmDialog.dismiss();
                    }
                    // finishAffinity finishes this activity and any below it in the same task with
                    // the same affinity.
                    finishAffinity();
                });
            }
            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> {
                    if (exitConfirmDialog != null) {
                        exitConfirmDialog.dismiss();
                    }
                });
            }

            exitConfirmDialog = new Dialog(this);
            exitConfirmDialog.setContentView(content);
            exitConfirmDialog.setCanceledOnTouchOutside(true);
            if (exitConfirmDialog.getWindow() != null) {
                exitConfirmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            exitConfirmDialog.setOnShowListener(dialog -> {
                if (btnConfirm != null) {
                    btnConfirm.requestFocus();
                }
            });
        }

        // Sizing runs right after show(), once the dialog's window and its panel, QR card and QR
        // image views can be found.
        if (!exitConfirmDialog.isShowing()) {
            exitConfirmDialog.show();
            applyExitDialogSize(
                    exitConfirmDialog,
                    exitConfirmDialog.findViewById(R.id.layout_exit_content_panel),
                    exitConfirmDialog.findViewById(R.id.layout_qr_card),
                    exitConfirmDialog.findViewById(R.id.iv_qr_code)
            );
        }
    }

    /**
     * Sizes the exit panel from the screen. At 1920x1080 the ratio is about 1.78, so the panel is
     * 1152 px wide (0.60) and 453 px tall (0.42). At density 1.5 the padding is 18 px, and the QR
     * side is min(453 - 36, 576), which is 417 px. The QR image then fills its card.
     */
    private void applyExitDialogSize(Dialog dialog, View contentPanel, View qrCard, ImageView qrImage) {
        if (dialog == null || dialog.getWindow() == null || contentPanel == null || qrCard == null || qrImage == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float ratio = screenWidth / (float) screenHeight;
        int panelWidth = (int) (screenWidth * (ratio >= 1.7f ? 0.60f : 0.66f));
        int panelHeight = (int) (screenHeight * (ratio >= 1.7f ? 0.42f : 0.48f));
        dialog.getWindow().setLayout(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams panelParams = contentPanel.getLayoutParams();
        panelParams.width = panelWidth;
        panelParams.height = panelHeight;
        contentPanel.setLayoutParams(panelParams);

        int qrCardPadding = Math.round(12f * getResources().getDisplayMetrics().density);
        int qrSize = Math.min(
                panelHeight - qrCardPadding * 2,
                (int) (panelWidth * 0.50f)
        );
        ViewGroup.LayoutParams qrCardParams = qrCard.getLayoutParams();
        qrCardParams.width = qrSize;
        qrCardParams.height = qrSize;
        qrCard.setLayoutParams(qrCardParams);

        ViewGroup.LayoutParams qrParams = qrImage.getLayoutParams();
        qrParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        qrParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        qrImage.setLayoutParams(qrParams);
    }
}
