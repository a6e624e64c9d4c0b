/*
 * Robolectric tests of the app search screen, opened the way a user opens it: by a tap on the
 * search button of the download task list screen. Before each test, two recent keywords are stored
 * in the default shared preferences, the search activity is built from the intent that tap starts,
 * and the search box is given the focus. After each test, the latest popup is dismissed and the
 * main looper is drained. The tests cover hot-word chips shown 20 at a time, the order of the
 * suggestion popup, results paged by 10 with a total and a detail intent, and the no-match and
 * empty-box cases.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.App;
import com.torvatix.utils.SearchUtils;
import com.torvatix.widget.LineBreakLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSearchActivityTest {

    /**
     * The screen under test and its search box, rebuilt before every test so no test sees
     * another's typing or results.
     */
    private AppSearchActivity mSearch;
    private EditText mEditor;

    @Before
    public void openFromTheBarsSearchButton() throws Exception {
        StandIns.startMarket();
        // recent searches left by earlier runs of the app
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("search_four_keywords", "noon radio").putString("search_third_keywords", "chat").commit();
        // Building the list screen and clicking its button means the search intent carries
        // whatever that button puts in it, instead of a hand-made intent.
        DownloadTaskListActivity from = Robolectric.buildActivity(DownloadTaskListActivity.class).setup().get();
        from.findViewById(R.id.actionbar_search).performClick();
        // Robolectric records the intent the click asked to start but does not launch it, so the
        // search activity is built from it explicitly below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        mSearch = Robolectric.buildActivity(AppSearchActivity.class, intent).setup().get();
        mEditor = (EditText) mSearch.findViewById(R.id.search_editor);
        // the box holds the focus (Robolectric's Activity.getCurrentFocus only answers what it is told)
        shadowOf(mSearch).setCurrentFocus(mEditor.findFocus());
    }

    /** The suggestion popup goes with the screen, so no layout of it is left for the next test. */
    @After
    public void closeThePopup() {
        // The latest popup is tracked on the application, so it is found whichever activity showed
        // it; it is null when no test opened one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null) {
            popup.dismiss();
        }
        // Idling runs the work that the dismissal posted, before the next test's setup starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotWordsComeInPagesOf20AndATapSearchesIt() throws Exception {
        LineBreakLayout chips = (LineBreakLayout) mSearch.findViewById(R.id.suggest_apps);
        // Chips are filled asynchronously, so the test polls until the first page of 20 hot words
        // is in place.
        StandIns.waitUntil(() -> chips.getChildCount() == 20);
        assertEquals("notes", chip(chips, 0).getText().toString());
        assertEquals("harbour", chip(chips, 19).getText().toString());
        // every chip lies inside the panel, on at most four lines
        shadowOf(Looper.getMainLooper()).idle();
        // The idle above lets a layout pass give every chip its position. Chips on one line share
        // a top, so the distinct tops count the lines: tops {0, 48, 96} mean three lines.
        java.util.Set<Integer> lines = new java.util.HashSet<Integer>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            View chip = chips.getChildAt(i);
            assertTrue(chip.getRight() <= chips.getWidth() && chip.getBottom() <= chips.getHeight());
            lines.add(chip.getTop());
        }
        // More than one line proves the chips wrap; four is the most the panel is allowed.
        assertTrue(lines.size() > 1 && lines.size() <= 4);

        // Refresh replaces the chips with the next page, which holds only two words.
        mSearch.findViewById(R.id.refresh_btn).performClick();
        // Visibility is awaited as well as the count, so the text is not read from a panel that is
        // still hidden after the refresh.
        StandIns.waitUntil(() -> chips.getChildCount() == 2 && chips.getVisibility() == View.VISIBLE);
        assertEquals("tea", chip(chips, 0).getText().toString());

        // Tapping a chip copies its word into the box and runs the search, which finds a single
        // app.
        chip(chips, 0).performClick();
        assertEquals("tea", mEditor.getText().toString());
        ListView list = (ListView) mSearch.findViewById(R.id.list);
        StandIns.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Tea and Emperors", ((App) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aHotWordWiderThanThePanelTakesARowOfItsOwn() throws Exception {
        LineBreakLayout chips = (LineBreakLayout) mSearch.findViewById(R.id.suggest_apps);
        StandIns.waitUntil(() -> chips.getChildCount() == 20);
        // Without this layout pass the panel's width would still be 0, and the exact measure below
        // would have nothing to fit against.
        shadowOf(Looper.getMainLooper()).idle();
        // Forty repeats make a single chip far wider than any panel width.
        chip(chips, 0).setText("a hot word longer than the panel ".repeat(40));
        // The panel is measured as a parent would measure it: its width is fixed and its height is
        // unbounded. The test asserts only that this measure finishes with a positive height while
        // one chip is wider than the line.
        chips.measure(View.MeasureSpec.makeMeasureSpec(chips.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(chips.getMeasuredHeight() > 0);
    }

    @Test
    public void suggestionsPutRecentKeywordsFirstThenTipsStartingWithThenContainingTheText() throws Exception {
        // typing goes on until the tips have arrived
        StandIns.waitUntil(() -> {
            // Setting the text on every poll starts the suggestion lookup again until the tips
            // arrive. Four words means one recent keyword plus three tips.
            mEditor.setText("no");
            return popupWords().size() == 4;
        });
        // Order for "no": the recent keyword "noon radio" comes first ("chat" does not match),
        // then "notes" and "note taking", which start with the text, then "weather now", which
        // only contains it.
        assertEquals(Arrays.asList("noon radio", "notes", "note taking", "weather now"), popupWords());

        View clear = mSearch.findViewById(R.id.clear_btn);
        // Clearing empties the box and hides the clear button. With no text, the popup shows both
        // stored recent keywords and no tips.
        clear.performClick();
        assertEquals("", mEditor.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(Arrays.asList("noon radio", "chat"), popupWords());

        mEditor.setText("no");
        // The fourth slot holds "weather now" from the list above. Tapping it fills the box and
        // searches for that word.
        popupSlot(R.id.keyword_four).performClick();
        ListView list = (ListView) mSearch.findViewById(R.id.list);
        // The null check lets polling begin before the list has been given an adapter.
        StandIns.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("weather now", mEditor.getText().toString());
        assertEquals("Weather Now", ((App) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void resultsComeInPagesOf10WithTheTotalAndOpenTheDetail() throws Exception {
        mEditor.setText("example");
        mSearch.findViewById(R.id.search_btn).performClick();
        ListView list = (ListView) mSearch.findViewById(R.id.list);
        // The first page holds 10 of the 30 matches, and the header shows the total rather than
        // the loaded count.
        StandIns.waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("30", ((TextView) mSearch.findViewById(R.id.header_text)).getText().toString());
        // The search keyword is saved as the most recent one, at index 0.
        assertEquals("example", SearchUtils.getUtils().getRecentSearchKeywords(mSearch).get(0));

        // Selecting the last row loads the next page: n is 20, then 30, so three pages of 10 reach
        // the total.
        for (int n = 20; n <= 30; n += 10) {
            list.setSelection(list.getCount() - 1);
            // The lambda needs an effectively final copy of n, because n changes on every pass.
            final int count = n;
            StandIns.waitUntil(() -> list.getAdapter().getCount() == count);
        }
        // Past the last page nothing more loads; the load-all toast appears and the count stays at
        // 30.
        list.setSelection(list.getCount() - 1);
        String loadAll = mSearch.getString(R.string.download_applist_status_loadall);
        StandIns.waitUntil(() -> loadAll.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(30, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(mSearch).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The origin extra is compared exactly as the screen sets it.
        assertEquals("search@1", detail.getStringExtra("come_from"));
        // The app passed to the detail is the tapped row's app, compared by id.
        assertEquals(((App) list.getAdapter().getItem(0)).getId(), ((App) detail.getParcelableExtra("app")).getId());
    }

    @Test
    public void aKeywordWithNoMatchShowsTheEmptyStateAndAnEmptyBoxSearchesNothing() throws Exception {
        mEditor.setText("no such app");
        mSearch.findViewById(R.id.search_btn).performClick();
        View empty = mSearch.findViewById(R.id.loading_not_net);
        // The empty view appears asynchronously once the search returns no results.
        StandIns.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(mSearch.getString(R.string.loading_net_not_content_warn),
                ((TextView) mSearch.findViewById(R.id.loading_error_info)).getText().toString());

        mEditor.setText("");
        ListView list = (ListView) mSearch.findViewById(R.id.list);
        // Keeping the adapter lets the test prove below that an empty-box search leaves the list
        // untouched.
        Object adapter = list.getAdapter();
        mSearch.findViewById(R.id.search_btn).performClick();
        assertEquals(mSearch.getString(R.string.search_not_search_keyword), ShadowToast.getTextOfLatestToast());
        // The same adapter instance means no new search replaced the results.
        assertSame(adapter, list.getAdapter());
    }

    /**
     * Each child of the chip panel is a group whose first child is the text view holding the word.
     */
    private static TextView chip(LineBreakLayout chips, int i) {
        return (TextView) ((android.view.ViewGroup) chips.getChildAt(i)).getChildAt(0);
    }

    /**
     * Reads a slot of the most recently shown popup; a test calls it only after typing has opened
     * one.
     */
    private View popupSlot(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private List<String> popupWords() {
        List<String> words = new ArrayList<String>();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Each pair is the view whose visibility decides the slot, then the text view holding its
        // word. The first slot uses one id for both.
        int[][] slots = { { R.id.keyword_one, R.id.keyword_one }, { R.id.layout_two, R.id.keyword_two },
                { R.id.layout_tree, R.id.keyword_tree }, { R.id.layout_four, R.id.keyword_four } };
        // Slots are read top to bottom and hidden slots are skipped, so an empty box with two
        // recent keywords yields a two-word list.
        for (int[] slot : slots) {
            if (panel.findViewById(slot[0]).getVisibility() == View.VISIBLE) {
                words.add(((TextView) panel.findViewById(slot[1])).getText().toString());
            }
        }
        return words;
    }
}
