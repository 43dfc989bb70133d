/*
 * Drives TvSearchHistoryAdapter in a bare RecyclerView on a real activity. It submits a keyword
 * list, lays the list out by hand, reads each row's keyword text and clicks rows to check that the
 * listener gets that row's keyword. A second submit and then a null submit check that rows are
 * replaced and then cleared.
 */
package me.talratec.video;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvSearchHistoryAdapterTest {

    @Test
    public void submitShowsKeywordsAndClickReportsRowKeyword() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        List<String> clicked = new ArrayList<>();
        // clicked::add records every keyword the adapter reports, in click order, so later asserts
        // see the whole click history.
        TvSearchHistoryAdapter adapter = new TvSearchHistoryAdapter(clicked::add);
        list.setAdapter(adapter);

        adapter.submit(Arrays.asList("庆余年", "狂飙", "三体"));
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt
        // would find nothing.
        layout(list);
        assertEquals(Arrays.asList("庆余年", "狂飙", "三体"), shownKeywords(list));
        // In a vertical LinearLayoutManager child 1 is the second row, so the click must report
        // "狂飙".
        list.getChildAt(1).performClick();
        assertEquals(Collections.singletonList("狂飙"), clicked);

        // A new submit replaces the rows; a rebound row reports what it shows now.
        adapter.submit(Collections.singletonList("繁花"));
        layout(list);
        assertEquals(Collections.singletonList("繁花"), shownKeywords(list));
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("狂飙", "繁花"), clicked);

        // A null list is accepted and leaves no rows.
        adapter.submit(null);
        layout(list);
        assertEquals(0, list.getChildCount());
    }

    private static void layout(RecyclerView list) {
        // Fixed exact sizes keep the layout independent of the activity window's size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static List<String> shownKeywords(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a tv_history_keyword TextView; a row without one would throw a
            // NullPointerException here.
            TextView keyword = list.getChildAt(i).findViewById(R.id.tv_history_keyword);
            shown.add(keyword.getText().toString());
        }
        return shown;
    }
}
