/*
 * Drives MarketHomeActivity's recommend tab, with StandIns.startMarket() run before each test. It
 * covers the featured list with its banner header and paging, and the banner's auto-scroll threads
 * ending with the activity. Banner and shortcut taps must start the right screens with the right
 * extras. Download rows at status 1 or 2 are rewritten to 3 at start, and the offline view offers
 * a retry. Screens opened by taps are never built; next() pops the Intent the application recorded
 * and checks its target class.
 */
package com.torvatix.fragment;

import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvatix.ListDrag;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.core.model.App;
import com.torvatix.core.model.management.Download;
import com.torvatix.widget.AdvertisementView;
import com.torvatix.widget.AttachADListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentTest {

    /**
     * Set by start(); tests that build the activity themselves leave both fields null.
     */
    MarketHomeActivity mHome;
    AttachADListView mList;

    @Before
    public void startHome() throws Exception {
        StandIns.startMarket();
    }

    void start() {
        mHome = Robolectric.buildActivity(MarketHomeActivity.class, new Intent()).setup().get();
        // Row 0 of this list is the banner header, and the later rows hold the featured cells.
        mList = mHome.findViewById(R.id.attachAD_listview);
    }

    /**
     * Takes the next started Intent from the application's queue, so each call consumes one; the
     * short class name drops the package, hence the leading dot.
     */
    static Intent next(String activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity, intent.getComponent().getShortClassName());
        return intent;
    }

    @Test
    public void featuredListTwoPerRowPagedAndCellOpensDetail() throws Exception {
        start();
        // One header row plus 5 rows make the first page; a child count above 1 means at least one
        // cell row is laid out to click.
        waitUntil(() -> mList.getCount() == 1 + 5 && mList.getChildCount() > 1);
        ((ViewGroup) ((ViewGroup) mList.getChildAt(1)).getChildAt(1)).getChildAt(0).performClick();
        Intent detail = next(".activity.AppDetailActivity");
        assertEquals("Block Drop", ((App) detail.getParcelableExtra("app")).getName());
        assertEquals("recommend_featured@2", detail.getStringExtra("come_from"));
        // Dragging to the end asks for the next page; the count rises to 1 + 8, so that page adds
        // 3 rows.
        ListDrag.toEnd(mList);
        waitUntil(() -> mList.getCount() == 1 + 8);
    }

    /** The live threads that run the banner's auto-scroll. */
    static Set<Thread> bannerScrollThreads() {
        // A thread counts if any of its frames is in AdvertisementView or a class nested in it,
        // since startsWith also matches names with $; the set keeps each thread once even when
        // several frames match.
        Set<Thread> threads = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (t.getKey().isAlive() && frame.getClassName().startsWith(AdvertisementView.class.getName())) {
                    threads.add(t.getKey());
                }
            }
        }
        return threads;
    }

    @Test
    public void bannerAutoScrollEndsWithTheHomeScreen() throws Exception {
        // Threads from earlier tests may still be alive, so they are recorded first and left out.
        Set<Thread> before = bannerScrollThreads();
        ActivityController<MarketHomeActivity> home = Robolectric.buildActivity(MarketHomeActivity.class, new Intent()).setup();
        Set<Thread> ours = new HashSet<Thread>();
        // The set gathers across polls until a new thread shows, and then holds the threads this
        // home screen started.
        waitUntil(() -> {
            ours.addAll(bannerScrollThreads());
            ours.removeAll(before);
            return !ours.isEmpty();
        });
        // Taking the activity through pause, stop and destroy must make every one of those threads
        // end.
        home.pause().stop().destroy();
        waitUntil(() -> ours.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void bannerShowsTheAdsAndOpensAppOrSubject() throws Exception {
        start();
        waitUntil(() -> mHome.findViewById(R.id.recommend_1) != null);
        ViewGroup header = (ViewGroup) mList.getChildAt(0);
        // The header's second child holds 4 children beside the pager at child 0.
        assertEquals(4, ((ViewGroup) header.getChildAt(1)).getChildCount());
        ViewPager pager = (ViewPager) header.getChildAt(0);
        pager.setCurrentItem(0);
        // Page 0 opens app detail with a detailUrl; page 1 opens the subject screen with page_type
        // banner_subject and an app_list_url.
        tap(pager);
        assertEquals("http://apps.market.example/m2/apps/1001",
                next(".activity.AppDetailActivity").getStringExtra("detailUrl"));
        pager.setCurrentItem(1);
        tap(pager);
        Intent subject = next(".activity.SubjectAndActiveDetailActivity");
        assertEquals("banner_subject", subject.getStringExtra("page_type"));
        assertEquals("http://apps.market.example/m2/subjects/5", subject.getStringExtra("app_list_url"));
    }

    static void tap(View view) {
        // A down at 0 ms and an up at 50 ms at the same point (5, 5): short and still, so it
        // counts as a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void shortcutTilesOpenHotNewNecessaryAndActivities() throws Exception {
        start();
        waitUntil(() -> mHome.findViewById(R.id.recommend_1) != null);
        // Tiles 1 and 2 open the general list with type 3 and 4, tile 3 opens the must-have list
        // with remarkName Must-have, and tile 4 opens the activities screen.
        mHome.findViewById(R.id.recommend_1).performClick();
        assertEquals(3, next(".activity.GeneralAppListActivity").getIntExtra("type", 0));
        mHome.findViewById(R.id.recommend_2).performClick();
        assertEquals(4, next(".activity.GeneralAppListActivity").getIntExtra("type", 0));
        mHome.findViewById(R.id.recommend_3).performClick();
        assertEquals("Must-have", next(".activity.RecommendMustActivity").getStringExtra("remarkName"));
        mHome.findViewById(R.id.recommend_4).performClick();
        next(".activity.ActiveActivity");
    }

    @Test
    public void staleDownloadStatesArePausedAtStart() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // One row at status 1 and one at status 2, sharing a prefix so the query below sees only
        // these.
        for (int status = 1; status <= 2; status++) {
            ContentValues values = new ContentValues();
            values.put("package_name", "stale.status" + status);
            values.put("download_status", status);
            resolver.insert(Download.CONTENT_URI, values);
        }
        start();
        String rows = "package_name like 'stale.status%'";
        // Both rows must reach status 3 after the home screen starts; the cursor is closed on each
        // poll.
        waitUntil(() -> {
            try (Cursor c = resolver.query(Download.CONTENT_URI, null, rows + " and download_status=3", null, null)) {
                return c.getCount() == 2;
            }
        });
    }

    @Test
    public void offlineShowsRetryAndLoadsWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is saved before it is set to null, so it can be put back later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        View notNet = mHome.findViewById(R.id.loading_not_net);
        assertEquals(View.VISIBLE, notNet.getVisibility());
        // Tapping retry while offline shows the no-network toast and loads nothing.
        mHome.findViewById(R.id.loading_refresh_network).performClick();
        assertEquals(mHome.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast follows the restored network info; after it, the first page
        // loads and the offline view is gone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> mList.getCount() == 1 + 5);
        assertEquals(View.GONE, notNet.getVisibility());
    }
}
