/*
 * Robolectric tests of the category tab of the market home screen, run with native graphics so
 * that drawing produces real pixels. Static helpers open a home tab, find pager pages by the
 * fragment tag that FragmentPagerAdapter gives them, reach indicator tabs and grids, draw frames
 * to move a settling pager, find the underline by scanning pixels, and switch the network off and
 * on; DefaultAppListActivityTest reuses them. The tests check that indicator selection, icons and
 * underline follow the page after a tap and after a drag, and that an offline page shows its
 * not-net view and loads once the network returns.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvatix.Phone;
import com.android.installer_standin.InstallerStandIn;
import com.torvatix.R;
import com.torvatix.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryActivityTest {

    /**
     * Normal and selected icon resources, indexed by indicator tab position.
     */
    private static final int[] ICONS = {R.drawable.ico_game, R.drawable.ico_app, R.drawable.ico_book};
    private static final int[] FOCUSED = {R.drawable.ico_gamehover, R.drawable.ico_apphover, R.drawable.ico_bookhover};

    /** Taps tab number tab of MarketHomeActivity; its activity. */
    static Activity openTab(int tab) throws Exception {
        // Each call prepares the market and mounts storage before the home screen is built, so any
        // test can start from here.
        StandIns.startMarket();
        InstallerStandIn.mountStorage(RuntimeEnvironment.getApplication());
        MarketHomeActivity home = Robolectric.buildActivity(MarketHomeActivity.class, new Intent()).setup().get();
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(tab).performClick();
        // Idling lets the tab switch take effect before the hosted activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getCurrentActivity();
    }

    static View page(Activity tab, int i) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id, a colon and
        // the position. A page not yet created has no fragment, and getView then fails.
        return ((FragmentActivity) tab).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vPager + ":" + i).getView();
    }

    static View indicatorTab(Activity tab, int i) {
        // Indicator tabs are the children of the first child of the indicator container, in page
        // order.
        return ((ViewGroup) ((ViewGroup) tab.findViewById(R.id.tab_indicator)).getChildAt(0)).getChildAt(i);
    }

    static GridView grid(Activity tab, int i) {
        return (GridView) page(tab, i).findViewById(R.id.cat_app_listview);
    }

    /** Draws the screen's frames for a second: what moves a settling pager. */
    static void frames(Activity activity) {
        // The bitmap matches the root's size, so a whole frame is drawn each time.
        View root = activity.getWindow().getDecorView().getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps come to about a second. Drawing calls View.computeScroll, which
        // advances ViewPager's scroller; idling alone would leave a settling pager where it is.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Where the underline is drawn, in pages from the left. */
    static float underline(Activity tab) {
        View line = tab.findViewById(R.id.underline_indicator);
        Bitmap bitmap = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(bitmap));
        // Scans pixel row 1 from the left for the first painted pixel, which is the underline's
        // left edge.
        int x = 0;
        while (bitmap.getPixel(x, 1) == 0) {
            x++;
        }
        // The bar spans three pages, so x times 3 over the width gives pages: with width 720 and x
        // at 480, the result is 2.0.
        return x * 3f / line.getWidth();
    }

    static void assertIndicatorOn(Activity tab, int page) {
        for (int i = 0; i < 3; i++) {
            TextView view = (TextView) indicatorTab(tab, i);
            // Only the tab of the current page is selected and shows its selected icon; the others
            // keep their normal icon.
            assertEquals(i == page, view.isSelected());
            assertEquals(i == page ? FOCUSED[i] : ICONS[i], shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId());
        }
        // The 0.02-page tolerance absorbs pixel rounding in the underline's position.
        assertEquals(page, underline(tab), 0.02f);
    }

    /** Goes offline, with the system's sticky network broadcast that new receivers get. */
    static void offline() {
        // A null active network is how ConnectivityManager reports being offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Sent as sticky, the broadcast also reaches receivers that register later, such as the
        // screens a test builds after this call.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static void online() {
        Phone.network(true);
        // A normal broadcast reaches only receivers already registered, which here are the screens
        // that were opened offline.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryPagesFollowTheIndicatorAndShowTheirCategories() throws Exception {
        // Tab 1 of the home screen hosts CategoryActivity; its first page lists three categories.
        CategoryActivity category = (CategoryActivity) openTab(1);
        StandIns.waitUntil(() -> grid(category, 0).getCount() == 3);
        View cell = grid(category, 0).getChildAt(0);
        assertEquals("Puzzle", text(cell, R.id.category_name));
        assertEquals("Block Drop Sudoku Daily", text(cell, R.id.category_app_names));
        ImageView icon = (ImageView) cell.findViewById(R.id.category_icon);
        // Icons load asynchronously; a 72-pixel bitmap shows the real icon has replaced any
        // placeholder.
        StandIns.waitUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 72);
        assertIndicatorOn(category, 0);

        indicatorTab(category, 2).performClick();
        // The tap starts a smooth scroll, and the drawn frames carry it to page 2 before the
        // indicator is checked.
        frames(category);
        assertIndicatorOn(category, 2);
        StandIns.waitUntil(() -> grid(category, 2).getCount() == 3);
        assertEquals("Fiction", text(grid(category, 2).getChildAt(0), R.id.category_name));

        // a swipe back: the underline moves with the finger, then settles on the apps page
        ViewPager pager = (ViewPager) category.findViewById(R.id.vPager);
        // Dragging 200 pixels to the right pulls the pager back toward page 1, so the underline
        // sits between pages 1 and 2.
        pager.beginFakeDrag();
        pager.fakeDragBy(200);
        float during = underline(category);
        assertTrue(during > 1 && during < 2);
        // Ending the drag lets the pager settle, and the frames then move it onto page 1, the apps
        // page with four categories.
        pager.endFakeDrag();
        frames(category);
        assertIndicatorOn(category, 1);
        StandIns.waitUntil(() -> grid(category, 1).getCount() == 4);
    }

    @Test
    public void offlineCategoriesShowTheNotNetViewAndLoadWhenTheNetworkReturns() throws Exception {
        // Going offline before the tab opens means the first page finds no network when it loads.
        offline();
        CategoryActivity category = (CategoryActivity) openTab(1);
        View notNet = page(category, 0).findViewById(R.id.loading_not_net);
        assertEquals(View.VISIBLE, notNet.getVisibility());
        assertEquals(category.getString(R.string.loading_net_disconnect_warn), text(notNet, R.id.loading_error_info));
        // The retry button checks the network again and only shows a toast while it is still
        // offline.
        notNet.findViewById(R.id.loading_refresh_network).performClick();
        assertEquals(category.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());

        // The broadcast on return of the network is what makes the page load; the not-net view is
        // then hidden.
        online();
        StandIns.waitUntil(() -> grid(category, 0).getCount() == 3);
        assertEquals(View.GONE, notNet.getVisibility());
    }
}
