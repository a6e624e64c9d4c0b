/*
 * Exercises the app detail screen against the market server: its tabs, the screenshot viewer,
 * related apps, comment paging, favourites, sharing and reporting. open builds the screen from an
 * intent carrying only an app id and waits for the loaded layout; comments moves the pager to its
 * second page. text, state and toasted read a view's text, a counter from the server and the
 * latest toast. Tests that change a server counter read it first and compare against that value,
 * so earlier changes to the counter do not affect them.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.App;
import com.torvatix.utils.FavoriteAppManager;
import com.torvatix.utils.Utils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

    @BeforeClass
    public static void market() throws Exception {
        // Runs once for the class; startMarket also returns at once when the server already
        // listens.
        StandIns.startMarket();
    }

    /** Opens the detail the way a list row does and waits for the tabs. */
    static AppDetailActivity open(long appId) throws Exception {
        App app = new App();
        // Only the id is set; the screen fetches the rest of the detail itself.
        app.setAppId(appId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
        intent.putExtra("app", app).putExtra("come_from", "featured@1");
        AppDetailActivity a = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        StandIns.waitUntil(() -> a.findViewById(R.id.app_name) != null);
        return a;
    }

    /** Opens the comments tab; with comments to load, waits for the first page. */
    static ListView comments(AppDetailActivity a, boolean load) throws Exception {
        ((ViewPager) a.findViewById(R.id.vPager)).setCurrentItem(1);
        ListView list = (ListView) a.findViewById(R.id.comment_list);
        // With load, a count over 1 means at least one comment past the header row; without it,
        // the condition holds on the first check.
        StandIns.waitUntil(() -> !load || list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        // Descends through first children until a non-group view, so the id may name a layout; a
        // leaf that is not a TextView throws ClassCastException.
        while (v instanceof ViewGroup) {
            v = ((ViewGroup) v).getChildAt(0); // ContractileTextView holds its TextView first
        }
        return ((TextView) v).getText().toString();
    }

    static int state(String key) throws Exception {
        // Parses the whole state document and throws JSONException if the key is missing.
        return new JSONObject(StandIns.market("/stub/state")).getInt(key);
    }

    static boolean toasted(Activity a, int res) {
        // Only the latest toast is compared, so an earlier toast with the same text goes unseen.
        return a.getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoTabShowsTheDetail() throws Exception {
        AppDetailActivity a = open(1001);
        assertEquals("Pocket Notes", text(a, R.id.app_name));
        assertEquals("0.03 MB", text(a, R.id.app_size));
        assertEquals("1.3.0", text(a, R.id.app_version));
        assertEquals("Example Ltd", text(a, R.id.app_provider));
        assertTrue(text(a, R.id.app_download_times).matches("\\d+次"));
        assertEquals("2023-11-14", text(a, R.id.app_update_time));
        assertTrue(text(a, R.id.app_description).contains("Quick notes"));
        assertTrue(((RatingBar) a.findViewById(R.id.rank_ratingbar)).getRating() > 0);
        ImageView icon = (ImageView) a.findViewById(R.id.app_icon);
        // The icon loads in the background; a decoded bitmap of positive width shows it arrived.
        StandIns.waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() > 0);
        // The first click expands the permission text and the second collapses it to GONE.
        a.findViewById(R.id.application_root_layout).performClick();
        assertEquals("1.Network access\n2.Storage\n", text(a, R.id.application_root_text));
        a.findViewById(R.id.application_root_layout).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.application_root_text).getVisibility());
    }

    @Test
    public void unknownIdShowsNotFound() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
        // No app extra here: the screen gets a detail URL whose id the server does not know.
        intent.putExtra("detailUrl", "http://apps.market.example/m2/apps/999999").putExtra("come_from", "ad@1,ad_id@37");
        AppDetailActivity a = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        StandIns.waitUntil(() -> a.findViewById(R.id.loading_not_net).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.loading_net_app_not_find), text(a, R.id.loading_error_info));
    }

    @Test
    public void screenshotOpensThePagedViewer() throws Exception {
        AppDetailActivity a = open(1001);
        ViewGroup strip = (ViewGroup) a.findViewById(R.id.app_screenshot);
        assertEquals(3, strip.getChildCount());
        // Tapping the second screenshot opens the viewer on index 1; the focused dot is found by
        // its tag, and moving the pager moves the tag.
        strip.getChildAt(1).performClick();
        AppScreenshotActivity s = Robolectric.buildActivity(AppScreenshotActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ViewGroup dots = (ViewGroup) s.findViewById(R.id.page_indicator);
        ViewPager pager = (ViewPager) s.findViewById(R.id.view_pager);
        assertEquals(3, dots.getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(dots.getChildAt(1), dots.findViewWithTag("focus"));
        pager.setCurrentItem(2);
        assertEquals(dots.getChildAt(2), dots.findViewWithTag("focus"));
        // A single touch-down on the layout is enough to finish the viewer.
        s.findViewById(R.id.view_pager_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0));
        assertTrue(s.isFinishing());
    }

    @Test
    public void relatedAppsTwoPerRowOpenTheirDetail() throws Exception {
        AppDetailActivity a = open(1002);
        ListView related = (ListView) a.findViewById(R.id.related_listview);
        StandIns.waitUntil(() -> related.getAdapter() != null);
        assertEquals(2, related.getAdapter().getCount()); // the 3 other tools apps
        ViewGroup row = (ViewGroup) related.getAdapter().getView(1, null, related);
        // Three apps at two per row fill rows 0 and 1, so the second row's right slot is hidden
        // with INVISIBLE.
        assertEquals(View.INVISIBLE, row.getChildAt(1).getVisibility());
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("related_app@3", next.getStringExtra("come_from"));
        long id = ((App) next.getParcelableExtra("app")).getAppId();
        // The order of related apps is not fixed, so any of the three is accepted.
        assertTrue(id == 1003 || id == 1004 || id == 1012);
    }

    @Test
    public void commentsTabShowsTheHistogramAndTheComments() throws Exception {
        AppDetailActivity a = open(1001); // catalogue: alice 5, bob 4, carol 5
        ListView list = comments(a, true);
        assertEquals("3", text(a, R.id.comment_total_people));
        // Two of three ratings have five stars, so 2/3 shows as 67%, and the single four-star
        // rating gives a bar at 33.
        assertEquals("67%", text(a, R.id.comment_five_ratingbar_proportion));
        assertEquals(33, ((ProgressBar) a.findViewById(R.id.comment_four_probar_proportion)).getProgress());
        assertTrue(((RatingBar) a.findViewById(R.id.comment_average_ratingbar)).getRating() > 4);
        assertEquals(4, list.getAdapter().getCount()); // header + 3
        assertEquals("carol", text(list.getAdapter().getView(1, null, list), R.id.username));
    }

    @Test
    public void commentsPageOnAtTheEndOfTheList() throws Exception {
        // Posts comments until the server returns a non-empty second page, so the test works
        // whatever the app's comment count was before.
        for (int i = 0; new JSONObject(StandIns.market("/m2/apps/3007/comments?page=2"))
                .getJSONArray("comments").length() == 0; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://store.example/m2/apps/3007/comments?method=post")
                    .openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"username\":\"reader\",\"message\":\"m" + i + "\",\"stars\":4}").getBytes());
            assertEquals(200, c.getResponseCode());
        }
        ListView list = comments(open(3007), true);
        assertEquals(11, list.getAdapter().getCount()); // header + the first 10
        // The first page holds 10 comments after the header; selecting position 10, the last row,
        // makes the list reach its end and ask for page 2.
        list.setSelection(10);
        StandIns.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets the list lay out
            return list.getAdapter().getCount() > 11;
        });
    }

    @Test
    public void noCommentsAreRequestedWhenTheScoreIsZero() throws Exception {
        AppDetailActivity a = open(3008);
        // load is false because no request will fill the list, so there is nothing to wait for.
        ListView list = comments(a, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(1, list.getAdapter().getCount()); // the header alone
    }

    @Test
    public void starAddsAndRemovesTheFavourite() throws Exception {
        // A login name unique to this run gives the server a user whose favourites start empty.
        Utils.setLoginName(RuntimeEnvironment.getApplication(), "i11-" + System.nanoTime());
        int before = state("favorites");
        AppDetailActivity a = open(1003);
        a.findViewById(R.id.right_btn).performClick();
        // Waits until the button is clickable again and the success toast has shown, so the
        // request has finished before the counter is read.
        StandIns.waitUntil(() -> a.findViewById(R.id.right_btn).isClickable() && toasted(a, R.string.add_favorite_success));
        assertEquals(before + 1, state("favorites"));

        // a fresh install learns the state from the user's favourites
        RuntimeEnvironment.getApplication().getSharedPreferences(FavoriteAppManager.class.getName(), 0)
                .edit().clear().commit();
        AppDetailActivity b = open(1003);
        ImageView star = (ImageView) b.findViewById(R.id.right_btn_image);
        // The star's drawable resource shows the state: favhover while the app is a favourite, fav
        // when it is not.
        StandIns.waitUntil(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.favhover);
        b.findViewById(R.id.right_btn).performClick();
        StandIns.waitUntil(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.fav);
        assertEquals(before, state("favorites"));
    }

    @Test
    public void starWithoutLoginOpensTheLoginDialog() throws Exception {
        AppDetailActivity a = open(1003);
        a.findViewById(R.id.right_btn).performClick();
        // The dialog is checked right after the click with no wait, so it must open synchronously.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.enter_user_center_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void shareSendsNameAndApkUrl() throws Exception {
        AppDetailActivity a = open(1001);
        a.findViewById(R.id.left_btn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, whose text carries the name and
        // the APK link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Pocket Notes"));
        assertTrue(text.contains("http://apps.market.example/apk/org.example.notes-3.apk"));
    }

    @Test
    public void aRecycledReportRowShowsItsOwnTicks() throws Exception {
        AppDetailActivity a = open(1001);
        a.findViewById(R.id.report_quickly).performClick();
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.report_list);
        View row = reasons.getAdapter().getView(0, null, reasons);
        // Clicking a row's first reason ticks radiobutton1 in that row's view.
        row.findViewById(R.id.linerlayout_one).performClick();
        assertTrue(row.findViewById(R.id.radiobutton1).isSelected());
        // the list hands the same view to the next row, whose reasons are not ticked
        row = reasons.getAdapter().getView(1, row, reasons);
        assertFalse(row.findViewById(R.id.radiobutton1).isSelected());
        // Handing the recycled view back to row 0 restores its tick, so ticks follow the position,
        // not the view.
        assertTrue(reasons.getAdapter().getView(0, row, reasons).findViewById(R.id.radiobutton1).isSelected());
    }

    @Test
    public void quickReportPostsAndToasts() throws Exception {
        AppDetailActivity a = open(1001);
        int before = state("reports");
        a.findViewById(R.id.report_quickly).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.submit).performClick(); // nothing chosen: stays open
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.report_message)).setText("Crashes on start");
        dialog.findViewById(R.id.submit).performClick(); // sent as "other problem"
        assertFalse(dialog.isShowing());
        // The report is sent in the background; success shows first in the toast and then in the
        // server's report counter.
        StandIns.waitUntil(() -> toasted(a, R.string.report_success));
        assertEquals(before + 1, state("reports"));
    }
}
