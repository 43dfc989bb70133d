/*
 * Runs a TV-style screen that shows one title's details and plays it. The screen loads the title's
 * detail from the network and lists its sources and episodes. It then fetches a play URL for each
 * chosen episode and plays it in an embedded view that can expand to fill the page. Remote keys
 * and touch gestures move focus across the detail lists, seek, and open an in-player settings
 * panel for episode, speed and aspect ratio. The playback position is stored per title as JSON in
 * SharedPreferences and used to resume the same source and episode. When the runtime config
 * enables a trial limit, playback past five minutes is paused behind a QR-code dialog until a
 * status query reports activation, and one main-thread Handler runs every repeating timer between
 * onResume and onPause.
 */
package me.talratec.video.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zalrotor.library_network.ApiCallBack;
import app.zalrotor.library_network.BaseResponse;
import app.zalrotor.library_network.Host;
import app.zalrotor.library_network.HttpHelper;
import app.zalrotor.library_network.bean.ConfigBean;
import app.zalrotor.library_network.bean.PlayVodDetailBean;
import app.zalrotor.library_network.bean.PlayerUrlBean;
import app.zalrotor.library_network.bean.RewardedAdStatusBean;
import app.zalrotor.module_base.utils.PlayerHeaderUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.king.zxing.util.CodeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.talratec.video.R;
import me.talratec.video.TvMainActivity;
import me.talratec.video.TvRuntimeConfig;
import me.talratec.video.TvSearchActivity;
import me.talratec.video.favorite.TvFavoriteStore;
import me.talratec.video.home.TvResponseParser;
import me.talratec.video.widget.TvDownloadGuideDialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.player.BaseVideoView;

public class TvPlayerActivity extends AppCompatActivity {

    /**
     * Each title's history is a single JSON string under the prefix plus its vodId, so only the
     * latest position per title is kept.
     */
    private static final String PREF_TV_PLAY_HISTORY = "tv_play_history";
    private static final String KEY_HISTORY_PREFIX = "history_";
    /**
     * Saved positions below 3 s are not resumed. For example, a stored 2500 ms makes
     * applyPendingSeekIfNeeded return early, and the episode starts from zero.
     */
    private static final long MIN_RESUME_POSITION_MS = 3000L;
    /**
     * Period of historyTickRunnable. onResume posts the first run after one full interval, not
     * immediately.
     */
    private static final long HISTORY_SAVE_INTERVAL_MS = 6000L;
    /**
     * Caps how far one full-width horizontal swipe can move the position. handlePlayerTouchMove
     * derives the actual span from the duration and this cap.
     */
    private static final long TOUCH_SEEK_MAX_DELTA_MS = 120000L;
    private static final long PLAY_LIMIT_INLINE_TOAST_DURATION_MS = 2500L;
    /**
     * updateProgressText compares the raw player position against this 300000 ms bound each time
     * it runs, and enforces the limit once the position passes it.
     */
    private static final long TRIAL_PLAY_LIMIT_MS = 5 * 60 * 1000L;
    /**
     * Delay before playerUiHideRunnable hides the fullscreen overlay. It is rescheduled from zero
     * on every refreshPlayerUiAutoHide call.
     */
    private static final long PLAYER_UI_AUTO_HIDE_DELAY_MS = 5000L;
    /**
     * The download hint shows for 30 s and repeats every 5 minutes while fullscreen. The 30 s
     * window also seeds the on-screen countdown.
     */
    private static final long PLAYER_DOWNLOAD_HINT_SHOW_DURATION_MS = 30000L;
    private static final long PLAYER_DOWNLOAD_HINT_REPEAT_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Step for one D-pad left or right press in fullscreen, passed to seekBy as plus or minus
     * 15000 ms.
     */
    private static final int SEEK_STEP_MS = 15000;
    private static final String EXTRA_VOD_ID = "extra_vod_id";
    private static final String EXTRA_VOD_NAME = "extra_vod_name";
    private static final String EXTRA_VOD_PIC = "extra_vod_pic";
    /**
     * Tab indices must stay contiguous from 0 to 2. switchToAdjacentTab and showSpeedPanel bound
     * them by the first and last constants, so a new tab has to extend that range.
     */
    private static final int SETTING_TAB_EPISODE = 0;
    private static final int SETTING_TAB_SPEED = 1;
    private static final int SETTING_TAB_ASPECT = 2;
    /**
     * Option positions in the speed tab index straight into this array, so its order is the
     * on-screen order. findSpeedIndex falls back to position 1, the 1.0 entry, when no speed
     * matches.
     */
    private static final float[] SPEED_OPTIONS = new float[]{0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * Aspect mode values double as option positions in the aspect tab. They must stay in the same
     * order as the four labels built in updateSettingOptions.
     */
    private static final int ASPECT_MODE_DEFAULT = 0;
    private static final int ASPECT_MODE_16_9 = 1;
    private static final int ASPECT_MODE_4_3 = 2;
    private static final int ASPECT_MODE_FILL = 3;
    private CurrentAliyunVideoView videoView;
    private View pageContent;
    private View topBar;
    private View entryHome;
    private View entrySearch;
    private TextView tvTopClock;
    private View leftPanel;
    private View rightPanel;
    private View layoutPlayerHost;
    private View layoutPlayerSurface;
    private View playerFocusBorder;
    private View playerSmallLoading;
    private View playerOverlayInfo;
    private View playerOverlayTitle;
    private View playerSpeedPanel;
    private View playerSettingOptions;
    private View playerSettingTabs;
    private View playerDownloadHint;
    private TextView tvPlayerDownloadCountdown;
    private TextView tvPlayerSpeedSummary;
    private View tabEpisodeContainer;
    private View tabSpeedContainer;
    private View tabAspectContainer;
    private TextView tvTabEpisode;
    private TextView tvTabSpeed;
    private TextView tvTabAspect;
    private View viewTabEpisodeIndicator;
    private View viewTabSpeedIndicator;
    private View viewTabAspectIndicator;
    private RecyclerView rvPlayerSpeed;
    private View playerDetailRow;
    private ImageView ivPlayerPlaceholder;
    private ImageView ivPlayerState;
    private View actionFullscreen;
    private View actionFavorite;
    private View actionShare;
    private TextView tvTitle;
    private TextView tvMeta;
    private TextView tvCast;
    private TextView tvDesc;
    private TextView tvEpisodeHeader;
    private TextView tvPlayerOverlayTitle;
    private TextView tvPlayerCurrentTime;
    private TextView tvPlayerDuration;
    private SeekBar pbPlayerProgress;
    private RecyclerView rvSources;
    private RecyclerView rvEpisodes;
    private RecyclerView rvEpisodeRanges;
    private View layoutSkeleton;
    private View layoutLoading;
    private TextView tvStatus;
    private ProgressBar pbLoading;

    private String vodId;
    private String vodName;
    private String vodPic;
    private PlayVodDetailBean playVodDetailBean;
    private TvSelectChipAdapter sourceAdapter;
    private TvSelectChipAdapter episodeAdapter;
    private TvSelectChipAdapter episodeRangeAdapter;
    private TvSelectChipAdapter settingOptionAdapter;
    /**
     * A value of -1 means nothing is selected yet. selectSource and playEpisode set these only
     * after validating the chosen source or episode.
     */
    private int selectedSourceIndex = -1;
    private int selectedEpisodeIndex = -1;
    /**
     * Each play-URL request captures the next serial. Callbacks whose serial no longer matches are
     * dropped, so only the latest episode choice reaches startPlay.
     */
    private int currentRequestSerial = 0;
    private boolean isPlayerFullscreen = false;
    private boolean isVideoFocused = false;
    private boolean isFavorited = false;
    private boolean isPlayerUiVisible = true;
    /**
     * True from playEpisode until startPlay or showError. While it is set, historyTickRunnable
     * skips saving, because selectedEpisodeIndex already names the new episode while the old video
     * may still report its position.
     */
    private boolean episodeSwitchInProgress = false;
    /**
     * Seconds shown on the download hint countdown. It is reset to 30 per window and to 0 when the
     * hint hides.
     */
    private int playerDownloadHintRemainingSeconds = 0;
    private float currentPlaybackSpeed = 1.0f;
    private boolean isSpeedPanelVisible = false;
    private int currentSettingTab = SETTING_TAB_EPISODE;
    private int currentAspectMode = ASPECT_MODE_DEFAULT;
    /**
     * Last episode index per source index, so switching back to a source restores its episode.
     * bindDetail seeds it from the saved history.
     */
    private final Map<Integer, Integer> episodeSelectionCache = new HashMap<>();
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * History position waiting to be applied once playback reports a playing-type state, or -1
     * when there is none. It is consumed on the first successful apply.
     */
    private long pendingSeekPositionMs = -1L;
    /**
     * Target of the latest seek that the player has not reached yet. updateProgressText shows it
     * instead of the real position and clears it once playback is within 1.5 s of it, and seekBy
     * chains repeated presses from it.
     */
    private long lastRequestedSeekPositionMs = -1L;
    /**
     * Preview target built during a horizontal swipe. It is committed with seekTo only on
     * ACTION_UP.
     */
    private long touchSeekTargetPositionMs = -1L;
    /**
     * Position under the seek bar thumb while the user drags, or -1 when no drag has reported a
     * change.
     */
    private long progressDragPositionMs = -1L;
    /**
     * Captured on ACTION_DOWN. Swipe distances and swipe seek targets are measured from these
     * values.
     */
    private long touchDownPositionMs = 0L;
    private float touchDownX = 0f;
    private float touchDownY = 0f;
    /**
     * System touch slop in pixels. Moves within it still count as a tap that toggles the overlay
     * or enters fullscreen.
     */
    private int touchSlop = 0;
    private boolean isSeekInProgress = false;
    private boolean isTouchSeeking = false;
    private boolean isProgressDragging = false;
    private boolean hasTouchMoved = false;
    /**
     * Set when the trial limit has paused playback. Further enforce calls only re-show the dialog
     * instead of pausing and saving again, and startPlay or an activation clears it.
     */
    private boolean playbackBlockedByTrialLimit = false;
    /**
     * Only one status query may be in flight. A second call during a query just shows a waiting
     * message when asked to.
     */
    private boolean checkingRewardedAdStatus = false;
    /**
     * Held only in memory, so every new instance starts blocked until a status query reports
     * activation.
     */
    private boolean trialActivationAllowedInMemory = false;
    /**
     * Built lazily on first use and reused for later shows. onDestroy dismisses it and drops the
     * reference.
     */
    private Dialog playbackLimitDialog;
    private TextView tvPlayLimitInlineToast;
    private TvDownloadGuideDialogHelper downloadGuideDialogHelper;
    /**
     * Every timer posts to the main looper, so the runnables can touch views directly. onPause and
     * onDestroy remove them by reference.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable hidePlayLimitInlineToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (tvPlayLimitInlineToast != null) {
                tvPlayLimitInlineToast.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs once a second while resumed. Because updateProgressText also checks the trial limit,
     * this tick is what stops playback when the limit passes.
     */
    private final Runnable progressTickRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressText();
            updateTopClock();
            uiHandler.postDelayed(this, 1000L);
        }
    };
    private final Runnable historyTickRunnable = new Runnable() {
        @Override
        public void run() {
            // The position is clamped at zero before saving, since the player can report negative
            // values before a source is prepared.
            if (!episodeSwitchInProgress) {
                savePlaybackHistory(Math.max(0L, videoView.getCurrentPosition()));
            }
            uiHandler.postDelayed(this, HISTORY_SAVE_INTERVAL_MS);
        }
    };

    private final Runnable playerUiHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Conditions are checked again when the delay fires, because fullscreen, play state or
            // focus may have changed during the 5 s wait.
            if (isPlayerFullscreen && videoView.isPlaying() && isPlayerOverlayAutoHideEligible()) {
                setPlayerUiVisible(false);
            }
        }
    };

    /**
     * Reposts itself every 5 minutes and stops once fullscreen has ended.
     * stopPlayerDownloadHintCycle removes it explicitly as well.
     */
    private final Runnable playerDownloadHintCycleRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPlayerFullscreen) {
                return;
            }
            showPlayerDownloadHintForWindow();
            uiHandler.postDelayed(this, PLAYER_DOWNLOAD_HINT_REPEAT_INTERVAL_MS);
        }
    };

    private final Runnable playerDownloadHintHideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePlayerDownloadHint();
        }
    };

    private final Runnable playerDownloadHintCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops ticking as soon as the hint is hidden or fullscreen ends, so a stale countdown
            // never keeps reposting.
            if (!isPlayerFullscreen || playerDownloadHint == null || playerDownloadHint.getVisibility() != View.VISIBLE) {
                return;
            }
            if (tvPlayerDownloadCountdown == null) {
                return;
            }
            // The window starts at 30, so the first tick one second later shows 29. The tick that
            // reaches zero shows 0 and does not repost.
            playerDownloadHintRemainingSeconds--;
            if (playerDownloadHintRemainingSeconds <= 0) {
                tvPlayerDownloadCountdown.setText(getString(R.string.tv_player_download_countdown_format, 0));
                return;
            }
            tvPlayerDownloadCountdown.setText(getString(R.string.tv_player_download_countdown_format, playerDownloadHintRemainingSeconds));
            uiHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Only the id is required. A missing or empty id makes loadVodDetail show an error, while the
     * name and picture are display and history fallbacks.
     */
    public static Intent createIntent(Context context, String vodId, String vodName, String vodPic) {
        Intent intent = new Intent(context, TvPlayerActivity.class);
        intent.putExtra(EXTRA_VOD_ID, vodId);
        intent.putExtra(EXTRA_VOD_NAME, vodName);
        intent.putExtra(EXTRA_VOD_PIC, vodPic);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters: history and favorite state are read before views are bound, and
        // the trial config is requested before the detail load that starts playback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_player);
        vodId = getIntent().getStringExtra(EXTRA_VOD_ID);
        vodName = getIntent().getStringExtra(EXTRA_VOD_NAME);
        vodPic = getIntent().getStringExtra(EXTRA_VOD_PIC);
        // A blank name falls back to a placeholder string. bindDetail may later replace it with
        // the server name.
        if (TextUtils.isEmpty(vodName)) {
            vodName = getString(R.string.tv_player_unknown_vod);
        }
        // Must run before loadVodDetail, because bindDetail and selectSource use this record to
        // choose the source, the episode and the resume point.
        historyRecord = loadHistoryRecord(vodId);
        // Read before bindViews, whose syncFavoriteUi labels the favorite action from this flag.
        isFavorited = TvFavoriteStore.isFavorited(this, vodId);
        bindViews();
        initList();
        initPlayerKeyHandler();
        tvTitle.setText(vodName);
        downloadGuideDialogHelper = new TvDownloadGuideDialogHelper(this);
        ensureTrialPlayLimitConfigLoaded();
        loadVodDetail();
    }

    /**
     * Besides looking up views, this wires focus, top bar, action and overlay listeners. It then
     * leaves the page in its loading state: skeleton shown, placeholder over the player, clock
     * filled.
     */
    private void bindViews() {
        videoView = findViewById(R.id.video_view);
        pageContent = findViewById(R.id.layout_page_content);
        topBar = findViewById(R.id.layout_top_bar);
        entryHome = findViewById(R.id.entry_home_player);
        entrySearch = findViewById(R.id.entry_search_player);
        tvTopClock = findViewById(R.id.tv_clock_player);
        leftPanel = findViewById(R.id.layout_left_panel);
        rightPanel = findViewById(R.id.layout_right_panel);
        layoutPlayerHost = findViewById(R.id.layout_player_host);
        layoutPlayerSurface = findViewById(R.id.layout_player_surface);
        playerFocusBorder = findViewById(R.id.view_player_focus_border);
        playerSmallLoading = findViewById(R.id.layout_player_loading_small);
        playerOverlayInfo = findViewById(R.id.layout_player_overlay_info);
        playerOverlayTitle = findViewById(R.id.layout_player_overlay_title);
        playerSpeedPanel = findViewById(R.id.layout_player_speed_panel);
        playerSettingOptions = findViewById(R.id.layout_player_setting_options);
        playerSettingTabs = findViewById(R.id.layout_player_setting_tabs);
        playerDownloadHint = findViewById(R.id.layout_player_download_hint);
        tvPlayerDownloadCountdown = findViewById(R.id.tv_player_download_countdown);
        tvPlayerSpeedSummary = findViewById(R.id.tv_player_speed_summary);
        tabEpisodeContainer = findViewById(R.id.tab_episode_container);
        tabSpeedContainer = findViewById(R.id.tab_speed_container);
        tabAspectContainer = findViewById(R.id.tab_aspect_container);
        tvTabEpisode = findViewById(R.id.tv_tab_episode);
        tvTabSpeed = findViewById(R.id.tv_tab_speed);
        tvTabAspect = findViewById(R.id.tv_tab_aspect);
        viewTabEpisodeIndicator = findViewById(R.id.view_tab_episode_indicator);
        viewTabSpeedIndicator = findViewById(R.id.view_tab_speed_indicator);
        viewTabAspectIndicator = findViewById(R.id.view_tab_aspect_indicator);
        rvPlayerSpeed = findViewById(R.id.rv_player_speed);
        playerDetailRow = findViewById(R.id.layout_player_detail_row);
        ivPlayerPlaceholder = findViewById(R.id.iv_player_placeholder);
        ivPlayerState = findViewById(R.id.iv_player_state);
        actionFullscreen = findViewById(R.id.tv_action_fullscreen);
        actionFavorite = findViewById(R.id.tv_action_favorite);
        actionShare = findViewById(R.id.tv_action_share);
        tvTitle = findViewById(R.id.tv_player_title);
        tvMeta = findViewById(R.id.tv_player_meta);
        tvCast = findViewById(R.id.tv_player_cast);
        tvDesc = findViewById(R.id.tv_player_desc);
        tvEpisodeHeader = findViewById(R.id.tv_episode_header);
        tvPlayerOverlayTitle = findViewById(R.id.tv_player_overlay_title);
        tvPlayerCurrentTime = findViewById(R.id.tv_player_current_time);
        tvPlayerDuration = findViewById(R.id.tv_player_duration);
        pbPlayerProgress = findViewById(R.id.pb_player_progress);
        rvSources = findViewById(R.id.rv_sources);
        rvEpisodes = findViewById(R.id.rv_episodes);
        rvEpisodeRanges = findViewById(R.id.rv_episode_ranges);
        layoutSkeleton = findViewById(R.id.layout_skeleton);
        layoutLoading = findViewById(R.id.layout_loading);
        pbLoading = findViewById(R.id.pb_loading);
        tvStatus = findViewById(R.id.tv_status);
        // Used by the touch handlers to tell a tap from a drag.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        initFocusChain();
        initTopBar();
        initActionIcons();
        initPlayerOverlayControls();
        syncFavoriteUi();
        // Posted because the host has no width before its first layout, and
        // applyPlayerAspectRatio16x9 returns early on a zero width.
        if (layoutPlayerHost != null) {
            layoutPlayerHost.post(this::applyPlayerAspectRatio16x9);
        }
        showDetailSkeleton(true);
        showPlayerPlaceholder(true);
        updateTopClock();
    }

    /**
     * The overlay info bar is made focusable so the remote can land on it. In fullscreen its keys
     * seek by 15 s, open the settings panel on the episode tab, or return focus to the video.
     */
    private void initPlayerOverlayControls() {
        // Progress touch handling is installed even when the info bar is missing, since it only
        // needs the seek bar.
        initPlayerProgressTouch();
        if (playerOverlayInfo == null) {
            return;
        }

        playerOverlayInfo.setFocusable(true);
        playerOverlayInfo.setFocusableInTouchMode(true);
        playerOverlayInfo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ensurePlayerUiVisible();
            }
        });

        playerOverlayInfo.setOnKeyListener((v, keyCode, event) -> {
            // Outside fullscreen the listener declines every key and leaves the default focus
            // navigation in charge.
            if (event.getAction() != KeyEvent.ACTION_DOWN || !isPlayerFullscreen) {
                return false;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                seekBy(-SEEK_STEP_MS);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                seekBy(SEEK_STEP_MS);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                showSpeedPanel(SETTING_TAB_EPISODE, true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                requestFocusVideo();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showSpeedPanel(SETTING_TAB_EPISODE, true);
                return true;
            }
            return false;
        });
    }

    /**
     * Home brings an existing main activity to the front and clears activities above it. Search
     * finishes this screen before starting, so going back from search does not return here.
     */
    private void initTopBar() {
        if (entryHome != null) {
            entryHome.setOnClickListener(v -> {
                Intent intent = new Intent(this, TvMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            });
        }
        if (entrySearch != null) {
            entrySearch.setOnClickListener(v -> {
                Intent intent = new Intent(this, TvSearchActivity.class);
                finish();
                startActivity(intent);
            });
        }
    }

    private void initActionIcons() {
        if (actionFullscreen instanceof TextView) {
            applyActionIcon((TextView) actionFullscreen, R.drawable.ic_fullscreen_white);
        }
        if (actionFavorite instanceof TextView) {
            applyActionIcon((TextView) actionFavorite, android.R.drawable.btn_star_big_off);
        }
        if (actionShare instanceof TextView) {
            applyActionIcon((TextView) actionShare, android.R.drawable.ic_menu_share);
        }
    }

    /**
     * The icon is sized in density pixels with rounding. At a density of 2.0, 24 * 2 + 0.5 = 48.5
     * becomes 48 px. The icon is placed above the label as the top compound drawable.
     */
    private void applyActionIcon(TextView actionView, int drawableResId) {
        Drawable drawable = getResources().getDrawable(drawableResId);
        // Returns quietly if the resource yields no drawable, leaving the action as plain text.
        if (drawable == null) {
            return;
        }
        int iconSize = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
        drawable.setBounds(0, 0, iconSize, iconSize);
        actionView.setCompoundDrawablePadding((int) (3 * getResources().getDisplayMetrics().density + 0.5f));
        actionView.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Sets up the four horizontal chip lists: sources, episodes, episode ranges, and the shared
     * settings options row. It then adds the extra key and focus handling between them.
     */
    private void initList() {
        sourceAdapter = new TvSelectChipAdapter((position, item) -> {
            // Reselecting the current source does nothing, so its episode list and playback are
            // not reloaded.
            if (position == -1 || position == selectedSourceIndex) {
                return;
            }
            selectSource(position, true);
        });
        rvSources.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvSources.setAdapter(sourceAdapter);

        episodeAdapter = new TvSelectChipAdapter((position, item) -> {
            if (position == -1) {
                return;
            }
            // An episode chip click plays that episode and keeps focus on the episode list.
            playEpisode(position, true);
        }, R.layout.item_tv_episode_chip);
        rvEpisodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvEpisodes.setAdapter(episodeAdapter);

        episodeRangeAdapter = new TvSelectChipAdapter((position, item) -> {
            if (position == -1) {
                return;
            }
            // Range chip n covers episodes from n*10. For example, chip 2 ("21-30") focuses
            // episode index 20.
            focusEpisodeAt(position * 10);
        });
        rvEpisodeRanges.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvEpisodeRanges.setAdapter(episodeRangeAdapter);

        // One adapter serves all three settings tabs. updateSettingOptions resubmits its content
        // whenever the tab changes.
        settingOptionAdapter = new TvSelectChipAdapter(this::onSettingOptionClick, R.layout.item_tv_player_setting_option);
        if (rvPlayerSpeed != null) {
            rvPlayerSpeed.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            rvPlayerSpeed.setAdapter(settingOptionAdapter);
            // Up is consumed so focus cannot leave the options row upward. Down returns focus to
            // the current tab, and back or menu close the panel.
            rvPlayerSpeed.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    requestFocusCurrentTab();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    hideSpeedPanel(true);
                    return true;
                }
                return false;
            });
            rvPlayerSpeed.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    ensurePlayerUiVisible();
                }
            });
        }
        initSettingTabs();
        // Fills the options row for the episode tab right away. No detail is loaded yet at this
        // point, so the list starts empty.
        updateSettingOptions(false);
        rvEpisodes.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                requestFocusSource();
                return true;
            }
            return false;
        });
        rvEpisodeRanges.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                requestFocusEpisode();
                return true;
            }
            return false;
        });
        rvSources.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // Only in fullscreen does up from the sources jump to the video. Windowed mode keeps
            // the default navigation.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isPlayerFullscreen) {
                requestFocusVideo();
                return true;
            }
            return false;
        });
        // When the recycler itself takes focus, focus is moved on to its selected chip.
        rvSources.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                requestFocusSource();
                ensurePlayerUiVisible();
            }
        });
        rvEpisodes.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ensurePlayerUiVisible();
            }
        });
        rvEpisodeRanges.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ensurePlayerUiVisible();
            }
        });
    }

    private void initSettingTabs() {
        bindSettingTab(tabEpisodeContainer, SETTING_TAB_EPISODE);
        bindSettingTab(tabSpeedContainer, SETTING_TAB_SPEED);
        bindSettingTab(tabAspectContainer, SETTING_TAB_ASPECT);
        updateSettingTabSelection();
    }

    /**
     * Clicking a tab opens the panel on that tab without moving focus. Focus alone switches
     * content only for the episode tab, while other tabs switch through left or right keys or a
     * confirm key.
     */
    private void bindSettingTab(View tabView, int tabIndex) {
        if (tabView == null) {
            return;
        }
        tabView.setOnClickListener(v -> showSpeedPanel(tabIndex, false));
        tabView.setOnFocusChangeListener((v, hasFocus) -> {
            // The selection is refreshed on both focus gain and loss, because setTabSelected draws
            // the indicator from the container's current focus.
            ensurePlayerUiVisible();
            if (hasFocus && tabIndex == SETTING_TAB_EPISODE) {
                currentSettingTab = tabIndex;
                updateSettingOptions(false);
                ensureCurrentSettingOptionVisible();
            }
            updateSettingTabSelection();
        });
        tabView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // Left and right move between tabs and stop at both ends, handled by
            // switchToAdjacentTab.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                switchToAdjacentTab(tabIndex, -1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                switchToAdjacentTab(tabIndex, 1);
                return true;
            }
            // Down closes the options row and moves focus to the progress bar.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                collapseSettingPanelToProgress();
                return true;
            }
            // Up or a confirm key makes this the current tab, loads its options, and moves focus
            // onto the selected option.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                currentSettingTab = tabIndex;
                updateSettingTabSelection();
                updateSettingOptions(true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                hideSpeedPanel(true);
                return true;
            }
            return false;
        });
    }

    /**
     * The seek bar works in thousandths of the duration. The touch listener stops parents from
     * intercepting the drag until it ends, and it returns false so the SeekBar still handles the
     * event.
     */
    private void initPlayerProgressTouch() {
        if (pbPlayerProgress == null) {
            return;
        }
        pbPlayerProgress.setOnTouchListener((v, event) -> {
            if (event == null) {
                return false;
            }
            int action = event.getActionMasked();
            // Interception is blocked for every action except up and cancel, which give the
            // gesture back to the parents.
            boolean disallowParentIntercept = action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL;
            setParentDisallowInterceptTouch(v, disallowParentIntercept);
            return false;
        });
        pbPlayerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic updates, such as the setProgress calls in
                // updateProgressText.
                if (!fromUser) {
                    return;
                }
                // With an unknown duration, dragging cannot be mapped to a position, so it is
                // ignored.
                long duration = Math.max(0L, videoView.getDuration());
                if (duration <= 0L) {
                    return;
                }
                isProgressDragging = true;
                // Maps the bar onto the duration. For example, progress 250 on a 3600000 ms video
                // gives 900000 ms.
                progressDragPositionMs = clamp(progress * duration / 1000L, 0L, duration);
                lastRequestedSeekPositionMs = progressDragPositionMs;
                // Marks a seek as in progress so updateProgressText keeps showing the dragged
                // point instead of the live position.
                isSeekInProgress = true;
                ensurePlayerUiVisible();
                updateProgressText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging the bar while windowed also switches to fullscreen.
                if (!isPlayerFullscreen) {
                    enterPlayerFullscreen();
                }
                isProgressDragging = true;
                // Auto-hide is cancelled for the whole drag so the overlay cannot vanish under the
                // finger.
                uiHandler.removeCallbacks(playerUiHideRunnable);
                ensurePlayerUiVisible();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                long duration = Math.max(0L, videoView.getDuration());
                // If no user change was reported, the target falls back to the bar's current
                // progress, mapped with the same formula.
                long targetPosition = progressDragPositionMs >= 0L
                        ? progressDragPositionMs
                        : clamp(seekBar.getProgress() * duration / 1000L, 0L, duration);
                isProgressDragging = false;
                progressDragPositionMs = -1L;
                // With no known duration nothing is sought. Any swipe preview is cleared, and
                // auto-hide is rescheduled.
                if (duration <= 0L) {
                    resetTouchSeekPreview();
                    refreshPlayerUiAutoHide();
                    return;
                }
                // The target is saved to history at once, before the player confirms the seek.
                lastRequestedSeekPositionMs = targetPosition;
                isSeekInProgress = true;
                videoView.seekTo(targetPosition);
                showPlayerSmallLoading(true);
                savePlaybackHistory(targetPosition);
                refreshPlayerUiAutoHide();
                updateProgressText();
            }
        });
    }

    /**
     * Moves one tab in the given direction. For example, from tab 2 with +1 the result 3 is out of
     * range and the key is ignored.
     */
    private void switchToAdjacentTab(int currentTabIndex, int direction) {
        int nextTabIndex = currentTabIndex + direction;
        if (nextTabIndex < SETTING_TAB_EPISODE || nextTabIndex > SETTING_TAB_ASPECT) {
            return;
        }
        currentSettingTab = nextTabIndex;
        updateSettingTabSelection();
        requestFocusCurrentTab();
        updateSettingOptions(false);
    }

    private void requestFocusCurrentTab() {
        View current = getCurrentTabView();
        if (current != null) {
            current.requestFocus();
        }
    }

    /**
     * Options and tab state are refreshed before focus moves to the info bar, so the panel
     * reflects the current tab when it reopens.
     */
    private void requestFocusProgressArea() {
        updateSettingOptions(false);
        updateSettingTabSelection();
        if (playerOverlayInfo != null) {
            playerOverlayInfo.requestFocus();
            ensurePlayerUiVisible();
        }
    }

    private View getCurrentTabView() {
        if (currentSettingTab == SETTING_TAB_SPEED) {
            return tabSpeedContainer;
        }
        if (currentSettingTab == SETTING_TAB_ASPECT) {
            return tabAspectContainer;
        }
        return tabEpisodeContainer;
    }

    private void updateSettingTabSelection() {
        // Tabs are drawn as selected only while the options row is open.
        boolean panelVisible = isSpeedPanelVisible;
        setTabSelected(tabEpisodeContainer, tvTabEpisode, viewTabEpisodeIndicator, panelVisible && currentSettingTab == SETTING_TAB_EPISODE);
        setTabSelected(tabSpeedContainer, tvTabSpeed, viewTabSpeedIndicator, panelVisible && currentSettingTab == SETTING_TAB_SPEED);
        setTabSelected(tabAspectContainer, tvTabAspect, viewTabAspectIndicator, panelVisible && currentSettingTab == SETTING_TAB_ASPECT);
    }

    /**
     * Two states are kept apart: the selected state follows the current tab, while the indicator
     * follows which container actually holds focus.
     */
    private void setTabSelected(View container, TextView textView, View indicator, boolean selected) {
        boolean focused = container != null && container.hasFocus();
        if (container != null) {
            container.setSelected(selected);
        }
        if (textView != null) {
            textView.setSelected(selected);
        }
        if (indicator != null) {
            indicator.setBackgroundResource(focused
                    ? R.drawable.bg_tv_player_setting_tab_indicator
                    : android.R.color.transparent);
        }
    }

    /**
     * Rebuilds the options row and the summary line for the current tab, then marks the selected
     * option. For the episode tab, 24 episodes with index 4 selected read as 24 total and episode
     * 5, and an index of -1 shows as episode 1.
     */
    private void updateSettingOptions(boolean focusCurrentOption) {
        if (settingOptionAdapter == null) {
            return;
        }
        List<String> options = new ArrayList<>();
        int selectedPosition = 0;
        String summary;
        if (currentSettingTab == SETTING_TAB_EPISODE) {
            PlayVodDetailBean.PlayChannelsDTO channel = safeChannel(selectedSourceIndex);
            List<String> episodes = channel == null ? null : channel.getSerial();
            if (episodes != null) {
                for (int i = 0; i < episodes.size(); i++) {
                    options.add(safeEpisodeName(channel, i));
                }
            }
            // The selection is clamped to 0 so the first episode is highlighted before any episode
            // is chosen.
            selectedPosition = Math.max(0, selectedEpisodeIndex);
            summary = "当前共" + options.size() + "集，当前第" + Math.max(1, selectedEpisodeIndex + 1) + "集";
        } else if (currentSettingTab == SETTING_TAB_SPEED) {
            options = buildSpeedLabels();
            selectedPosition = findSpeedIndex(currentPlaybackSpeed);
            summary = "当前播放速度为：" + formatSpeedLabel(currentPlaybackSpeed);
        } else {
            options.add("自适应(默认)");
            options.add("16:9");
            options.add("4:3");
            options.add("铺满屏幕");
            selectedPosition = currentAspectMode;
            // The aspect label is picked with a clamped index, so an out-of-range mode cannot
            // throw.
            summary = "当前画面比例为：" + options.get(Math.max(0, Math.min(currentAspectMode, options.size() - 1)));
        }

        settingOptionAdapter.submit(options);
        if (!options.isEmpty()) {
            // The selection is clamped into the list range. An empty list leaves the previous
            // selection untouched.
            settingOptionAdapter.setSelectedPosition(Math.max(0, Math.min(selectedPosition, options.size() - 1)));
        }
        if (tvPlayerSpeedSummary != null) {
            tvPlayerSpeedSummary.setText(summary);
        }

        if (focusCurrentOption) {
            focusCurrentSettingOption();
        }
    }

    /**
     * Scrolls to the selected option and then asks for focus on it, retrying until the item view
     * exists.
     */
    private void focusCurrentSettingOption() {
        if (rvPlayerSpeed == null || settingOptionAdapter == null || settingOptionAdapter.getItemCount() <= 0) {
            return;
        }
        int position = Math.max(0, settingOptionAdapter.getSelectedPosition());
        scrollSettingOptionToVisible(position);
        requestSettingOptionFocus(position, 0);
    }

    private void ensureCurrentSettingOptionVisible() {
        if (rvPlayerSpeed == null || settingOptionAdapter == null || settingOptionAdapter.getItemCount() <= 0) {
            return;
        }
        scrollSettingOptionToVisible(Math.max(0, settingOptionAdapter.getSelectedPosition()));
    }

    /**
     * scrollToPositionWithOffset aligns the item with the start of the row. A non-linear manager
     * falls back to a plain scroll.
     */
    private void scrollSettingOptionToVisible(int position) {
        RecyclerView.LayoutManager layoutManager = rvPlayerSpeed.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            rvPlayerSpeed.scrollToPosition(position);
        }
    }

    /**
     * Item views exist only after the RecyclerView lays out, so this polls for the view. It tries
     * first after 16 ms, then every 32 ms, for attempts 0 to 6, and scrolls again before each
     * retry. It gives up silently after about 208 ms.
     */
    private void requestSettingOptionFocus(int position, int attempt) {
        if (rvPlayerSpeed == null || attempt > 6) {
            return;
        }
        rvPlayerSpeed.postDelayed(() -> {
            RecyclerView.LayoutManager layoutManager = rvPlayerSpeed.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            View itemView = layoutManager.findViewByPosition(position);
            if (itemView != null) {
                itemView.requestFocus();
                return;
            }
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else {
                rvPlayerSpeed.scrollToPosition(position);
            }
            requestSettingOptionFocus(position, attempt + 1);
        }, attempt == 0 ? 16L : 32L);
    }

    /**
     * Identity comparison against the three tab containers. A focused child inside a tab does not
     * count.
     */
    private boolean isFocusOnSettingTab(View focusedView) {
        return focusedView == tabEpisodeContainer
                || focusedView == tabSpeedContainer
                || focusedView == tabAspectContainer;
    }

    /**
     * An episode option plays without focusing the hidden episode list and then closes the panel.
     * A speed option keeps the panel open. An aspect option closes the panel.
     */
    private void onSettingOptionClick(int position, String item) {
        if (position == -1) {
            return;
        }
        if (currentSettingTab == SETTING_TAB_EPISODE) {
            playEpisode(position, false);
            hideSpeedPanel(true);
            return;
        }
        if (currentSettingTab == SETTING_TAB_SPEED) {
            // Bounds check keeps an option position beyond SPEED_OPTIONS from indexing out of the
            // array.
            if (position >= 0 && position < SPEED_OPTIONS.length) {
                applyPlaybackSpeed(SPEED_OPTIONS[position], true);
            }
            return;
        }
        applyAspectMode(position, true);
    }

    /**
     * Makes the video view the main remote target and installs the touch gestures. It also
     * installs the play-state listener that drives the placeholder, auto-advance and resume seek.
     */
    private void initPlayerKeyHandler() {
        videoView.setFocusable(true);
        videoView.setFocusableInTouchMode(true);
        videoView.setOnFocusChangeListener((v, hasFocus) -> {
            // The flag mirrors focus for updatePlayerFocusBorder and for
            // isPlayerOverlayAutoHideEligible when the window reports no focused view.
            isVideoFocused = hasFocus;
            updatePlayerFocusBorder();
            if (hasFocus) {
                ensurePlayerUiVisible();
            } else {
                uiHandler.removeCallbacks(playerUiHideRunnable);
            }
        });
        videoView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            // A confirm key enters fullscreen on the first press. Once fullscreen, each press
            // toggles play and pause.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (!isPlayerFullscreen) {
                    enterPlayerFullscreen();
                } else {
                    ensurePlayerUiVisible();
                    togglePlayPause();
                }
                return true;
            }
            // Every other key is only handled in fullscreen. Windowed, they fall through to
            // default navigation.
            if (!isPlayerFullscreen) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                ensurePlayerUiVisible();
                seekBy(-SEEK_STEP_MS);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                ensurePlayerUiVisible();
                seekBy(SEEK_STEP_MS);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // While the overlay is hidden, up and down first reveal it by focusing the
                // progress bar rather than acting on the video.
                if (!isPlayerUiVisible) {
                    requestFocusProgressArea();
                    return true;
                }
                ensurePlayerUiVisible();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!isPlayerUiVisible) {
                    requestFocusProgressArea();
                    return true;
                }
                showSpeedPanel(SETTING_TAB_EPISODE, true);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                toggleSpeedPanel();
                return true;
            }
            return false;
        });

        // The same listener is set on the video view and on the surface around it, so touches on
        // either drive the same gesture state.
        View.OnTouchListener playerTouchListener = this::handlePlayerTouch;
        videoView.setOnTouchListener(playerTouchListener);
        if (layoutPlayerSurface != null) {
            layoutPlayerSurface.setOnTouchListener(playerTouchListener);
        }

        videoView.setOnStateChangeListener(new BaseVideoView.OnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // 5: completed, -1: error, 1/3/4/6/7: preparing, playing, paused, buffering, buffered
                if (playState == 5) {
                    showPlayerPlaceholder(true);
                    // On completion, the next episode of the same source plays. Focus moves to the
                    // episode list only when windowed, since fullscreen keeps focus on the video.
                    // On the last episode the placeholder stays and the icon shows paused.
                    int nextEpisodeIndex = selectedEpisodeIndex + 1;
                    if (nextEpisodeIndex >= 0 && playVodDetailBean != null) {
                        PlayVodDetailBean.PlayChannelsDTO channel = safeChannel(selectedSourceIndex);
                        if (channel != null && channel.getSerial() != null && nextEpisodeIndex < channel.getSerial().size()) {
                            playEpisode(nextEpisodeIndex, !isPlayerFullscreen);
                            return;
                        }
                    }
                    syncPlayStateIcon(false);
                } else if (playState == -1) {
                    showPlayerPlaceholder(true);
                    syncPlayStateIcon(false);
                } else if (playState == 1 || playState == 3 || playState == 4
                        || playState == 6 || playState == 7) {
                    // The pending resume seek is retried on each of these states. It is consumed
                    // when applied, so later states find nothing to do.
                    showPlayerPlaceholder(false);
                    applyPendingSeekIfNeeded();
                    syncPlayStateIcon(videoView.isPlaying());
                }
                // Every state change reschedules auto-hide and refreshes the time labels, since
                // playing or paused decides whether the overlay may hide.
                refreshPlayerUiAutoHide();
                updateProgressText();
            }

            @Override
            public void onPlayerStateChanged(int playerState) {
            }
        });
    }

    private void loadVodDetail() {
        // Without an id, no request is made and an error is shown instead.
        if (TextUtils.isEmpty(vodId)) {
            showDetailSkeleton(false);
            showError(getString(R.string.tv_player_invalid_vod));
            return;
        }
        showDetailSkeleton(true);
        HttpHelper.getApiService().getPlayVodDetail(vodId).enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                PlayVodDetailBean bean = TvResponseParser.parseObject(response, PlayVodDetailBean.class);
                // A parse failure, missing channels and an empty channel list are all treated as
                // no source available.
                if (bean == null || bean.getPlayChannels() == null || bean.getPlayChannels().isEmpty()) {
                    showDetailSkeleton(false);
                    showError(getString(R.string.tv_player_empty_source));
                    return;
                }
                bindDetail(bean);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                showDetailSkeleton(false);
                showError(getString(R.string.tv_load_failed));
            }
        });
    }

    /**
     * Fills the text fields and the source list, picks the starting source from history, and hands
     * off to selectSource, which starts playback.
     */
    private void bindDetail(PlayVodDetailBean bean) {
        playVodDetailBean = bean;
        if (!TextUtils.isEmpty(bean.getVodName())) {
            tvTitle.setText(bean.getVodName());
            // The server name replaces the intent name, so later history saves and overlay titles
            // use it.
            vodName = bean.getVodName();
        }
        tvMeta.setText(buildMetaText(bean));
        if (tvCast != null) {
            tvCast.setText(buildCastText(bean));
        }
        tvDesc.setText(buildDescText(bean));
        if (tvEpisodeHeader != null) {
            tvEpisodeHeader.setText(buildEpisodeHeader(bean));
        }

        List<String> sourceNames = new ArrayList<>();
        for (PlayVodDetailBean.PlayChannelsDTO channel : bean.getPlayChannels()) {
            // Null or blank channel names show a default label, which keeps list positions aligned
            // with the channel indices.
            String name = channel == null ? "" : channel.getName();
            sourceNames.add(emptyOrFallback(name, getString(R.string.tv_player_default_source)));
        }
        sourceAdapter.submit(sourceNames);

        // The source comes from the saved source code, or 0 when nothing matches. The saved
        // episode is put into the cache for that source, so selectSource picks it up.
        int sourceIndex = resolveInitialSourceIndex(bean);
        if (historyRecord != null && historyRecord.episodeIndex >= 0) {
            episodeSelectionCache.put(sourceIndex, historyRecord.episodeIndex);
        }
        // Passing false keeps focus on the fullscreen action, which initFocusChain focused.
        // Playback still starts.
        selectSource(sourceIndex, false);
        showDetailSkeleton(false);
    }

    /**
     * Validates that the source has episodes, shows its episode and range chips, and picks the
     * episode from the cache, else the current index, else 0. For example, index 7 carried into a
     * source with 5 episodes is out of range and becomes 0.
     */
    private void selectSource(int sourceIndex, boolean autoPlay) {
        PlayVodDetailBean.PlayChannelsDTO channel = safeChannel(sourceIndex);
        if (channel == null) {
            showError(getString(R.string.tv_player_empty_source));
            return;
        }
        List<String> episodes = channel.getSerial();
        if (episodes == null || episodes.isEmpty()) {
            showError(getString(R.string.tv_player_empty_episode));
            return;
        }

        // selectedSourceIndex changes only after validation, so a source without episodes leaves
        // the previous selection active.
        if (sourceIndex != selectedSourceIndex) {
            selectedSourceIndex = sourceIndex;
        }
        sourceAdapter.setSelectedPosition(sourceIndex);

        List<String> labels = new ArrayList<>(episodes.size());
        for (int i = 0; i < episodes.size(); i++) {
            String title = episodes.get(i);
            // Blank episode titles are replaced by a formatted number, one-based.
            labels.add(TextUtils.isEmpty(title) ? getString(R.string.tv_player_episode_format, i + 1) : title);
        }
        episodeAdapter.submit(labels);
        episodeRangeAdapter.submit(buildEpisodeRanges(labels.size()));

        // The cache wins over the carried-over index, so each source reopens at the episode last
        // played in it.
        int targetEpisodeIndex = episodeSelectionCache.containsKey(sourceIndex)
                ? episodeSelectionCache.get(sourceIndex)
                : (selectedEpisodeIndex >= 0 ? selectedEpisodeIndex : 0);
        if (targetEpisodeIndex < 0 || targetEpisodeIndex >= labels.size()) {
            targetEpisodeIndex = 0;
        }

        // A resume position applies only when history points at this exact source code and
        // episode.
        if (historyRecord != null
                && historyRecord.matchesSource(channel.getCode())
                && targetEpisodeIndex == historyRecord.episodeIndex) {
            pendingSeekPositionMs = historyRecord.positionMs;
        } else {
            pendingSeekPositionMs = -1L;
        }

        // The autoPlay flag only decides whether the episode list takes focus. Playback starts in
        // both cases.
        playEpisode(targetEpisodeIndex, autoPlay);
    }

    private void playEpisode(int episodeIndex, boolean requestFocus) {
        PlayVodDetailBean.PlayChannelsDTO channel = safeChannel(selectedSourceIndex);
        // Invalid indexes are ignored without error, which also covers the completion handler
        // stepping past the last episode.
        if (channel == null || channel.getSerial() == null || episodeIndex < 0 || episodeIndex >= channel.getSerial().size()) {
            return;
        }

        // Selection state is updated before the source code is checked, so even a failed request
        // leaves the new episode highlighted and cached.
        episodeSwitchInProgress = true;
        lastRequestedSeekPositionMs = -1L;
        selectedEpisodeIndex = episodeIndex;
        episodeSelectionCache.put(selectedSourceIndex, episodeIndex);
        episodeAdapter.setSelectedPosition(episodeIndex);
        updateEpisodeRangeSelection(episodeIndex);
        // Recomputes the resume target from the record as it stands now, before the save below
        // replaces it.
        if (historyRecord != null && historyRecord.matches(channel.getCode(), episodeIndex)) {
            pendingSeekPositionMs = historyRecord.positionMs;
        } else {
            pendingSeekPositionMs = -1L;
        }
        rvEpisodes.smoothScrollToPosition(episodeIndex);
        if (requestFocus) {
            requestFocusEpisode();
        }

        String codeValue = channel.getCode();
        if (TextUtils.isEmpty(codeValue)) {
            showError(getString(R.string.tv_player_source_code_missing));
            return;
        }

        // Saves position 0 for the new episode at once, so history follows the choice even if the
        // URL request fails. pendingSeekPositionMs was read above from the old record; moving this
        // save earlier would lose the resume point.
        savePlaybackHistory(0L);
        String episodeName = safeEpisodeName(channel, episodeIndex);
        updatePlayerOverlayTitle(emptyOrFallback(vodName, getString(R.string.tv_player_unknown_vod)), episodeName);
        showPlayerSmallLoading(true);
        requestPlayUrl(codeValue, episodeIndex);
    }

    /**
     * The server expects a one-based episode number, so index 0 is sent as 1.
     */
    private void requestPlayUrl(String code, int episodeIndex) {
        final int requestSerial = ++currentRequestSerial;
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("seriousIndex", episodeIndex + 1);
        params.put("vodId", vodId);

        HttpHelper.getApiService().getPlayerUrl(params).enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                // A reply to an older request is discarded, so rapid episode switches never start
                // a stale URL.
                if (requestSerial != currentRequestSerial) {
                    return;
                }
                PlayerUrlBean playerUrlBean = TvResponseParser.parseObject(response, PlayerUrlBean.class);
                String playUrl = playerUrlBean == null ? "" : playerUrlBean.getUrl();
                if (TextUtils.isEmpty(playUrl)) {
                    showPlayerSmallLoading(false);
                    showError(getString(R.string.tv_player_empty_play_url));
                    return;
                }
                // The user agent is passed on to PlayerHeaderUtils to build the request headers
                // for the player.
                startPlay(playUrl, playerUrlBean == null ? "" : playerUrlBean.getUserAgent());
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (requestSerial != currentRequestSerial) {
                    return;
                }
                showPlayerSmallLoading(false);
                showError(getString(R.string.tv_player_play_url_failed));
            }
        });
    }

    /**
     * Clears the loading state and every in-flight seek marker, including the trial-limit pause
     * flag, before starting the new URL. The play icon is set right away rather than waiting for a
     * state callback.
     */
    private void startPlay(String playUrl, String userAgent) {
        showPlayerPlaceholder(false);
        showPlayerSmallLoading(false);
        hideLoading();
        episodeSwitchInProgress = false;
        lastRequestedSeekPositionMs = -1L;
        isSeekInProgress = false;
        playbackBlockedByTrialLimit = false;
        videoView.setRequestHeaders(PlayerHeaderUtils.parsePlayerHeaders(userAgent));
        videoView.setUrl(playUrl);
        videoView.start();
        syncPlayStateIcon(true);
        if (isPlayerFullscreen) {
            // In fullscreen, focus goes back to the video so remote keys keep working. Windowed,
            // only the overlay is refreshed.
            requestFocusVideo();
        } else {
            ensurePlayerUiVisible();
        }
        // Tries the resume seek immediately. The play-state listener retries it if the player was
        // not ready yet.
        applyPendingSeekIfNeeded();
        updateProgressText();
    }

    private void togglePlayPause() {
        // The trial check applies only when resuming from pause. Pausing is always allowed.
        if (!videoView.isPlaying() && shouldBlockPlaybackByTrialLimit()) {
            enforceTrialPlaybackLimit();
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
            syncPlayStateIcon(false);
            ensurePlayerUiVisible();
        } else {
            videoView.resume();
            syncPlayStateIcon(true);
            ensurePlayerUiVisible();
        }
        refreshPlayerUiAutoHide();
        updateProgressText();
    }

    /**
     * Chains from the last requested target, so quick repeated presses add up before the player
     * catches up. For example, at 60000 ms three right presses give 75000, 90000 and 105000. With
     * an unknown duration, only the lower bound 0 applies.
     */
    private void seekBy(int deltaMs) {
        long duration = Math.max(0L, videoView.getDuration());
        long base = lastRequestedSeekPositionMs >= 0L ? lastRequestedSeekPositionMs : Math.max(0L, videoView.getCurrentPosition());
        long target;
        if (duration > 0L) {
            target = clamp(base + deltaMs, 0L, duration);
        } else {
            target = Math.max(0L, base + deltaMs);
        }
        lastRequestedSeekPositionMs = target;
        isSeekInProgress = true;
        videoView.seekTo(target);
        showPlayerSmallLoading(true);
        // History takes the requested target straight away, without waiting for the seek to
        // finish.
        savePlaybackHistory(target);
        refreshPlayerUiAutoHide();
        updateProgressText();
    }

    private boolean handlePlayerTouch(View view, MotionEvent event) {
        // Touches are ignored while the trial-limit dialog is showing.
        if (event == null || (playbackLimitDialog != null && playbackLimitDialog.isShowing())) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchDownPositionMs = Math.max(0L, videoView.getCurrentPosition());
            touchSeekTargetPositionMs = -1L;
            isTouchSeeking = false;
            hasTouchMoved = false;
            // Claiming ACTION_DOWN and blocking parent interception makes this view receive the
            // rest of the gesture.
            setParentDisallowInterceptTouch(view, true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            return handlePlayerTouchMove(view, event);
        }
        if (action == MotionEvent.ACTION_UP) {
            setParentDisallowInterceptTouch(view, false);
            return handlePlayerTouchUp(event);
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            resetTouchSeekPreview();
            setParentDisallowInterceptTouch(view, false);
            return true;
        }
        return false;
    }

    /**
     * Windowed, a move only records whether it passed the slop. In fullscreen, a swipe starts
     * seeking once horizontal movement dominates, and mostly vertical moves are ignored.
     */
    private boolean handlePlayerTouchMove(View view, MotionEvent event) {
        float deltaX = event.getX() - touchDownX;
        float deltaY = event.getY() - touchDownY;
        if (!isPlayerFullscreen) {
            hasTouchMoved = Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop;
            return true;
        }
        if (!isTouchSeeking) {
            if (Math.abs(deltaX) <= touchSlop && Math.abs(deltaY) <= touchSlop) {
                return true;
            }
            hasTouchMoved = true;
            // A tie between the horizontal and vertical distance counts as vertical and does not
            // start a seek.
            if (Math.abs(deltaX) <= Math.abs(deltaY)) {
                return true;
            }
            isTouchSeeking = true;
            hideSpeedPanel(false);
            ensurePlayerUiVisible();
        }
        int width = view == null ? 0 : view.getWidth();
        long duration = Math.max(0L, videoView.getDuration());
        if (width <= 0 || duration <= 0L) {
            return true;
        }
        // The span of a full-width swipe is a fifth of the duration, at least 15 s and at most 120
        // s. A 3600000 ms video gives 120000 ms, and a 40000 ms video gives 15000 ms. Half the
        // width to the right on the long video previews +60000 ms.
        long maxDelta = Math.min(TOUCH_SEEK_MAX_DELTA_MS, Math.max(15000L, duration / 5L));
        long deltaMs = (long) ((deltaX / width) * maxDelta);
        touchSeekTargetPositionMs = clamp(touchDownPositionMs + deltaMs, 0L, duration);
        // Marks the preview as a requested seek so the time labels and bar follow the finger
        // before any seekTo happens.
        lastRequestedSeekPositionMs = touchSeekTargetPositionMs;
        isSeekInProgress = true;
        updateProgressText();
        return true;
    }

    /**
     * Windowed, a tap that did not move enters fullscreen. In fullscreen, a finished swipe commits
     * its seek, and any other gesture clears the preview, with a tap also toggling the overlay.
     */
    private boolean handlePlayerTouchUp(MotionEvent event) {
        if (!isPlayerFullscreen) {
            if (!hasTouchMoved) {
                enterPlayerFullscreen();
            }
            return true;
        }
        if (isTouchSeeking && touchSeekTargetPositionMs >= 0L) {
            videoView.seekTo(touchSeekTargetPositionMs);
            showPlayerSmallLoading(true);
            savePlaybackHistory(touchSeekTargetPositionMs);
            refreshPlayerUiAutoHide();
            updateProgressText();
            // isSeekInProgress stays set after the commit. updateProgressText clears it once
            // playback reaches the target.
            isTouchSeeking = false;
            touchSeekTargetPositionMs = -1L;
            return true;
        }
        resetTouchSeekPreview();
        if (!hasTouchMoved || event == null) {
            togglePlayerUiByTouch();
        }
        return true;
    }

    /**
     * Closes the settings options first so a revealed overlay starts on the info bar. Showing puts
     * focus on the video and restarts auto-hide, while hiding cancels it.
     */
    private void togglePlayerUiByTouch() {
        hideSpeedPanel(false);
        setPlayerUiVisible(!isPlayerUiVisible);
        if (isPlayerUiVisible) {
            requestFocusVideo();
            refreshPlayerUiAutoHide();
        } else {
            uiHandler.removeCallbacks(playerUiHideRunnable);
        }
    }

    private void resetTouchSeekPreview() {
        // The requested-seek markers are cleared only if a swipe set them, so a pending key or
        // drag seek survives an unrelated tap.
        if (isTouchSeeking) {
            lastRequestedSeekPositionMs = -1L;
            isSeekInProgress = false;
            updateProgressText();
        }
        isTouchSeeking = false;
        touchSeekTargetPositionMs = -1L;
        hasTouchMoved = false;
    }

    private void setParentDisallowInterceptTouch(View view, boolean disallow) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Shows the drag thumb position first, then a pending seek target, else the live position. A
     * target of 90000 ms is considered reached when playback reports 89200 ms, since 800 is within
     * 1500. The bar is in thousandths, so 1800000 of 3600000 ms shows 500.
     */
    private void updateProgressText() {
        long current = Math.max(0L, videoView.getCurrentPosition());
        long duration = Math.max(0L, videoView.getDuration());
        long point = isProgressDragging && progressDragPositionMs >= 0L
                ? progressDragPositionMs
                : (isSeekInProgress ? (lastRequestedSeekPositionMs >= 0L ? lastRequestedSeekPositionMs : current) : current);

        // Reaching the target also hides the small loading indicator that the seek turned on.
        if (!isProgressDragging && lastRequestedSeekPositionMs >= 0L
                && Math.abs(current - lastRequestedSeekPositionMs) <= 1500L) {
            lastRequestedSeekPositionMs = -1L;
            isSeekInProgress = false;
            showPlayerSmallLoading(false);
            point = current;
        }
        if (tvPlayerCurrentTime != null) {
            tvPlayerCurrentTime.setText(formatTime(point));
        }
        if (tvPlayerDuration != null) {
            tvPlayerDuration.setText(formatTime(duration));
        }
        if (pbPlayerProgress != null) {
            int progress = duration > 0L ? (int) (point * 1000L / duration) : 0;
            pbPlayerProgress.setProgress(Math.max(0, Math.min(1000, progress)));
        }
        // Checked on every refresh, which the one-second tick guarantees while resumed.
        if (current > TRIAL_PLAY_LIMIT_MS && shouldBlockPlaybackByTrialLimit()) {
            enforceTrialPlaybackLimit();
        }
    }

    private void syncPlayStateIcon(boolean playing) {
        if (ivPlayerState == null) {
            return;
        }
        // The icon's selected state is used to show playing versus paused.
        ivPlayerState.setSelected(playing);
    }

    private void requestFocusEpisode() {
        int targetPosition = episodeAdapter.getSelectedPosition();
        if (targetPosition < 0) {
            targetPosition = 0;
        }
        focusEpisodeAt(targetPosition);
    }

    /**
     * Scrolls the target to the start of the row, then focuses it after the next layout pass by
     * posting. If the item is still absent, nothing is focused.
     */
    private void focusEpisodeAt(int targetPosition) {
        targetPosition = Math.max(0, targetPosition);
        RecyclerView.LayoutManager layoutManager = rvEpisodes.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(targetPosition, 0);
        } else {
            rvEpisodes.scrollToPosition(targetPosition);
        }
        final int finalPosition = targetPosition;
        rvEpisodes.post(() -> {
            RecyclerView.LayoutManager lm = rvEpisodes.getLayoutManager();
            if (lm == null) {
                return;
            }
            View itemView = lm.findViewByPosition(finalPosition);
            if (itemView != null) {
                itemView.requestFocus();
            }
        });
    }

    private void requestFocusVideo() {
        if (videoView == null) {
            return;
        }
        videoView.requestFocus();
        ensurePlayerUiVisible();
    }

    /**
     * Falls back to the first source when none is selected. Focus is moved after the scroll via a
     * post.
     */
    private void requestFocusSource() {
        int targetPosition = sourceAdapter.getSelectedPosition();
        if (targetPosition < 0) {
            targetPosition = 0;
        }
        rvSources.scrollToPosition(targetPosition);
        final int finalPosition = targetPosition;
        rvSources.post(() -> focusSourceItem(finalPosition));
    }

    /**
     * Tries immediately and once more after 16 ms if the item view has not been laid out yet.
     */
    private void focusSourceItem(int position) {
        RecyclerView.LayoutManager layoutManager = rvSources.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View itemView = layoutManager.findViewByPosition(position);
        if (itemView != null) {
            itemView.requestFocus();
            return;
        }
        rvSources.postDelayed(() -> {
            RecyclerView.LayoutManager lm = rvSources.getLayoutManager();
            if (lm == null) {
                return;
            }
            View retryView = lm.findViewByPosition(position);
            if (retryView != null) {
                retryView.requestFocus();
            }
        }, 16L);
    }

    /**
     * Walks up the parent chain from the focused view, so focus on any chip inside the list
     * counts.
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
            if (!(parent instanceof View)) {
                return false;
            }
            current = (View) parent;
        }
        return false;
    }

    /**
     * Covers the three action buttons and the three chip lists, all of which are hidden in
     * fullscreen.
     */
    private boolean isFocusInDetailArea(View focusedView) {
        if (focusedView == null) {
            return false;
        }
        return focusedView == actionFullscreen
                || focusedView == actionFavorite
                || focusedView == actionShare
                || isFocusInRecycler(rvSources, focusedView)
                || isFocusInRecycler(rvEpisodes, focusedView)
                || isFocusInRecycler(rvEpisodeRanges, focusedView);
    }

    private void setViewFocusEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setFocusable(enabled);
        view.setFocusableInTouchMode(enabled);
    }

    /**
     * Fullscreen turns focus off for these views and windowed mode turns it back on, so D-pad
     * moves cannot land on them.
     */
    private void setDetailFocusEnabled(boolean enabled) {
        setViewFocusEnabled(actionFullscreen, enabled);
        setViewFocusEnabled(actionFavorite, enabled);
        setViewFocusEnabled(actionShare, enabled);
        setViewFocusEnabled(rvSources, enabled);
        setViewFocusEnabled(rvEpisodes, enabled);
        setViewFocusEnabled(rvEpisodeRanges, enabled);
    }

    /**
     * The fullscreen action gets initial focus after the first layout, and each action's selected
     * state mirrors its focus. Explicit next-focus ids chain the actions, sources, episodes and
     * ranges vertically. The share action opens the download guide dialog.
     */
    private void initFocusChain() {
        if (actionFullscreen != null) {
            actionFullscreen.setSelected(true);
            actionFullscreen.post(() -> {
                actionFullscreen.requestFocus();
                actionFullscreen.setSelected(true);
            });
            actionFullscreen.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));
            actionFullscreen.setOnClickListener(v -> enterPlayerFullscreen());
        }
        if (actionFavorite != null) {
            actionFavorite.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));
            actionFavorite.setOnClickListener(v -> toggleFavorite());
        }
        if (actionShare != null) {
            actionShare.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));
            actionShare.setOnClickListener(v -> {
                if (downloadGuideDialogHelper != null) {
                    downloadGuideDialogHelper.show(false);
                }
            });
        }
        if (actionFullscreen != null && actionFavorite != null) {
            actionFullscreen.setNextFocusRightId(R.id.tv_action_favorite);
            actionFavorite.setNextFocusLeftId(R.id.tv_action_fullscreen);
            actionFavorite.setNextFocusRightId(R.id.tv_action_share);
            actionFullscreen.setNextFocusDownId(R.id.rv_sources);
            actionFavorite.setNextFocusDownId(R.id.rv_sources);
        }
        if (actionShare != null) {
            actionShare.setNextFocusLeftId(R.id.tv_action_favorite);
            actionShare.setNextFocusDownId(R.id.rv_sources);
        }
        videoView.setNextFocusDownId(R.id.rv_sources);
        rvSources.setNextFocusUpId(R.id.video_view);
        rvSources.setNextFocusDownId(R.id.rv_episodes);
        rvEpisodes.setNextFocusUpId(R.id.rv_sources);
        rvEpisodes.setNextFocusDownId(R.id.rv_episode_ranges);
        rvEpisodeRanges.setNextFocusUpId(R.id.rv_episodes);
    }

    /**
     * Groups episodes in tens using one-based labels. For example, 23 episodes give "1-10",
     * "11-20" and "21-23". updateEpisodeRangeSelection relies on the same grouping by dividing by
     * 10.
     */
    private List<String> buildEpisodeRanges(int episodeCount) {
        List<String> result = new ArrayList<>();
        if (episodeCount <= 0) {
            return result;
        }
        for (int start = 1; start <= episodeCount; start += 10) {
            int end = Math.min(start + 9, episodeCount);
            result.add(start + "-" + end);
        }
        return result;
    }

    private void updateEpisodeRangeSelection(int episodeIndex) {
        if (episodeRangeAdapter == null || episodeIndex < 0) {
            return;
        }
        // Index 14 falls in the second group, so range chip 1 is selected.
        episodeRangeAdapter.setSelectedPosition(episodeIndex / 10);
    }

    private String buildMetaText(PlayVodDetailBean bean) {
        // Each of the three fields falls back to its own placeholder text when blank.
        return "类型：" + emptyOrFallback(bean.getVodClass(), "未知类型")
                + " / " + emptyOrFallback(bean.getVodArea(), "未知地区")
                + " / " + emptyOrFallback(bean.getVodYear(), "未知年份");
    }

    private String buildCastText(PlayVodDetailBean bean) {
        return "主演：" + emptyOrFallback(bean.getVodActor(), "暂无主演信息");
    }

    private String buildEpisodeHeader(PlayVodDetailBean bean) {
        // The remarks fall back to the serial field. When both are blank, the header is just the
        // plain label.
        String remarks = bean == null ? "" : emptyOrFallback(bean.getVodRemarks(), bean.getVodSerial());
        if (TextUtils.isEmpty(remarks)) {
            return "选集";
        }
        return "选集 / " + remarks;
    }

    /**
     * Windowed mode sizes the surface to the host width at 16:9; a 1280 px host gives 720 px. It
     * does nothing while fullscreen or before the host is measured, and skips setLayoutParams when
     * the size already matches, to avoid another layout request.
     */
    private void applyPlayerAspectRatio16x9() {
        if (isPlayerFullscreen) {
            return;
        }
        if (layoutPlayerHost == null || layoutPlayerSurface == null) {
            return;
        }
        int parentWidth = layoutPlayerHost.getWidth();
        if (parentWidth <= 0) {
            return;
        }
        int targetHeight = (int) (parentWidth * 9f / 16f);
        ViewGroup.LayoutParams layoutParams = layoutPlayerSurface.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        if (layoutParams.width == parentWidth && layoutParams.height == targetHeight) {
            return;
        }
        layoutParams.width = parentWidth;
        layoutParams.height = targetHeight;
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
        }
        layoutPlayerSurface.setLayoutParams(layoutParams);
    }

    /**
     * If the host is not measured yet, this retries after the next frame. Fill and default modes
     * both match the parent and differ only in the scale type given to the player. Fixed ratios
     * fit inside the host: on 1920x1080, 4:3 first gives a height of 1440, which is capped to 1080
     * with a width of 1440.
     */
    private void applyFullscreenAspectMode() {
        if (!isPlayerFullscreen || layoutPlayerHost == null || layoutPlayerSurface == null) {
            return;
        }
        int parentWidth = layoutPlayerHost.getWidth();
        int parentHeight = layoutPlayerHost.getHeight();
        if (parentWidth <= 0 || parentHeight <= 0) {
            layoutPlayerHost.post(this::applyFullscreenAspectMode);
            return;
        }
        if (currentAspectMode == ASPECT_MODE_FILL) {
            ViewGroup.LayoutParams layoutParams = layoutPlayerSurface.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                }
                layoutPlayerSurface.setLayoutParams(layoutParams);
            }
            videoView.setScreenScaleType(3);
            return;
        }
        if (currentAspectMode == ASPECT_MODE_DEFAULT) {
            ViewGroup.LayoutParams layoutParams = layoutPlayerSurface.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                }
                layoutPlayerSurface.setLayoutParams(layoutParams);
            }
            videoView.setScreenScaleType(0);
            return;
        }
        // Only the 4:3 mode uses 4/3. Any other fixed mode reaching here uses 16/9.
        float ratio = currentAspectMode == ASPECT_MODE_4_3 ? 4f / 3f : 16f / 9f;
        int targetWidth = parentWidth;
        int targetHeight = Math.round(targetWidth / ratio);
        if (targetHeight > parentHeight) {
            targetHeight = parentHeight;
            targetWidth = Math.round(targetHeight * ratio);
        }
        ViewGroup.LayoutParams layoutParams = layoutPlayerSurface.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        layoutParams.width = targetWidth;
        layoutParams.height = targetHeight;
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
        }
        layoutPlayerSurface.setLayoutParams(layoutParams);
        videoView.setScreenScaleType(0);
    }

    /**
     * The mode is clamped to the four defined values. Windowed mode only records it, and
     * enterPlayerFullscreen applies it later. The toast reads the summary text that
     * updateSettingOptions has just rewritten, so that call must come first.
     */
    private void applyAspectMode(int mode, boolean hidePanel) {
        currentAspectMode = Math.max(ASPECT_MODE_DEFAULT, Math.min(ASPECT_MODE_FILL, mode));
        updateSettingOptions(false);
        if (isPlayerFullscreen) {
            applyFullscreenAspectMode();
        }
        ToastUtils.showShort(tvPlayerSpeedSummary == null ? "已切换画面比例" : tvPlayerSpeedSummary.getText().toString());
        ensurePlayerUiVisible();
        if (hidePanel) {
            hideSpeedPanel(true);
        }
    }

    private void showPlayerPlaceholder(boolean show) {
        if (ivPlayerPlaceholder == null) {
            return;
        }
        ivPlayerPlaceholder.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showPlayerSmallLoading(boolean show) {
        if (playerSmallLoading == null) {
            return;
        }
        playerSmallLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updatePlayerFocusBorder() {
        if (playerFocusBorder == null) {
            return;
        }
        // The border marks focus only in windowed mode, since the fullscreen overlay takes its
        // place.
        boolean visible = isVideoFocused && !isPlayerFullscreen;
        playerFocusBorder.setVisibility(visible ? View.VISIBLE : View.GONE);
        updatePlayerOverlayVisibility();
    }

    /**
     * In fullscreen with the UI visible, the title and tabs always show. Either the info bar or
     * the options row shows, depending on isSpeedPanelVisible. Otherwise all of them are hidden.
     */
    private void updatePlayerOverlayVisibility() {
        boolean visible = isPlayerFullscreen && isPlayerUiVisible;
        if (playerOverlayTitle != null) {
            playerOverlayTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (playerSpeedPanel != null) {
            playerSpeedPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (playerOverlayInfo != null) {
            playerOverlayInfo.setVisibility(visible && !isSpeedPanelVisible ? View.VISIBLE : View.GONE);
        }
        if (playerSettingOptions != null) {
            playerSettingOptions.setVisibility(visible && isSpeedPanelVisible ? View.VISIBLE : View.GONE);
        }
        if (playerSettingTabs != null) {
            playerSettingTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        updatePlayerOverlayBottomSpacing();
    }

    private void updatePlayerDownloadHintVisibility() {
        if (playerDownloadHint == null) {
            return;
        }
        playerDownloadHint.setVisibility(isPlayerFullscreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops any running cycle first, so repeated calls from onResume and enterPlayerFullscreen
     * never stack runnables.
     */
    private void startPlayerDownloadHintCycle() {
        stopPlayerDownloadHintCycle();
        if (!isPlayerFullscreen) {
            return;
        }
        showPlayerDownloadHintForWindow();
        uiHandler.postDelayed(playerDownloadHintCycleRunnable, PLAYER_DOWNLOAD_HINT_REPEAT_INTERVAL_MS);
    }

    private void stopPlayerDownloadHintCycle() {
        uiHandler.removeCallbacks(playerDownloadHintCycleRunnable);
        uiHandler.removeCallbacks(playerDownloadHintHideRunnable);
        uiHandler.removeCallbacks(playerDownloadHintCountdownRunnable);
        hidePlayerDownloadHint();
    }

    /**
     * Every window restarts the countdown at 30 seconds and reschedules both the hide and the
     * per-second tick.
     */
    private void showPlayerDownloadHintForWindow() {
        if (!isPlayerFullscreen || playerDownloadHint == null) {
            return;
        }
        playerDownloadHint.setVisibility(View.VISIBLE);
        playerDownloadHintRemainingSeconds = (int) (PLAYER_DOWNLOAD_HINT_SHOW_DURATION_MS / 1000L);
        if (tvPlayerDownloadCountdown != null) {
            tvPlayerDownloadCountdown.setText(getString(R.string.tv_player_download_countdown_initial));
        }
        uiHandler.removeCallbacks(playerDownloadHintHideRunnable);
        uiHandler.removeCallbacks(playerDownloadHintCountdownRunnable);
        uiHandler.postDelayed(playerDownloadHintHideRunnable, PLAYER_DOWNLOAD_HINT_SHOW_DURATION_MS);
        uiHandler.postDelayed(playerDownloadHintCountdownRunnable, 1000L);
    }

    /**
     * Also cancels the pending hide and countdown, so a hidden hint cannot be changed later by a
     * stale runnable.
     */
    private void hidePlayerDownloadHint() {
        if (playerDownloadHint != null) {
            playerDownloadHint.setVisibility(View.GONE);
        }
        playerDownloadHintRemainingSeconds = 0;
        uiHandler.removeCallbacks(playerDownloadHintHideRunnable);
        uiHandler.removeCallbacks(playerDownloadHintCountdownRunnable);
    }

    private void updatePlayerOverlayTitle(String vodTitle, String episodeName) {
        if (tvPlayerOverlayTitle == null) {
            return;
        }
        // Missing values fall back to the placeholder title and episode 1.
        String safeTitle = emptyOrFallback(vodTitle, getString(R.string.tv_player_unknown_vod));
        String safeEpisode = emptyOrFallback(episodeName, getString(R.string.tv_player_episode_format, 1));
        tvPlayerOverlayTitle.setText(safeTitle + "   " + safeEpisode);
    }

    private void setPlayerUiVisible(boolean visible) {
        // Hiding also resets the panel, so the next reveal starts on the info bar with the episode
        // tab.
        if (!visible) {
            resetPlayerOverlayState();
        }
        isPlayerUiVisible = visible;
        updatePlayerOverlayVisibility();
    }

    private void resetPlayerOverlayState() {
        isSpeedPanelVisible = false;
        currentSettingTab = SETTING_TAB_EPISODE;
    }

    /**
     * Auto-hide is evaluated now and again 80 ms later, because eligibility depends on the focused
     * view, and focus requested in the same step may not have moved yet.
     */
    private void ensurePlayerUiVisible() {
        setPlayerUiVisible(true);
        refreshPlayerUiAutoHide();
        uiHandler.postDelayed(this::refreshPlayerUiAutoHide, 80L);
    }

    /**
     * The overlay may hide only while focus is on the video, the info bar, a settings tab or an
     * option. When no view has focus, the last known video focus decides.
     */
    private boolean isPlayerOverlayAutoHideEligible() {
        View focused = getCurrentFocus();
        if (focused == null) {
            return isVideoFocused;
        }
        if (focused == videoView) {
            return true;
        }
        if (focused == playerOverlayInfo) {
            return true;
        }
        if (isFocusOnSettingTab(focused)) {
            return true;
        }
        if (isFocusInRecycler(rvPlayerSpeed, focused)) {
            return true;
        }
        return false;
    }

    /**
     * Always cancels a pending hide first. Windowed it does nothing more, and in fullscreen it
     * schedules a hide only when eligible and playing, keeping the UI shown otherwise.
     */
    private void refreshPlayerUiAutoHide() {
        uiHandler.removeCallbacks(playerUiHideRunnable);
        if (!isPlayerFullscreen) {
            return;
        }
        if (!isPlayerOverlayAutoHideEligible()) {
            setPlayerUiVisible(true);
            return;
        }
        if (!videoView.isPlaying()) {
            setPlayerUiVisible(true);
            return;
        }
        uiHandler.postDelayed(playerUiHideRunnable, PLAYER_UI_AUTO_HIDE_DELAY_MS);
    }

    private void updateTopClock() {
        if (tvTopClock == null) {
            return;
        }
        // The format uses the device's default locale.
        tvTopClock.setText(clockFormat.format(new Date()));
    }

    /**
     * Returns early if already fullscreen. The flag is set first because the helpers below read
     * it: applyFullscreenAspectMode and updatePlayerFocusBorder both depend on it.
     */
    private void enterPlayerFullscreen() {
        if (isPlayerFullscreen) {
            return;
        }
        isPlayerFullscreen = true;
        setDetailFocusEnabled(false);
        updatePageContentPadding(true);
        updateDetailRowLayout(true);
        updatePlayerHostLayout(true);
        if (topBar != null) {
            topBar.setVisibility(View.GONE);
        }
        if (rightPanel != null) {
            rightPanel.setVisibility(View.GONE);
        }
        if (tvEpisodeHeader != null) {
            tvEpisodeHeader.setVisibility(View.GONE);
        }
        if (rvSources != null) {
            rvSources.setVisibility(View.GONE);
        }
        if (rvEpisodes != null) {
            rvEpisodes.setVisibility(View.GONE);
        }
        if (rvEpisodeRanges != null) {
            rvEpisodeRanges.setVisibility(View.GONE);
        }
        if (tvTitle != null) {
            tvTitle.setVisibility(View.GONE);
        }
        if (tvMeta != null) {
            tvMeta.setVisibility(View.GONE);
        }
        if (tvDesc != null) {
            tvDesc.setVisibility(View.GONE);
        }
        if (leftPanel != null) {
            leftPanel.setPadding(0, 0, 0, 0);
        }
        // Applies the stored aspect mode. If the host is not measured yet, that method retries
        // itself after the next frame.
        applyFullscreenAspectMode();
        rvSources.setNextFocusUpId(R.id.video_view);
        rvEpisodes.setNextFocusUpId(R.id.rv_sources);
        updatePlayerFocusBorder();
        updatePlayerOverlayVisibility();
        // Starts the download hint at once, then repeats it every 5 minutes while fullscreen
        // lasts.
        startPlayerDownloadHintCycle();
        ensurePlayerUiVisible();
        videoView.requestFocus();
    }

    /**
     * Mirrors enterPlayerFullscreen. It restores the detail views, focusability, padding and
     * next-focus links, stops the hint cycle and the pending hide, and leaves the overlay flagged
     * visible.
     */
    private void exitPlayerFullscreen() {
        if (!isPlayerFullscreen) {
            return;
        }
        isPlayerFullscreen = false;
        setDetailFocusEnabled(true);
        updatePageContentPadding(false);
        updateDetailRowLayout(false);
        updatePlayerHostLayout(false);
        if (topBar != null) {
            topBar.setVisibility(View.VISIBLE);
        }
        if (rightPanel != null) {
            rightPanel.setVisibility(View.VISIBLE);
        }
        if (tvEpisodeHeader != null) {
            tvEpisodeHeader.setVisibility(View.VISIBLE);
        }
        if (rvSources != null) {
            rvSources.setVisibility(View.VISIBLE);
        }
        if (rvEpisodes != null) {
            rvEpisodes.setVisibility(View.VISIBLE);
        }
        if (rvEpisodeRanges != null) {
            rvEpisodeRanges.setVisibility(View.VISIBLE);
        }
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
        }
        if (tvMeta != null) {
            tvMeta.setVisibility(View.VISIBLE);
        }
        if (tvDesc != null) {
            tvDesc.setVisibility(View.VISIBLE);
        }
        if (leftPanel != null) {
            // The left panel's 20 dp right padding is restored, using the same rounding as dpToPx.
            int panelPadding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
            leftPanel.setPadding(0, 0, panelPadding, 0);
        }
        rvSources.setNextFocusUpId(R.id.tv_action_fullscreen);
        rvEpisodes.setNextFocusUpId(R.id.rv_sources);
        updatePlayerFocusBorder();
        updatePlayerOverlayVisibility();
        hideSpeedPanel(false);
        stopPlayerDownloadHintCycle();
        uiHandler.removeCallbacks(playerUiHideRunnable);
        setPlayerUiVisible(true);
        // The 16:9 sizing is posted because the host's layout params just changed and its new
        // width is not measured yet.
        if (layoutPlayerHost != null) {
            layoutPlayerHost.post(this::applyPlayerAspectRatio16x9);
        } else {
            applyPlayerAspectRatio16x9();
        }
        if (actionFullscreen != null) {
            actionFullscreen.requestFocus();
        }
    }

    /**
     * Fullscreen makes the host fill its parent, while windowed mode wraps its content. The weight
     * is 0 in both cases, and non-LinearLayout params are left as they are.
     */
    private void updatePlayerHostLayout(boolean fullscreen) {
        if (layoutPlayerHost == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = layoutPlayerHost.getLayoutParams();
        if (!(layoutParams instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
        if (fullscreen) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.weight = 0f;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 0f;
        }
        layoutPlayerHost.setLayoutParams(params);
    }

    /**
     * Windowed padding is 22 dp horizontally and 10 dp vertically. Fullscreen removes it so the
     * player reaches the edges.
     */
    private void updatePageContentPadding(boolean fullscreen) {
        if (pageContent == null) {
            return;
        }
        if (fullscreen) {
            pageContent.setPadding(0, 0, 0, 0);
            return;
        }
        int horizontalPadding = dpToPx(22);
        int verticalPadding = dpToPx(10);
        pageContent.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    private void updateDetailRowLayout(boolean fullscreen) {
        if (playerDetailRow == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = playerDetailRow.getLayoutParams();
        if (!(layoutParams instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
        if (fullscreen) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.topMargin = dpToPx(8);
        }
        playerDetailRow.setLayoutParams(params);
    }

    /**
     * Rounds to the nearest pixel. At a density of 1.5, 22 dp gives 33 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void toggleFavorite() {
        // The store returns the new state, which drives both the label and the toast.
        isFavorited = TvFavoriteStore.toggleFavorite(this, vodId, vodName, vodPic);
        syncFavoriteUi();
        ToastUtils.showShort(isFavorited ? "已收藏" : "已取消收藏");
    }

    private void syncFavoriteUi() {
        if (actionFavorite instanceof TextView) {
            ((TextView) actionFavorite).setText(isFavorited ? "已收藏" : "收藏");
        }
    }

    private String buildDescText(PlayVodDetailBean bean) {
        // The description falls back to the cast list. When both are blank, a placeholder is
        // shown.
        String value = emptyOrFallback(bean.getVodBlurb(), bean.getVodActor());
        return TextUtils.isEmpty(value) ? "暂无剧情简介" : value;
    }

    /**
     * Returns the index of the first channel whose code equals the saved source code. It returns 0
     * when there is no history or no match.
     */
    private int resolveInitialSourceIndex(PlayVodDetailBean bean) {
        if (bean == null || bean.getPlayChannels() == null || bean.getPlayChannels().isEmpty()) {
            return 0;
        }
        if (historyRecord != null && !TextUtils.isEmpty(historyRecord.sourceCode)) {
            List<PlayVodDetailBean.PlayChannelsDTO> channels = bean.getPlayChannels();
            for (int i = 0; i < channels.size(); i++) {
                PlayVodDetailBean.PlayChannelsDTO channel = channels.get(i);
                if (channel != null && TextUtils.equals(historyRecord.sourceCode, channel.getCode())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Applies only positions of 3 s or more, and only while the history still matches the current
     * source and episode, so a target left from an earlier episode is ignored. The target is
     * consumed before seeking and saved as the new history position.
     */
    private void applyPendingSeekIfNeeded() {
        if (pendingSeekPositionMs < MIN_RESUME_POSITION_MS) {
            return;
        }
        PlayVodDetailBean.PlayChannelsDTO channel = safeChannel(selectedSourceIndex);
        if (channel == null || historyRecord == null || !historyRecord.matches(channel.getCode(), selectedEpisodeIndex)) {
            return;
        }
        long seekTarget = pendingSeekPositionMs;
        pendingSeekPositionMs = -1L;
        videoView.seekTo(seekTarget);
        savePlaybackHistory(seekTarget);
    }

    /**
     * Needs a selected channel with a code and an episode index of 0 or more; otherwise nothing
     * changes. The in-memory record is updated together with the stored JSON, and apply() writes
     * it asynchronously.
     */
    private void savePlaybackHistory(long positionMs) {
        if (TextUtils.isEmpty(vodId)) {
            return;
        }
        PlayVodDetailBean.PlayChannelsDTO channel = safeChannel(selectedSourceIndex);
        if (channel == null || TextUtils.isEmpty(channel.getCode()) || selectedEpisodeIndex < 0) {
            return;
        }

        // Negative positions are stored as 0.
        long safePosition = Math.max(0L, positionMs);
        historyRecord = new PlaybackHistoryRecord(channel.getCode(), selectedEpisodeIndex, safePosition);

        try {
            JSONObject object = new JSONObject();
            object.put("vodId", vodId);
            object.put("vodName", emptyOrFallback(vodName, getString(R.string.tv_player_unknown_vod)));
            object.put("vodPic", emptyOrFallback(vodPic, ""));
            object.put("sourceCode", channel.getCode());
            object.put("episodeIndex", selectedEpisodeIndex);
            object.put("positionMs", safePosition);
            object.put("updatedAt", System.currentTimeMillis());
            getSharedPreferences(PREF_TV_PLAY_HISTORY, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_HISTORY_PREFIX + vodId, object.toString())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * A missing entry, malformed JSON, a blank source code or a negative episode all yield null,
     * so playback starts fresh.
     */
    private PlaybackHistoryRecord loadHistoryRecord(String vodId) {
        if (TextUtils.isEmpty(vodId)) {
            return null;
        }
        String raw = getSharedPreferences(PREF_TV_PLAY_HISTORY, MODE_PRIVATE)
                .getString(KEY_HISTORY_PREFIX + vodId, null);
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(raw);
            String sourceCode = object.optString("sourceCode", "");
            int episodeIndex = object.optInt("episodeIndex", -1);
            // A missing position reads as 0, which is below the resume threshold.
            long positionMs = object.optLong("positionMs", 0L);
            if (TextUtils.isEmpty(sourceCode) || episodeIndex < 0) {
                return null;
            }
            return new PlaybackHistoryRecord(sourceCode, episodeIndex, positionMs);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Puts the message in the loading layout, with an optional spinner.
     */
    private void showLoading(String message, boolean showProgress) {
        layoutLoading.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(message);
    }

    private void hideLoading() {
        layoutLoading.setVisibility(View.GONE);
    }

    private void showDetailSkeleton(boolean show) {
        if (layoutSkeleton == null) {
            return;
        }
        layoutSkeleton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the episode-switch flag so history ticks resume after a failed switch.
     */
    private void showError(String message) {
        episodeSwitchInProgress = false;
        showLoading(message, false);
        ToastUtils.showShort(message);
    }

    /**
     * Playback is blocked when the config enables the limit and this instance has not confirmed
     * activation.
     */
    private boolean shouldBlockPlaybackByTrialLimit() {
        return TvRuntimeConfig.isTrialPlayLimitEnabled() && !trialActivationAllowedInMemory;
    }

    /**
     * If the config is already loaded, a silent status query runs straight away when the limit is
     * on. Otherwise the config is fetched first; on failure it is applied as null and no query
     * runs.
     */
    private void ensureTrialPlayLimitConfigLoaded() {
        if (TvRuntimeConfig.isLoaded()) {
            if (TvRuntimeConfig.isTrialPlayLimitEnabled()) {
                queryRewardedAdStatus(false, false);
            }
            return;
        }
        HttpHelper.getApiService().getAppConfig().enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                TvRuntimeConfig.apply(TvResponseParser.parseObject(response, ConfigBean.class));
                if (TvRuntimeConfig.isTrialPlayLimitEnabled()) {
                    queryRewardedAdStatus(false, false);
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                TvRuntimeConfig.apply(null);
            }
        });
    }

    /**
     * The first call pauses, saves the position and shows the dialog. Later calls only re-show it,
     * which the one-second tick triggers while the position stays past the limit.
     */
    private void enforceTrialPlaybackLimit() {
        if (playbackBlockedByTrialLimit) {
            showPlaybackLimitDialog();
            return;
        }
        playbackBlockedByTrialLimit = true;
        videoView.pause();
        syncPlayStateIcon(false);
        ensurePlayerUiVisible();
        savePlaybackHistory(Math.max(0L, videoView.getCurrentPosition()));
        refreshPlayerUiAutoHide();
        showPlaybackLimitDialog();
    }

    /**
     * Hides the download hint and guide dialog so only the limit dialog is visible. The dialog is
     * built once and reused. The QR image is rebuilt on each show, and the size is applied after
     * show.
     */
    private void showPlaybackLimitDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        stopPlayerDownloadHintCycle();
        hidePlayerDownloadHint();
        if (downloadGuideDialogHelper != null) {
            downloadGuideDialogHelper.dismiss();
        }
        if (playbackLimitDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_tv_play_limit, null, false);
            View btnActivated = view.findViewById(R.id.btn_play_limit_activated);
            View btnExit = view.findViewById(R.id.btn_play_limit_exit);
            tvPlayLimitInlineToast = view.findViewById(R.id.tv_play_limit_inline_toast);

            if (btnActivated != null) {
                btnActivated.setOnClickListener(v -> {
                    // If activation is already known, playback resumes at once. Otherwise a status
                    // query runs with messages shown, and playback resumes when it reports
                    // activation.
                    if (!shouldBlockPlaybackByTrialLimit()) {
                        resumePlaybackAfterTrialActivation();
                        return;
                    }
                    queryRewardedAdStatus(true, true);
                });
            }
            if (btnExit != null) {
                btnExit.setOnClickListener(v -> {
                    if (playbackLimitDialog != null) {
                        playbackLimitDialog.dismiss();
                    }
                    // Exit closes the whole screen, not just the dialog.
                    finish();
                });
            }

            playbackLimitDialog = new Dialog(this);
            playbackLimitDialog.setContentView(view);
            // Touching outside dismisses the dialog. While playback sits past the limit, the next
            // tick calls enforceTrialPlaybackLimit again and reopens it.
            playbackLimitDialog.setCanceledOnTouchOutside(true);
            if (playbackLimitDialog.getWindow() != null) {
                playbackLimitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            // The activation button takes focus on show so the remote starts on it.
            playbackLimitDialog.setOnShowListener(dialog -> {
                if (btnActivated != null) {
                    btnActivated.requestFocus();
                }
            });
        }
        // Returns early if already showing, so the per-second enforcement does not rebuild the QR
        // code or re-size a visible dialog.
        if (playbackLimitDialog.isShowing()) {
            return;
        }
        ImageView ivQr = playbackLimitDialog.findViewById(R.id.iv_play_limit_qr);
        setupPlaybackLimitQrCode(ivQr);
        playbackLimitDialog.show();
        applyPlaybackLimitDialogSize(
                playbackLimitDialog,
                playbackLimitDialog.findViewById(R.id.layout_play_limit_panel),
                playbackLimitDialog.findViewById(R.id.layout_play_limit_qr_container),
                playbackLimitDialog.findViewById(R.id.layout_play_limit_qr_card),
                ivQr
        );
    }

    /**
     * One query at a time. Success needs status 200 and a parsed body, and then the in-memory flag
     * follows the server, which can also turn it off. Playback resumes when asked to, or when the
     * limit had paused it.
     */
    private void queryRewardedAdStatus(boolean showToast, boolean resumeWhenActivated) {
        if (checkingRewardedAdStatus) {
            if (showToast) {
                showPlayLimitMessage("正在查询授权状态，请稍候");
            }
            return;
        }
        checkingRewardedAdStatus = true;
        HttpHelper.getApiService().getRewardedAdStatus().enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                // The busy flag is cleared first in both callbacks, so every outcome allows a
                // later query.
                checkingRewardedAdStatus = false;
                RewardedAdStatusBean status = parseRewardedAdStatus(response);
                if (response == null || response.getStatus() == null || response.getStatus() != 200 || status == null) {
                    if (showToast) {
                        showPlayLimitMessage("授权状态查询失败，请稍后重试");
                    }
                    return;
                }
                trialActivationAllowedInMemory = status.isPlayed();
                if (trialActivationAllowedInMemory) {
                    if (showToast) {
                        showPlayLimitMessage("已完成免费授权激活，可继续观看");
                    }
                    if (resumeWhenActivated || playbackBlockedByTrialLimit) {
                        resumePlaybackAfterTrialActivation();
                    }
                } else if (showToast) {
                    showPlayLimitMessage("尚未完成免费授权激活，请扫码下载手机端完成授权");
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                checkingRewardedAdStatus = false;
                if (showToast) {
                    showPlayLimitMessage(TextUtils.isEmpty(msg) ? "授权状态查询失败，请稍后重试" : msg);
                }
            }
        });
    }

    /**
     * While the dialog is showing, the message appears inside it for 2.5 s, and a newer message
     * restarts that timer. Otherwise a toast is used.
     */
    private void showPlayLimitMessage(String message) {
        if (playbackLimitDialog != null && playbackLimitDialog.isShowing() && tvPlayLimitInlineToast != null) {
            tvPlayLimitInlineToast.setText(message);
            tvPlayLimitInlineToast.setVisibility(View.VISIBLE);
            uiHandler.removeCallbacks(hidePlayLimitInlineToastRunnable);
            uiHandler.postDelayed(hidePlayLimitInlineToastRunnable, PLAY_LIMIT_INLINE_TOAST_DURATION_MS);
            return;
        }
        ToastUtils.showShort(message);
    }

    /**
     * Tries TvResponseParser first. If that yields nothing, it serializes the response obj back to
     * JSON with Gson and parses it as the status bean, returning null on any failure.
     */
    private RewardedAdStatusBean parseRewardedAdStatus(BaseResponse response) {
        RewardedAdStatusBean status = TvResponseParser.parseObject(response, RewardedAdStatusBean.class);
        if (status != null) {
            return status;
        }
        if (response == null || response.getObj() == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            String json = gson.toJson(response.getObj());
            return gson.fromJson(json, RewardedAdStatusBean.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clears the blocked flag and the inline message, closes the dialog, and resumes from the
     * paused position.
     */
    private void resumePlaybackAfterTrialActivation() {
        playbackBlockedByTrialLimit = false;
        uiHandler.removeCallbacks(hidePlayLimitInlineToastRunnable);
        if (tvPlayLimitInlineToast != null) {
            tvPlayLimitInlineToast.setVisibility(View.GONE);
        }
        if (playbackLimitDialog != null) {
            playbackLimitDialog.dismiss();
        }
        videoView.resume();
        syncPlayStateIcon(true);
        ensurePlayerUiVisible();
        refreshPlayerUiAutoHide();
    }

    /**
     * The QR payload is the configured content with the UUID appended as a query parameter,
     * rendered at 640 px. Invalid content or an empty UUID clears the image instead.
     */
    private void setupPlaybackLimitQrCode(ImageView qrImageView) {
        if (qrImageView == null) {
            return;
        }
        if (!TvRuntimeConfig.isTrialQrContentValid() || TextUtils.isEmpty(Host.UUID)) {
            qrImageView.setImageDrawable(null);
            return;
        }
        Bitmap bitmap = CodeUtils.createQRCode(TvRuntimeConfig.getTrialQrContent() + "?uuid=" + Host.UUID, 640, null);
        if (bitmap != null) {
            qrImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The dialog takes 58% of the screen width on screens with a ratio of 1.7 or more, else 68%.
     * On 1920x1080, the ratio 1.78 gives 1113 px wide and a 556 px high QR area. The QR container
     * gets width 0 and weight 1 so it shares the row.
     */
    private void applyPlaybackLimitDialogSize(Dialog dialog, View panelView, View qrContainerView, View qrCardView, ImageView qrImageView) {
        if (dialog == null || dialog.getWindow() == null
                || panelView == null || qrContainerView == null || qrCardView == null || qrImageView == null) {
            return;
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float screenRatio = screenWidth / (float) screenHeight;
        float factor = screenRatio >= 1.7f ? 0.58f : 0.68f;
        int panelMaxWidth = (int) (screenWidth * factor);

        dialog.getWindow().setLayout(panelMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams panelParams = panelView.getLayoutParams();
        panelParams.width = panelMaxWidth;
        panelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        panelView.setLayoutParams(panelParams);

        int qrContainerHeight = panelMaxWidth / 2;
        ViewGroup.LayoutParams qrContainerParams = qrContainerView.getLayoutParams();
        qrContainerParams.width = 0;
        qrContainerParams.height = qrContainerHeight;
        if (qrContainerParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) qrContainerParams).weight = 1f;
        }
        qrContainerView.setLayoutParams(qrContainerParams);

        ViewGroup.LayoutParams qrCardParams = qrCardView.getLayoutParams();
        qrCardParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        qrCardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        qrCardView.setLayoutParams(qrCardParams);

        ViewGroup.LayoutParams qrImageParams = qrImageView.getLayoutParams();
        qrImageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        qrImageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        qrImageView.setLayoutParams(qrImageParams);
    }

    /**
     * Guards the index and the list. A null element inside the list is still returned as null.
     */
    private PlayVodDetailBean.PlayChannelsDTO safeChannel(int index) {
        if (playVodDetailBean == null || playVodDetailBean.getPlayChannels() == null
                || index < 0 || index >= playVodDetailBean.getPlayChannels().size()) {
            return null;
        }
        return playVodDetailBean.getPlayChannels().get(index);
    }

    /**
     * Falls back to a formatted one-based episode number for out-of-range indexes and blank
     * titles.
     */
    private String safeEpisodeName(PlayVodDetailBean.PlayChannelsDTO channel, int episodeIndex) {
        if (channel == null || channel.getSerial() == null || episodeIndex < 0 || episodeIndex >= channel.getSerial().size()) {
            return getString(R.string.tv_player_episode_format, episodeIndex + 1);
        }
        return emptyOrFallback(channel.getSerial().get(episodeIndex), getString(R.string.tv_player_episode_format, episodeIndex + 1));
    }

    private String emptyOrFallback(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Hours appear only when nonzero. For example, 3725000 ms gives 01:02:05 and 65000 ms gives
     * 01:05.
     */
    private String formatTime(long ms) {
        long totalSeconds = Math.max(0L, ms / 1000L);
        long hour = totalSeconds / 3600L;
        long minute = (totalSeconds % 3600L) / 60L;
        long second = totalSeconds % 60L;
        if (hour > 0L) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the windowed 16:9 sizing, which returns early while fullscreen.
        applyPlayerAspectRatio16x9();
        // The tickers are removed before posting so repeated resumes never stack them. The
        // progress tick runs at once, and the history tick first runs after 6 s.
        uiHandler.removeCallbacks(progressTickRunnable);
        uiHandler.removeCallbacks(historyTickRunnable);
        uiHandler.post(progressTickRunnable);
        uiHandler.postDelayed(historyTickRunnable, HISTORY_SAVE_INTERVAL_MS);
        if (isPlayerFullscreen) {
            startPlayerDownloadHintCycle();
        }
        refreshPlayerUiAutoHide();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every timer and the hint cycle, so nothing updates views or history while the
        // screen is paused.
        uiHandler.removeCallbacks(progressTickRunnable);
        uiHandler.removeCallbacks(historyTickRunnable);
        uiHandler.removeCallbacks(playerUiHideRunnable);
        stopPlayerDownloadHintCycle();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed and timers removed before the player is released and before
        // super.onDestroy.
        uiHandler.removeCallbacks(progressTickRunnable);
        uiHandler.removeCallbacks(historyTickRunnable);
        uiHandler.removeCallbacks(playerUiHideRunnable);
        uiHandler.removeCallbacks(hidePlayLimitInlineToastRunnable);
        stopPlayerDownloadHintCycle();
        if (playbackLimitDialog != null) {
            playbackLimitDialog.dismiss();
            playbackLimitDialog = null;
        }
        tvPlayLimitInlineToast = null;
        if (downloadGuideDialogHelper != null) {
            downloadGuideDialogHelper.dismiss();
        }
        videoView.release();
        super.onDestroy();
    }

    /**
     * Handles keys no focused view consumed, and the order of checks decides which wins. In
     * fullscreen, focus stuck on a hidden detail view is pulled back to the video first, and any
     * up or down key not handled earlier is caught by the general branch below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View focused = getCurrentFocus();
        if (isPlayerFullscreen && isFocusInDetailArea(focused)) {
            requestFocusVideo();
            return true;
        }
        // While the overlay is hidden, up and down only reveal it on the progress bar.
        if (isPlayerFullscreen && !isPlayerUiVisible && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            hideSpeedPanel(false);
            requestFocusProgressArea();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && isPlayerFullscreen) {
            // Menu on the info bar always opens the panel on the episode tab. From anywhere else
            // it toggles the panel.
            if (focused == playerOverlayInfo) {
                showSpeedPanel(SETTING_TAB_EPISODE, true);
            } else {
                toggleSpeedPanel();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && isPlayerFullscreen && isSpeedPanelVisible) {
            hideSpeedPanel(true);
            return true;
        }
        if (isPlayerFullscreen && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (focused == videoView) {
                hideSpeedPanel(false);
                requestFocusProgressArea();
                return true;
            }
            if (isFocusInRecycler(rvPlayerSpeed, focused)) {
                requestFocusCurrentTab();
                return true;
            }
            if (isFocusOnSettingTab(focused)) {
                collapseSettingPanelToProgress();
                return true;
            }
        }
        if (isPlayerFullscreen && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (focused == playerOverlayInfo) {
                requestFocusVideo();
                return true;
            }
            if (isFocusOnSettingTab(focused)) {
                updateSettingOptions(true);
                return true;
            }
            if (isFocusInRecycler(rvPlayerSpeed, focused)) {
                return true;
            }
        }
        if (isPlayerFullscreen && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (focused == playerOverlayInfo) {
                seekBy(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -SEEK_STEP_MS : SEEK_STEP_MS);
                return true;
            }
        }
        if (isPlayerFullscreen && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                requestFocusProgressArea();
                return true;
            }
            if (focused != videoView) {
                requestFocusVideo();
            } else {
                ensurePlayerUiVisible();
            }
            return true;
        }
        // Windowed, up from the episode list returns to the selected source chip.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFocusInRecycler(rvEpisodes, focused)) {
            requestFocusSource();
            return true;
        }
        // Back leaves fullscreen first. Only a back press while windowed reaches the default
        // handling, which finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPlayerFullscreen) {
            exitPlayerFullscreen();
            return true;
        }
        // The play and pause media key works in any mode and goes through the same trial check as
        // the confirm key.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            ensurePlayerUiVisible();
            togglePlayPause();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private List<String> buildSpeedLabels() {
        List<String> result = new ArrayList<>(SPEED_OPTIONS.length);
        for (float speed : SPEED_OPTIONS) {
            result.add(formatSpeedLabel(speed));
        }
        return result;
    }

    /**
     * Whole speeds get one decimal and fractions get two. For example, 1.0 shows as "1.0X", 0.75
     * as "0.75X" and 1.5 as "1.50X".
     */
    private String formatSpeedLabel(float speed) {
        if (Math.abs(speed - Math.round(speed)) < 0.001f) {
            return ((int) speed) + ".0X";
        }
        return String.format(Locale.getDefault(), "%.2fX", speed);
    }

    /**
     * Matches with a 0.001 tolerance. An unknown speed selects position 1, the 1.0 entry.
     */
    private int findSpeedIndex(float speed) {
        for (int i = 0; i < SPEED_OPTIONS.length; i++) {
            if (Math.abs(SPEED_OPTIONS[i] - speed) < 0.001f) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Records and applies the speed, then refreshes the options so the summary and selection match
     * it.
     */
    private void applyPlaybackSpeed(float speed, boolean hidePanel) {
        currentPlaybackSpeed = speed;
        if (videoView != null) {
            videoView.setSpeed(speed);
        }
        updateSettingOptions(false);
        ToastUtils.showShort("当前倍速 " + formatSpeedLabel(speed));
        ensurePlayerUiVisible();
        if (hidePanel) {
            hideSpeedPanel(true);
        }
    }

    /**
     * Opening always starts on the episode tab with focus on it.
     */
    private void toggleSpeedPanel() {
        if (isSpeedPanelVisible) {
            hideSpeedPanel(true);
        } else {
            showSpeedPanel(SETTING_TAB_EPISODE, true);
        }
    }

    /**
     * Only works in fullscreen. The tab is clamped to the defined range, and the overlay is made
     * visible before the panel state is drawn, so the options row appears together with the tabs.
     */
    private void showSpeedPanel(int initialTab, boolean focusTab) {
        if (!isPlayerFullscreen || rvPlayerSpeed == null) {
            return;
        }
        currentSettingTab = Math.max(SETTING_TAB_EPISODE, Math.min(SETTING_TAB_ASPECT, initialTab));
        isSpeedPanelVisible = true;
        ensurePlayerUiVisible();
        updateSettingTabSelection();
        updateSettingOptions(false);
        updatePlayerOverlayVisibility();
        if (focusTab) {
            requestFocusCurrentTab();
        }
    }

    /**
     * When focus returns to the video, auto-hide is re-evaluated after the focus change by
     * posting.
     */
    private void hideSpeedPanel(boolean focusVideo) {
        isSpeedPanelVisible = false;
        updateSettingTabSelection();
        updatePlayerOverlayVisibility();
        if (focusVideo) {
            requestFocusVideo();
            uiHandler.post(this::refreshPlayerUiAutoHide);
        }
    }

    /**
     * Closes the options row without sending focus to the video, moving it to the progress bar
     * instead.
     */
    private void collapseSettingPanelToProgress() {
        isSpeedPanelVisible = false;
        updateSettingTabSelection();
        updatePlayerOverlayVisibility();
        requestFocusProgressArea();
    }

    /**
     * Forces the settings panel's bottom margin to 0. It only touches the params when the margin
     * is nonzero, which avoids extra layout requests.
     */
    private void updatePlayerOverlayBottomSpacing() {
        if (playerSpeedPanel == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = playerSpeedPanel.getLayoutParams();
        if (!(layoutParams instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
        if (params.bottomMargin == 0) {
            return;
        }
        params.bottomMargin = 0;
        playerSpeedPanel.setLayoutParams(params);
    }

    /**
     * Returns min when the value is below it, else the smaller of the value and max. Callers pass
     * a lower bound of 0 and an upper bound of the duration.
     */
    private long clamp(long value, long min, long max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    /**
     * Latest known position for this title. It is replaced on every save and read when choosing
     * the source, the episode and the resume point.
     */
    private PlaybackHistoryRecord historyRecord;

    /**
     * Immutable snapshot of one saved position. A negative position is stored as 0.
     */
    private static class PlaybackHistoryRecord {
        private final String sourceCode;
        private final int episodeIndex;
        private final long positionMs;

        private PlaybackHistoryRecord(String sourceCode, int episodeIndex, long positionMs) {
            this.sourceCode = sourceCode;
            this.episodeIndex = episodeIndex;
            this.positionMs = Math.max(0L, positionMs);
        }

        private boolean matchesSource(String code) {
            // Uses TextUtils.equals, so two null codes count as a match, while null against a
            // non-null code does not.
            return TextUtils.equals(sourceCode, code);
        }

        private boolean matches(String code, int targetEpisodeIndex) {
            return matchesSource(code) && episodeIndex == targetEpisodeIndex;
        }
    }
}
