/*
 * Robolectric tests of the app list that opens from a category tap. A helper opens the category
 * tab through CategoryActivityTest, shows the requested page, taps a cell and returns the intent
 * that tap starts. The first test builds the list for a book category, compares its rows with the
 * JSON that the market serves for that category, checks the load-all toast and the detail intent.
 * The second test builds a list offline and checks that it loads when the network returns.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.adapter.CategoryBookAdapter;
import com.torvatix.adapter.DefaultAppListAdapter;
import com.torvatix.core.model.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DefaultAppListActivityTest {

    /** The intent that a tap on category i of category page p sends. */
    static Intent tapCategory(int p, int i) throws Exception {
        CategoryActivity category = (CategoryActivity) CategoryActivityTest.openTab(1);
        CategoryActivityTest.indicatorTab(category, p).performClick();
        GridView grid = CategoryActivityTest.grid(category, p);
        // Grid cells appear asynchronously, so the test waits until cell i exists before clicking
        // it.
        StandIns.waitUntil(() -> grid.getChildCount() > i);
        grid.getChildAt(i).performClick();
        // The intent is taken from the application's record of started activities, so the list is
        // not launched until a test builds it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aBookCategoryListsItsBooksAndARowOpensTheDetail() throws Exception {
        // Page 2, cell 0 is the Fiction book category.
        DefaultAppListActivity list = Robolectric.buildActivity(DefaultAppListActivity.class, tapCategory(2, 0)).setup().get();
        assertEquals("Fiction", CategoryActivityTest.text(list.getWindow().getDecorView(), R.id.home_title));
        ListView rows = (ListView) list.findViewById(R.id.category_app_list);
        // The expected rows come from the same first-page response the list loads, so names and
        // order can be compared one to one.
        JSONArray expected = new JSONObject(StandIns.market("/m2/categories/31?page=1")).getJSONArray("app_list");
        StandIns.waitUntil(() -> rows.getCount() == expected.length());
        // Book categories are shown with the book adapter; the other categories use
        // DefaultAppListAdapter, as the offline test checks.
        assertEquals(CategoryBookAdapter.class, rows.getAdapter().getClass());
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).getString("name"), ((App) rows.getAdapter().getItem(i)).getName());
        }
        // one page only: its end tells that all is loaded
        assertEquals(list.getString(R.string.download_applist_status_loadall), ShadowToast.getTextOfLatestToast());

        // Row 1 is tapped, and its package name must match the second JSON entry.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(expected.getJSONObject(1).getString("package_name"), ((App) detail.getParcelableExtra("app")).getPackageName());
    }

    @Test
    public void offlineAppListShowsTheNotNetViewAndLoadsWhenTheNetworkReturns() throws Exception {
        // The intent is captured while online, because the category grid needs the network to show
        // cells to tap.
        Intent intent = tapCategory(0, 1);
        CategoryActivityTest.offline();
        // The list is built after going offline, so its first load finds no network and shows the
        // not-net view.
        DefaultAppListActivity list = Robolectric.buildActivity(DefaultAppListActivity.class, intent).setup().get();
        View notNet = list.findViewById(R.id.loading_not_net);
        assertEquals(View.VISIBLE, notNet.getVisibility());
        list.findViewById(R.id.loading_refresh_network).performClick();
        assertEquals(list.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());

        CategoryActivityTest.online();
        ListView rows = (ListView) list.findViewById(R.id.category_app_list);
        // Three rows arrive once the network returns and the list reloads.
        StandIns.waitUntil(() -> rows.getCount() == 3);
        assertEquals(View.GONE, notNet.getVisibility());
        assertEquals(DefaultAppListAdapter.class, rows.getAdapter().getClass());
    }
}
