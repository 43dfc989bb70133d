/*
 * Runs a D-pad-driven search screen. The user builds a keyword from an on-screen grid of letters
 * and digits, and each change schedules a debounced search. Results arrive page by page from the
 * API into a three-column grid, and more pages load as the user scrolls down or presses down on
 * the last row. Four fields keep this in order: requestSerial, isSearchLoading,
 * currentSearchInitial and the page counters. Stale responses are dropped and only one page
 * request runs at a time. Submitted keywords are saved in MMKV, and dispatchKeyEvent overrides the
 * default D-pad focus moves between the keyboard, the buttons and the results.
 */
package me.talratec.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zalrotor.library_network.ApiCallBack;
import app.zalrotor.library_network.BaseResponse;
import app.zalrotor.library_network.HttpHelper;
import app.zalrotor.library_network.bean.SearchRecordBean;
import app.zalrotor.module_base.utils.MmkvKey;

import com.blankj.utilcode.util.ToastUtils;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.talratec.video.home.TvResponseParser;
import me.talratec.video.home.TvVodAdapter;
import me.talratec.video.home.TvVodItem;
import me.talratec.video.player.TvPlayerActivity;

public class TvSearchActivity extends AppCompatActivity {

    /**
     * Cap on stored keywords; rememberHistory removes the oldest entries once the set grows past
     * this size.
     */
    private static final int MAX_HISTORY_SIZE = 12;
    /**
     * Starting keyboard focus, clamped to the key count by requestFocusInRecycler. In the 6-column
     * grid, index 14 is row 14 / 6 = 2 and column 14 % 6 = 2, which is the third row and third
     * column.
     */
    private static final int DEFAULT_KEYBOARD_FOCUS_POSITION = 14;

    private View leftPanel;
    private View inputPanel;
    private EditText etInputValue;
    private View btnSearchAction;
    private RecyclerView rvKeyboard;
    private TextView tvHistoryEmpty;
    private TextView tvResultTitle;
    private View btnClearHistory;
    private View btnBackspace;
    private RecyclerView rvResults;
    private TextView tvEmpty;
    private View layoutLoading;
    private ProgressBar pbLoading;
    private TextView tvStatus;

    private MMKV mmkv;

    private TvSearchKeyboardAdapter keyboardAdapter;

    private TvVodAdapter vodAdapter;
    /**
     * Bumped by each new search and by clearInputContent. Callbacks compare the serial they
     * captured with this value and drop any response that no longer matches.
     */
    private int requestSerial = 0;
    /**
     * A value of 0 means no page has loaded yet, which keeps hasMoreSearchPages false until the
     * first response arrives.
     */
    private int currentSearchPage = 0;
    private int totalSearchPages = 0;
    /**
     * Allows only one page request at a time; requestSearchPage returns early while this is true.
     */
    private boolean isSearchLoading = false;
    /**
     * Insertion order is kept, so the first element the iterator returns is always the oldest
     * keyword.
     */
    private final LinkedHashSet<String> searchHistory = new LinkedHashSet<>();
    /**
     * Mirrors what the result adapter shows, so the empty check after a load covers every page
     * loaded so far, not just the latest one.
     */
    private final List<TvVodItem> searchResultItems = new ArrayList<>();
    private String currentKeyword = "";
    /**
     * The trimmed, upper-cased keyword that was actually sent. An empty value stops load-more.
     */
    private String currentSearchInitial = "";
    private static final int SEARCH_PAGE_SIZE = 30;
    /**
     * With 30 loaded items, the next page is requested once the last visible index reaches 30 - 6
     * = 24.
     */
    private static final int LOAD_MORE_THRESHOLD_ITEMS = 6;
    private static final long SEARCH_DEBOUNCE_DELAY_MS = 400L;

    private final Handler searchDebounceHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads currentKeyword when it runs, not when it was scheduled, so only the latest typed text
     * is searched. Debounced searches are not saved to history and do not move focus to the
     * results.
     */
    private final Runnable debouncedSearchRunnable = () -> {
        String keyword = currentKeyword == null ? "" : currentKeyword.trim();
        if (TextUtils.isEmpty(keyword)) {
            clearInputContent();
            return;
        }
        triggerSearch(keyword, false, false);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_search);
        // Keeps the system keyboard hidden; all text entry comes from the keyboard grid.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The order matters. initList uses views found by bindViews, and loadHistory needs the
        // mmkv instance that initList creates.
        bindViews();
        initList();
        bindActions();
        loadHistory();
    }

    private void bindViews() {
        leftPanel = findViewById(R.id.layout_search_left);
        inputPanel = findViewById(R.id.layout_search_input);
        etInputValue = findViewById(R.id.tv_search_input_value);
        btnSearchAction = findViewById(R.id.btn_search_action);
        rvKeyboard = findViewById(R.id.rv_search_keyboard);
        tvHistoryEmpty = findViewById(R.id.tv_history_empty);
        tvResultTitle = findViewById(R.id.tv_result_title);
        btnClearHistory = findViewById(R.id.tv_clear_history);
        btnBackspace = findViewById(R.id.tv_history_hint);
        rvResults = findViewById(R.id.rv_search_results);
        tvEmpty = findViewById(R.id.tv_empty);
        layoutLoading = findViewById(R.id.layout_loading);
        pbLoading = findViewById(R.id.pb_loading);
        tvStatus = findViewById(R.id.tv_status);
    }

    private void initList() {
        mmkv = MMKV.defaultMMKV();

        // Each key tap calls appendKeyboardKey with the key's text.
        keyboardAdapter = new TvSearchKeyboardAdapter(this::appendKeyboardKey);
        // The six columns here must match the literal 6 used by isKeyboardAtTop,
        // isKeyboardAtLeftEdge and isKeyboardAtRightEdge.
        rvKeyboard.setLayoutManager(new GridLayoutManager(this, 6));
        rvKeyboard.setAdapter(keyboardAdapter);
        keyboardAdapter.submit(buildKeyboardKeys());

        // Items with no id are ignored. Any other item opens the player with its id, name and
        // cover.
        vodAdapter = new TvVodAdapter(item -> {
            if (item == null || TextUtils.isEmpty(item.getVodId())) {
                return;
            }
            startActivity(TvPlayerActivity.createIntent(this, item.getVodId(), item.getVodName(), item.getVodPic()));
        });
        rvResults.setLayoutManager(new GridLayoutManager(this, 3));
        rvResults.setAdapter(vodAdapter);
        rvResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger load-more; upward or purely sideways scrolls
                // are ignored.
                if (dy <= 0) {
                    return;
                }
                maybeLoadNextSearchPage();
            }
        });
    }

    private void bindActions() {
        if (btnClearHistory != null) {
            // Wired to clearInputContent, which empties the keyword and the results. The stored
            // keyword set in MMKV is left as it is.
            btnClearHistory.setOnClickListener(v -> clearInputContent());
        }
        if (btnBackspace != null) {
            // Removes the last character and schedules a new search.
            btnBackspace.setOnClickListener(v -> deleteLastInputChar());
        }
        if (inputPanel != null) {
            // The input panel never takes focus itself. A click sends focus to the first keyboard
            // key instead.
            inputPanel.setFocusable(false);
            inputPanel.setFocusableInTouchMode(false);
            inputPanel.setOnClickListener(v -> requestFocusInRecycler(rvKeyboard, 0));
        }
        if (btnSearchAction != null) {
            btnSearchAction.setOnClickListener(v -> submitCurrentInput());
        }
        if (etInputValue != null) {
            // Input comes only from the on-screen keyboard grid, never from the system IME
            etInputValue.setInputType(InputType.TYPE_NULL);
            etInputValue.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            etInputValue.setShowSoftInputOnFocus(false);
            etInputValue.setFocusable(false);
            etInputValue.setFocusableInTouchMode(false);
            etInputValue.setCursorVisible(false);
            etInputValue.setOnClickListener(v -> requestFocusInRecycler(rvKeyboard, 0));
            // Can submit on IME done or search actions, or on an Enter or numpad-Enter key-down
            // event. Any other action is left to default handling.
            etInputValue.setOnEditorActionListener((v, actionId, event) -> {
                boolean submitByIme = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER));
                if (submitByIme) {
                    submitCurrentInput();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Builds 36 keys: A–Z at indices 0–25, 1–9 at 26–34 and 0 at 35. In six columns this fills
     * exactly six rows.
     */
    private List<String> buildKeyboardKeys() {
        List<String> keys = new ArrayList<>();
        for (char c = 'A'; c <= 'Z'; c++) {
            keys.add(String.valueOf(c));
        }
        for (char c = '1'; c <= '9'; c++) {
            keys.add(String.valueOf(c));
        }
        keys.add("0");
        return keys;
    }

    /**
     * Used by explicit submits; the first result gets focus once the first page arrives.
     */
    private void triggerSearch(String keyword, boolean saveKeyword) {
        triggerSearch(keyword, saveKeyword, true);
    }

    /**
     * Starts a fresh search from page 1. A blank keyword shows a toast and changes nothing.
     */
    private void triggerSearch(String keyword, boolean saveKeyword, boolean focusFirstResult) {
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.showShort("请输入搜索关键词");
            return;
        }
        // Cancels any queued debounced run so it cannot restart the search just issued.
        cancelPendingSearch();
        currentKeyword = keyword;
        updateInputDisplay();
        updateResultTitle();
        if (saveKeyword) {
            rememberHistory(keyword);
        }

        // A new serial invalidates responses of any earlier request still in flight
        int serial = ++requestSerial;
        currentSearchPage = 0;
        totalSearchPages = 0;
        // Cleared before the request so that an older unfinished page request does not make
        // requestSearchPage return early.
        isSearchLoading = false;
        // For example, " abc " becomes "ABC". Locale.US keeps the case mapping the same whatever
        // the device language is.
        currentSearchInitial = keyword.trim().toUpperCase(Locale.US);
        searchResultItems.clear();
        // Empties the visible grid straight away, so old results do not stay on screen while the
        // new request runs.
        vodAdapter.submit(new ArrayList<>());
        requestSearchPage(currentSearchInitial, 1, true, serial, focusFirstResult);
    }

    /**
     * Fetches one page. With reset true it replaces the results; with reset false it appends them.
     * The serial ties the callback to the search that started it.
     */
    private void requestSearchPage(String initial, int page, boolean reset, int serial, boolean focusFirstResult) {
        if (TextUtils.isEmpty(initial) || isSearchLoading) {
            return;
        }
        isSearchLoading = true;
        // Only appends capture the focused result position, so focus can be put back after new
        // items are added.
        int restoreFocusPosition = reset ? RecyclerView.NO_POSITION : getFocusedResultPosition();
        hideLoading();
        // Pages are 1-based, and each request asks for SEARCH_PAGE_SIZE records that match the
        // keyword.
        HttpHelper.getApiService().getTvSearchRecord(page, SEARCH_PAGE_SIZE, initial).enqueue(new ApiCallBack<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse data) {
                // A response from an older search or a cleared input is dropped. isSearchLoading
                // is not touched here because it belongs to the current search.
                if (serial != requestSerial) {
                    return;
                }
                isSearchLoading = false;
                SearchRecordBean searchRecordBean = TvResponseParser.parseObject(data, SearchRecordBean.class);
                List<TvVodItem> searchItems = mapRecords(searchRecordBean == null ? null : searchRecordBean.getRecords());
                if (reset) {
                    searchResultItems.clear();
                    searchResultItems.addAll(searchItems);
                    // The adapter gets a copy, so later changes to searchResultItems do not reach
                    // it directly.
                    vodAdapter.submit(new ArrayList<>(searchResultItems));
                } else {
                    searchResultItems.addAll(searchItems);
                    vodAdapter.append(searchItems);
                }
                // Uses the server's current page when one is present, else the page just
                // requested.
                currentSearchPage = searchRecordBean == null || searchRecordBean.getCurrent() == null
                        ? page
                        : searchRecordBean.getCurrent();
                // With no total from the server, the total equals the current page, so
                // hasMoreSearchPages becomes false. For example, current 1 with pages 4 leaves
                // three more pages to load.
                totalSearchPages = searchRecordBean == null || searchRecordBean.getPages() == null
                        ? currentSearchPage
                        : searchRecordBean.getPages();
                if (reset) {
                    hideLoading();
                }
                // Checks every accumulated result, so an empty later page does not hide results
                // already shown.
                if (searchResultItems.isEmpty()) {
                    rvResults.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("没有找到相关内容");
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    rvResults.setVisibility(View.VISIBLE);
                    // Only a fresh search that asks for it moves focus. The post waits until the
                    // grid has laid out its first item.
                    if (reset && focusFirstResult) {
                        rvResults.post(() -> {
                            RecyclerView.LayoutManager layoutManager = rvResults.getLayoutManager();
                            if (layoutManager == null) {
                                return;
                            }
                            View firstChild = layoutManager.findViewByPosition(0);
                            if (firstChild != null) {
                                firstChild.requestFocus();
                            }
                        });
                    } else {
                        // After an append this returns focus to the captured position. After a
                        // reset without a focus request the position is NO_POSITION, so nothing
                        // happens.
                        restoreResultFocus(restoreFocusPosition);
                    }
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (serial != requestSerial) {
                    return;
                }
                isSearchLoading = false;
                // A failed first page clears the grid and shows an error message. A failed later
                // page keeps the results and only shows a toast. currentSearchPage does not
                // change, so the next trigger asks for the same page again.
                if (reset) {
                    searchResultItems.clear();
                    vodAdapter.submit(new ArrayList<>());
                    hideLoading();
                    rvResults.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("搜索失败，请稍后重试");
                } else {
                    ToastUtils.showShort("加载更多失败，请稍后重试");
                }
            }
        });
    }

    /**
     * Requests currentSearchPage + 1 when the last visible item is within the threshold of the
     * end. It passes the current requestSerial, so a new search started in the meantime makes the
     * response stale.
     */
    private void maybeLoadNextSearchPage() {
        if (TextUtils.isEmpty(currentSearchInitial) || isSearchLoading || !hasMoreSearchPages()) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = rvResults == null ? null : rvResults.getLayoutManager();
        RecyclerView.Adapter<?> adapter = rvResults == null ? null : rvResults.getAdapter();
        if (!(layoutManager instanceof GridLayoutManager) || adapter == null || adapter.getItemCount() <= 0) {
            return;
        }
        int lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        // For example, 30 items with the last visible index at 25: 25 >= 24, so page 2 is
        // requested.
        if (lastVisibleItem >= adapter.getItemCount() - LOAD_MORE_THRESHOLD_ITEMS) {
            requestSearchPage(currentSearchInitial, currentSearchPage + 1, false, requestSerial, false);
        }
    }

    private boolean hasMoreSearchPages() {
        // True only after at least one page has loaded and the server reports more pages beyond
        // it.
        return currentSearchPage > 0 && totalSearchPages > currentSearchPage;
    }

    private void scheduleDebouncedSearch() {
        cancelPendingSearch();
        // An empty keyword clears everything straight away instead of waiting for the debounce.
        if (TextUtils.isEmpty(currentKeyword)) {
            clearInputContent();
            return;
        }
        searchDebounceHandler.postDelayed(debouncedSearchRunnable, SEARCH_DEBOUNCE_DELAY_MS);
    }

    private void cancelPendingSearch() {
        searchDebounceHandler.removeCallbacks(debouncedSearchRunnable);
    }

    /**
     * Returns NO_POSITION unless focus is inside the result grid. It treats the focused view as
     * the item view when looking up its adapter position.
     */
    private int getFocusedResultPosition() {
        View focused = getCurrentFocus();
        if (!isFocusInView(rvResults, focused)) {
            return RecyclerView.NO_POSITION;
        }
        return rvResults.getChildAdapterPosition(focused);
    }

    private void restoreResultFocus(int position) {
        if (position == RecyclerView.NO_POSITION || rvResults == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter = rvResults.getAdapter();
        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        }
        // Clamps the position to the item range. For example, position 40 with 30 items becomes
        // 29.
        int targetPosition = Math.max(0, Math.min(position, adapter.getItemCount() - 1));
        rvResults.post(() -> {
            RecyclerView.LayoutManager layoutManager = rvResults.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            View child = layoutManager.findViewByPosition(targetPosition);
            if (child != null) {
                child.requestFocus();
            }
        });
    }

    /**
     * Loads saved keywords into the in-memory set. A missing entry leaves the set empty.
     */
    private void loadHistory() {
        if (mmkv != null) {
            Set<String> stored = mmkv.decodeStringSet(MmkvKey.SEARCH_RECORD);
            if (stored != null) {
                searchHistory.addAll(stored);
            }
        }
        renderHistory();
        updateResultTitle();
        updateInputDisplay();
    }

    /**
     * Hides the history-empty text, keeps the keyboard visible and posts an initial focus request
     * for after layout.
     */
    private void renderHistory() {
        if (tvHistoryEmpty != null) {
            tvHistoryEmpty.setVisibility(View.GONE);
        }
        if (rvKeyboard != null) {
            rvKeyboard.setVisibility(View.VISIBLE);
            rvKeyboard.post(this::requestInitialFocusIfNeeded);
        }
    }

    private void rememberHistory(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        // Removing the keyword first and then adding it moves an existing keyword to the newest
        // end instead of leaving it where it was.
        searchHistory.remove(keyword);
        searchHistory.add(keyword);

        // Drop the oldest entries beyond the limit
        while (searchHistory.size() > MAX_HISTORY_SIZE) {
            // For example, with 12 stored keywords, a new one makes 13, and the oldest is removed
            // to get back to 12.
            String first = searchHistory.iterator().next();
            searchHistory.remove(first);
        }

        if (mmkv != null) {
            // Saves a fresh copy of the set under the search-record key.
            mmkv.encode(MmkvKey.SEARCH_RECORD, new LinkedHashSet<>(searchHistory));
        }
        renderHistory();
    }

    private void updateResultTitle() {
        if (tvResultTitle == null) {
            return;
        }
        tvResultTitle.setText("搜索结果");
    }

    private void updateInputDisplay() {
        if (etInputValue == null) {
            return;
        }
        etInputValue.setText(currentKeyword);
        // Puts the caret after the last character.
        etInputValue.setSelection(etInputValue.getText().length());
    }

    /**
     * Turns API records into grid items. Null records and records without an id are skipped, and
     * an empty name gets a fallback title. Null input gives an empty list.
     */
    private List<TvVodItem> mapRecords(List<SearchRecordBean.RecordsDTO> records) {
        List<TvVodItem> items = new ArrayList<>();
        if (records == null) {
            return items;
        }
        for (SearchRecordBean.RecordsDTO record : records) {
            if (record == null || record.getVodId() == null) {
                continue;
            }
            String id = record.getVodId();
            String title = emptyOrFallback(record.getVodName(), "未命名");
            String cover = record.getVodPic();
            String remarks = record.getVodRemarks();
            items.add(new TvVodItem(false, "搜索结果", id, title, cover, remarks));
        }
        return items;
    }

    private String emptyOrFallback(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Shows the loading overlay with a message; the progress spinner appears only when
     * showProgress is true.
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

    /**
     * Resets all search state. Bumping requestSerial makes any in-flight callback stale, and the
     * page counters go back to 0 so load-more stays off. It does nothing if the input view is
     * missing.
     */
    private void clearInputContent() {
        if (etInputValue == null) {
            return;
        }
        cancelPendingSearch();
        etInputValue.setText("");
        currentKeyword = "";
        requestSerial++;
        isSearchLoading = false;
        updateResultTitle();
        vodAdapter.submit(new ArrayList<>());
        searchResultItems.clear();
        currentSearchPage = 0;
        totalSearchPages = 0;
        currentSearchInitial = "";
        rvResults.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText("暂无数据");
    }

    /**
     * For example, "ABC" becomes "AB" and a debounced search is scheduled. Removing the last
     * character clears the results at once.
     */
    private void deleteLastInputChar() {
        if (etInputValue == null) {
            return;
        }
        CharSequence text = etInputValue.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String value = text.toString();
        etInputValue.setText(value.substring(0, value.length() - 1));
        etInputValue.setSelection(etInputValue.getText().length());
        currentKeyword = etInputValue.getText().toString();
        updateResultTitle();
        if (TextUtils.isEmpty(currentKeyword)) {
            clearInputContent();
            return;
        }
        scheduleDebouncedSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts focus back on the keyboard if no visible view holds it when the screen returns.
        requestInitialFocusIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Removes a queued debounced search so it cannot run after the activity is gone.
        cancelPendingSearch();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining or losing window focus can leave no focused view, so the initial focus is
        // requested again here.
        requestInitialFocusIfNeeded();
    }

    // Routes D-pad navigation between the keyboard grid, the action buttons and the result grid
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled. Each handled branch returns true so the default focus
        // search does not move focus a second time.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            int keyCode = event.getKeyCode();

            // OK or Enter on the input moves focus into the keyboard instead of editing text.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && (focused == inputPanel || focused == etInputValue)) {
                requestFocusInRecycler(rvKeyboard, 0);
                return true;
            }

            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && focused == btnSearchAction) {
                submitCurrentInput();
                return true;
            }

            // Right from the keyboard's last column, or from its last key, jumps to the first
            // result. The buttons also route right toward the results or toward each other.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (isFocusInView(rvKeyboard, focused) && isKeyboardAtRightEdge(focused)) {
                    requestFocusInRecycler(rvResults, 0);
                    return true;
                }
                if (focused == inputPanel || focused == etInputValue) {
                    if (btnSearchAction != null) {
                        btnSearchAction.requestFocus();
                        return true;
                    }
                    requestFocusInRecycler(rvResults, 0);
                    return true;
                }
                if (focused == btnSearchAction) {
                    requestFocusInRecycler(rvResults, 0);
                    return true;
                }
                if (focused == btnBackspace) {
                    requestFocusInRecycler(rvResults, 0);
                    return true;
                }
                // The event is consumed even when btnBackspace is missing, so focus stays where it
                // is.
                if (focused == btnClearHistory) {
                    if (btnBackspace != null) {
                        btnBackspace.requestFocus();
                    }
                    return true;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (focused == btnSearchAction) {
                    requestFocusInRecycler(rvKeyboard, 0);
                    return true;
                }
                if (focused == btnBackspace) {
                    if (btnClearHistory != null) {
                        btnClearHistory.requestFocus();
                    }
                    return true;
                }
                // Left from the keyboard's first column goes to the clear button.
                if (isFocusInView(rvKeyboard, focused) && isKeyboardAtLeftEdge(focused)) {
                    if (btnClearHistory != null) {
                        btnClearHistory.requestFocus();
                    }
                    return true;
                }
                if (isFocusInView(rvResults, focused)) {
                    // Left from the first result column returns to the first keyboard key, or to
                    // btnBackspace if the keyboard is empty. This branch runs only when the input
                    // view exists; otherwise the event falls through to the default handling.
                    if (isResultGridAtLeftEdge(focused)) {
                        if (etInputValue != null) {
                            if (!requestFocusInRecycler(rvKeyboard, 0)) {
                                if (btnBackspace != null) {
                                    btnBackspace.requestFocus();
                                }
                            }
                            return true;
                        }
                    }
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down on the last result row asks for the next page and consumes the key, so
                // focus does not leave the grid.
                if (isFocusInView(rvResults, focused) && isResultGridAtBottom(focused)) {
                    maybeLoadNextSearchPage();
                    return true;
                }
                if (focused == inputPanel || focused == etInputValue) {
                    if (btnClearHistory != null) {
                        btnClearHistory.requestFocus();
                    }
                    return true;
                }
                if (focused == btnSearchAction) {
                    if (btnBackspace != null) {
                        btnBackspace.requestFocus();
                    }
                    return true;
                }
                // Both buttons move down to the first keyboard key.
                if (focused == btnClearHistory || focused == btnBackspace) {
                    requestFocusInRecycler(rvKeyboard, 0);
                    return true;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up on the first result row is consumed so focus stays in the grid.
                if (isFocusInView(rvResults, focused) && isResultGridAtTop(focused)) {
                    return true;
                }
                if (focused == btnClearHistory || focused == btnBackspace) {
                    if (btnSearchAction != null) {
                        btnSearchAction.requestFocus();
                    }
                    return true;
                }
                // Up from the keyboard's top row goes to the clear button.
                if (isFocusInView(rvKeyboard, focused) && isKeyboardAtTop(focused)) {
                    if (btnClearHistory != null) {
                        btnClearHistory.requestFocus();
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isResultGridAtTop(View focused) {
        if (rvResults == null || focused == null) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = rvResults.getAdapter();
        RecyclerView.LayoutManager layoutManager = rvResults.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager) || adapter == null || adapter.getItemCount() <= 0) {
            return false;
        }
        int position = rvResults.getChildAdapterPosition(focused);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        // With three spans, positions 0–2 count as the top row.
        return position < ((GridLayoutManager) layoutManager).getSpanCount();
    }

    private boolean isResultGridAtBottom(View focused) {
        if (rvResults == null || focused == null) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = rvResults.getAdapter();
        RecyclerView.LayoutManager layoutManager = rvResults.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager) || adapter == null || adapter.getItemCount() <= 0) {
            return false;
        }
        int position = rvResults.getChildAdapterPosition(focused);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        // First adapter position of the last grid row
        int bottomStart = Math.max(0, ((adapter.getItemCount() - 1) / spanCount) * spanCount);
        return position >= bottomStart;
    }

    private boolean isKeyboardAtTop(View focused) {
        if (rvKeyboard == null || focused == null) {
            return false;
        }
        int position = rvKeyboard.getChildAdapterPosition(focused);
        // Indices 0–5 form the keyboard's top row.
        return position != RecyclerView.NO_POSITION && position < 6;
    }

    private boolean isKeyboardAtLeftEdge(View focused) {
        if (rvKeyboard == null || focused == null) {
            return false;
        }
        int position = rvKeyboard.getChildAdapterPosition(focused);
        // True for indices 0, 6, 12, 18, 24 and 30.
        return position != RecyclerView.NO_POSITION && position % 6 == 0;
    }

    private boolean isKeyboardAtRightEdge(View focused) {
        if (rvKeyboard == null || focused == null) {
            return false;
        }
        int position = rvKeyboard.getChildAdapterPosition(focused);
        RecyclerView.Adapter<?> adapter = rvKeyboard.getAdapter();
        return position != RecyclerView.NO_POSITION
                && adapter != null
                && (position % 6 == 5 || position == adapter.getItemCount() - 1);
    }

    private boolean isResultGridAtLeftEdge(View focused) {
        if (rvResults == null || focused == null) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = rvResults.getAdapter();
        RecyclerView.LayoutManager layoutManager = rvResults.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager) || adapter == null || adapter.getItemCount() <= 0) {
            return false;
        }
        int position = rvResults.getChildAdapterPosition(focused);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        // Uses the grid's actual span count, so this keeps working if the column count changes.
        return spanCount > 0 && position % spanCount == 0;
    }

    /**
     * Adds one key to the shown text, for example "AB" plus "C" gives "ABC", then restarts the
     * debounce timer.
     */
    private void appendKeyboardKey(String key) {
        if (etInputValue == null || TextUtils.isEmpty(key)) {
            return;
        }
        String current = etInputValue.getText() == null ? "" : etInputValue.getText().toString();
        etInputValue.setText(current + key);
        etInputValue.setSelection(etInputValue.getText().length());
        currentKeyword = etInputValue.getText().toString();
        updateResultTitle();
        scheduleDebouncedSearch();
    }

    private void submitCurrentInput() {
        if (etInputValue == null) {
            return;
        }
        // Reads the text shown in the input view, trimmed, not currentKeyword.
        String keyword = etInputValue.getText() == null
                ? ""
                : etInputValue.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.showShort("请输入搜索关键词");
            return;
        }
        currentKeyword = keyword;
        hideKeyboard(etInputValue, false);
        // Explicit submits save the keyword to history and move focus to the first result.
        triggerSearch(keyword, true);
    }

    private void hideKeyboard(EditText editText, boolean keepFocus) {
        if (editText == null) {
            return;
        }
        // Hides any soft keyboard attached to the input's window. When keepFocus is true, focus is
        // requested again after the current frame.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        if (keepFocus) {
            editText.post(editText::requestFocus);
        }
    }

    /**
     * Does nothing while a visible view already has focus, so it does not take focus away from
     * where the user is. Otherwise it tries the default keyboard key and falls back to the search
     * button.
     */
    private void requestInitialFocusIfNeeded() {
        View focused = getCurrentFocus();
        if (focused != null && focused.isShown()) {
            return;
        }
        if (requestFocusInRecycler(rvKeyboard, DEFAULT_KEYBOARD_FOCUS_POSITION)) {
            return;
        }
        if (btnSearchAction != null) {
            btnSearchAction.requestFocus();
        }
    }

    /**
     * Clamps the position, scrolls there and requests focus after layout. It returns true once
     * that is scheduled, even if the item view cannot be found later. It returns false only for a
     * missing or empty list.
     */
    private boolean requestFocusInRecycler(RecyclerView recyclerView, int position) {
        if (recyclerView == null || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0) {
            return false;
        }
        // For example, position 14 with 36 keys stays 14, and position 50 becomes 35.
        int targetPosition = Math.max(0, Math.min(position, recyclerView.getAdapter().getItemCount() - 1));
        recyclerView.scrollToPosition(targetPosition);
        recyclerView.post(() -> {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            View child = layoutManager.findViewByPosition(targetPosition);
            if (child != null) {
                child.requestFocus();
            }
        });
        return true;
    }

    // Walks up the parent chain of the focused view to check whether it lies inside root
    private boolean isFocusInView(View root, View focused) {
        if (root == null || focused == null) {
            return false;
        }
        View current = focused;
        while (current != null) {
            if (current == root) {
                return true;
            }
            ViewParent parent = current.getParent();
            // The top of the view tree has a parent that is not a View, so the walk ends there
            // without a match.
            if (!(parent instanceof View)) {
                return false;
            }
            current = (View) parent;
        }
        return false;
    }
}
