/*
 * Drives TvSearchActivity against a local TvBackendServer that is started before each test and
 * stopped after it. The tests cover typing on the on-screen key grid, debounced searches, submit
 * with the stored keyword history, paging on DPAD_DOWN, and focus moves between the grid, the
 * three buttons and the results. Search calls are checked through the server's recorded request
 * paths, and replies that arrive later are awaited with TvTestHost.idleUntil.
 */
package me.talratec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zalrotor.module_base.utils.MmkvKey;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.backend.TvBackendServer;

/**
 * The landscape 960x540dp xhdpi qualifiers fix the screen the grids are laid out on, and the cell
 * positions used below depend on that layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class TvSearchTest {
    private TvBackendServer server;

    @Before
    public void startServer() {
        // A new server for each test keeps the recorded requests separate, so searches() sees only
        // this test's calls.
        server = TvBackendServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void keysOnTheGridSearchAfterTheDebounceAndClearEmptiesResults() {
        TvSearchActivity activity = Robolectric.buildActivity(TvSearchActivity.class).setup().get();
        RecyclerView keyboard = activity.findViewById(R.id.rv_search_keyboard);
        RecyclerView results = activity.findViewById(R.id.rv_search_results);
        EditText input = activity.findViewById(R.id.tv_search_input_value);

        // 300 ms plus 399 ms after the first key, nothing has been sent; one more millisecond, 400
        // ms after the second key, fires the search. So the delay restarts on each key press.
        clickKey(keyboard, "S");
        TvTestHost.idleFor(300);
        clickKey(keyboard, "D");
        TvTestHost.idleFor(399);
        assertEquals("SD", input.getText().toString());
        assertEquals(0, searches().size());
        TvTestHost.idleFor(1);
        TvTestHost.idleUntil(() -> results.getAdapter().getItemCount() > 0);
        // The typed text goes out as the initial parameter for page 1 with 30 items per page.
        assertEquals(Arrays.asList("/v1-0/vod/search?current=1&size=30&initial=SD"), searches());
        assertEquals(Arrays.asList("射雕英雄传|全8集", "神雕侠侣|全8集", "圣斗士星矢|全10集", "速度与激情|HD"),
                TvScreenViews.cells(results));
        assertEquals(View.VISIBLE, results.getVisibility());

        // Backspace searches again for what is left; a result opens the player.
        activity.findViewById(R.id.tv_history_hint).performClick();
        // Backspace leaves "S"; after 400 ms the search runs again and returns a full page of 30.
        TvTestHost.idleFor(400);
        TvTestHost.idleUntil(() -> results.getAdapter().getItemCount() == 30);
        TvScreenViews.cellAt(results, 0).performClick();
        // cellAt lays the list out so the first result has a view to click; the started intent
        // carries that item's id in extra_vod_id.
        assertEquals("1009", TvScreenViews.vodIdOf(shadowOf(activity).getNextStartedActivity()));

        // Clear empties the input and the results at once, with no wait, and shows the empty text.
        activity.findViewById(R.id.tv_clear_history).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(0, results.getAdapter().getItemCount());
        TextView empty = activity.findViewById(R.id.tv_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("暂无数据", empty.getText().toString());
    }

    @Test
    public void submitKeepsTwelveKeywordsAndDownAtTheBottomLoadsPageTwo() {
        // Twelve stored keywords fill the history, so one more submit must drop one. The test
        // expects K1 to go, which makes K2 the first entry.
        Set<String> stored = new LinkedHashSet<>();
        for (int i = 1; i <= 12; i++) {
            stored.add("K" + i);
        }
        MMKV.defaultMMKV().encode(MmkvKey.SEARCH_RECORD, stored);
        TvSearchActivity activity = Robolectric.buildActivity(TvSearchActivity.class).setup().get();
        RecyclerView keyboard = activity.findViewById(R.id.rv_search_keyboard);
        RecyclerView results = activity.findViewById(R.id.rv_search_results);
        View submit = activity.findViewById(R.id.btn_search_action);

        // An empty submit only asks for a keyword.
        submit.performClick();
        // The toast's text is read from its view with TvScreenViews.texts.
        assertEquals("请输入搜索关键词", TvScreenViews.texts(ShadowToast.getLatestToast().getView()));
        assertEquals(0, searches().size());

        clickKey(keyboard, "S");
        // Submit saves the history at once: it stays at 12 entries, K2 comes first and the new "S"
        // is last.
        submit.performClick();
        List<String> history = new ArrayList<>(MMKV.defaultMMKV().decodeStringSet(MmkvKey.SEARCH_RECORD));
        assertEquals(12, history.size());
        assertEquals("K2", history.get(0));
        assertEquals("S", history.get(11));

        TvTestHost.idleUntil(() -> results.getAdapter().getItemCount() == 30);
        assertEquals(Arrays.asList("/v1-0/vod/search?current=1&size=30&initial=S"), searches());
        // Cell 29 is the last of the first 30; DOWN there asks for page 2, which adds 3 rows for
        // 33 in all.
        TvScreenViews.focus(activity, TvScreenViews.cellAt(results, 29));
        TvScreenViews.pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        TvTestHost.idleUntil(() -> results.getAdapter().getItemCount() == 33);
        assertEquals("/v1-0/vod/search?current=2&size=30&initial=S", searches().get(1));
        assertEquals("隋唐英雄|全8集", TvScreenViews.cells(results).get(32));
        // The last page reached, DOWN loads nothing more.
        TvScreenViews.focus(activity, TvScreenViews.cellAt(results, 32));
        TvScreenViews.pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        TvTestHost.idleFor(500);
        assertEquals(2, searches().size());
    }

    @Test
    public void dpadMovesBetweenKeyboardButtonsAndResults() {
        TvSearchActivity activity = Robolectric.buildActivity(TvSearchActivity.class).setup().get();
        RecyclerView keyboard = activity.findViewById(R.id.rv_search_keyboard);
        RecyclerView results = activity.findViewById(R.id.rv_search_results);
        View clear = activity.findViewById(R.id.tv_clear_history);
        View backspace = activity.findViewById(R.id.tv_history_hint);
        View submit = activity.findViewById(R.id.btn_search_action);
        clickKey(keyboard, "S");
        TvTestHost.idleFor(400);
        TvTestHost.idleUntil(() -> results.getAdapter().getItemCount() == 30);

        // Each press focuses a view, dispatches the key and runs the posted focus moves. Right
        // from key 11 reaches the first result, left from a result goes back to key 0, and up from
        // key 4 reaches clear. From there the chain runs clear, submit, backspace, and then the
        // grid.
        TvScreenViews.press(activity, TvScreenViews.cellAt(keyboard, 11), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(TvScreenViews.cellAt(results, 0).isFocused());
        TvScreenViews.press(activity, TvScreenViews.cellAt(results, 3), KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(TvScreenViews.cellAt(keyboard, 0).isFocused());
        TvScreenViews.press(activity, TvScreenViews.cellAt(keyboard, 4), KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(clear.isFocused());
        TvScreenViews.press(activity, clear, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(submit.isFocused());
        TvScreenViews.press(activity, submit, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(backspace.isFocused());
        TvScreenViews.press(activity, backspace, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(TvScreenViews.cellAt(keyboard, 0).isFocused());
    }

    private List<String> searches() {
        // Only search paths count, so any other request the screen makes leaves the counts
        // unchanged.
        return server.requests().stream().filter(r -> r.startsWith("/v1-0/vod/search")).collect(Collectors.toList());
    }

    /**
     * Only grid children laid out now are searched, and a cell's whole visible text must equal the
     * key. A key that is off screen, or a cell with extra text, is not found and fails the test.
     */
    private static void clickKey(RecyclerView keyboard, String key) {
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            View child = keyboard.getChildAt(i);
            if (key.equals(TvScreenViews.texts(child))) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no key " + key);
    }
}
