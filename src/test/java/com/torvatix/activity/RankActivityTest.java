/*
 * Robolectric tests of RankActivity, the home tab that CategoryActivityTest.openTab(2) opens. Its
 * pager holds a games list, an applications list and an ebooks list. assertRanked reads the
 * expected order straight from the market's ranking endpoint and compares it row by row with a
 * list's adapter, so the tests follow whatever the market returns. The tests cover paging to the
 * end of a list, the detail intent from a book row and the context of rows after another list
 * screen opens. They also cover a recycled book row with empty fields and the offline view with
 * its later recovery.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.adapter.RankBookAdapter;
import com.torvatix.core.model.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankActivityTest {

    /**
     * Finds rank_list inside the pager page at the zero-based index; the tests use 0 for games, 1
     * for applications and 2 for ebooks.
     */
    static ListView list(RankActivity rank, int page) {
        return (ListView) CategoryActivityTest.page(rank, page).findViewById(R.id.rank_list);
    }

    /** Waits for the rows, then checks them against the stand-in's ranking, pages 1..pages; the apps. */
    static JSONArray assertRanked(String type, int pages, ListView rows) throws Exception {
        // Pages 1..pages are joined in order, so pages of 20 and 15 apps mean the list must show
        // 35 rows, with the first page's apps first.
        JSONArray all = new JSONArray();
        for (int p = 1; p <= pages; p++) {
            JSONArray page = new JSONObject(StandIns.market("/m2/ranking?type=" + type + "&page=" + p)).getJSONArray("app_list");
            for (int i = 0; i < page.length(); i++) {
                all.put(page.get(i));
            }
        }
        // Rows load in the background, so the test waits for the full count before indexing;
        // reading earlier could index rows not yet added.
        StandIns.waitUntil(() -> rows.getCount() == all.length());
        for (int i = 0; i < all.length(); i++) {
            // Only package names are compared, position by position, so any change of order fails
            // here.
            assertEquals(all.getJSONObject(i).getString("package_name"), ((App) rows.getAdapter().getItem(i)).getPackageName());
        }
        return all;
    }

    @Test
    public void rankingPagesListAppsAsTheStandInRanksThem() throws Exception {
        // The third home tab's current activity is the RankActivity, hence the cast.
        RankActivity rank = (RankActivity) CategoryActivityTest.openTab(2);
        assertRanked("game", 1, list(rank, 0));

        CategoryActivityTest.indicatorTab(rank, 1).performClick();
        ListView apps = list(rank, 1);
        assertRanked("application", 1, apps);
        // the end of the list asks for the next page, and past the last page tells that all is loaded
        apps.setSelection(apps.getCount() - 1);
        // After the first end of list is reached, the second page is appended, so the expected
        // list is page 1 followed by page 2.
        assertRanked("application", 2, apps);
        apps.setSelection(apps.getCount() - 1);
        // No further rows arrive past the last page, so there is no count to poll; idling 100 ms
        // lets the end-of-list handler post its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(rank.getString(R.string.download_applist_status_loadall), ShadowToast.getTextOfLatestToast());

        CategoryActivityTest.indicatorTab(rank, 2).performClick();
        CategoryActivityTest.frames(rank);
        CategoryActivityTest.assertIndicatorOn(rank, 2);
        ListView books = list(rank, 2);
        JSONArray ebooks = assertRanked("ebook", 1, books);
        // The ebook page uses RankBookAdapter, unlike the game and application pages.
        assertEquals(RankBookAdapter.class, books.getAdapter().getClass());

        // Clicking the first book row must start AppDetailActivity with that book as the "app"
        // parcelable.
        books.performItemClick(books.getChildAt(0), 0, 0);
        Intent detail = shadowOf(rank).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ebooks.getJSONObject(0).getString("package_name"), ((App) detail.getParcelableExtra("app")).getPackageName());
    }

    @Test
    public void aRankingPageDrawsItsRowsInItsOwnScreenAfterAnotherListOpens() throws Exception {
        RankActivity rank = (RankActivity) CategoryActivityTest.openTab(2);
        ListView games = list(rank, 0);
        assertRanked("game", 1, games);
        // another screen builds its own list adapter
        GeneralAppListActivityTest.start(3);
        View row = games.getAdapter().getView(0, null, games);
        // A row built after that still inflates with the RankActivity as its context, not with the
        // other screen.
        assertSame(rank, row.getContext());
    }

    @Test
    public void aRecycledBookRowDropsThePreviousSummaryAndCategory() throws Exception {
        RankActivity rank = (RankActivity) CategoryActivityTest.openTab(2);
        CategoryActivityTest.indicatorTab(rank, 2).performClick();
        CategoryActivityTest.frames(rank);
        ListView books = list(rank, 2);
        assertRanked("ebook", 1, books);
        // A row built from scratch for the first book fills both its summary and its category.
        View row = books.getAdapter().getView(0, null, books);
        assertFalse(((TextView) row.findViewById(R.id.book_content)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.book_type)).getText().toString().isEmpty());
        // the next book has no summary and no category; the list hands it the same row view
        App next = (App) books.getAdapter().getItem(1);
        next.setDescription("");
        next.setCategories(new String[0]);
        // Passing the old row as convertView reuses it, so the empty texts show the adapter writes
        // blanks instead of keeping the previous book's values.
        row = books.getAdapter().getView(1, row, books);
        assertEquals("", ((TextView) row.findViewById(R.id.book_content)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.book_type)).getText().toString());
    }

    @Test
    public void offlineRankingShowsTheNotNetViewAndLoadsWhenTheNetworkReturns() throws Exception {
        // The network is turned off before the tab opens, so the first page shows loading_not_net
        // instead of rows.
        CategoryActivityTest.offline();
        RankActivity rank = (RankActivity) CategoryActivityTest.openTab(2);
        View notNet = CategoryActivityTest.page(rank, 0).findViewById(R.id.loading_not_net);
        assertEquals(View.VISIBLE, notNet.getVisibility());
        // Pressing refresh while still offline only shows the no-network toast.
        notNet.findViewById(R.id.loading_refresh_network).performClick();
        assertEquals(rank.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());

        CategoryActivityTest.online();
        // Once back online the page loads without another tap, and the not-net view is hidden.
        StandIns.waitUntil(() -> list(rank, 0).getCount() > 0);
        assertEquals(View.GONE, notNet.getVisibility());
    }
}
