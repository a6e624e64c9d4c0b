/*
 * Robolectric tests of the home screen's subject tab and of SubjectAndActiveDetailActivity in its
 * subject mode. openSubject builds the home screen, switches to the fourth tab and waits for five
 * subjects. It then drags to the end to show that no more pages load, taps one subject and returns
 * the intent that tap starts. The detail test builds the detail activity from that intent, checks
 * its header and app list, then downloads every app.
 */
package com.torvatix.activity;

import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvatix.ListDrag;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.App;
import com.torvatix.core.model.management.Download;
import com.torvatix.utils.DownloadLoaderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubjectActivityTest {

    @Before
    public void start() throws Exception {
        // The market starts before each test because each one builds its own home activity.
        StandIns.startMarket();
    }

    /** Opens the subject tab of home and taps the subject at the position; returns the detail intent it sends. */
    static Intent openSubject(int position) throws Exception {
        MarketHomeActivity home = Robolectric.buildActivity(MarketHomeActivity.class, new Intent()).setup().get();
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(3).performClick();
        SubjectActivity subjects = (SubjectActivity) home.getCurrentActivity();
        ListView list = subjects.findViewById(R.id.subject_listview);
        waitUntil(() -> list.getCount() == 5);
        // one page of 8 holds all 5: reaching the end loads no further page
        ListDrag.toEnd(list);
        waitUntil(() -> subjects.getString(R.string.download_applist_status_loadall).equals(ShadowToast.getTextOfLatestToast()));
        // A null view with matching position and id is enough for the list's item click listener.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubjectAndActiveDetailActivity.class.getName(), intent.getComponent().getClassName());
        // page_type "subject" selects the subject mode of the shared detail activity.
        assertEquals("subject", intent.getStringExtra("page_type"));
        return intent;
    }

    @Test
    public void subjectsTabListsSubjectsPagedAndOpensOne() throws Exception {
        Intent intent = openSubject(0);
        // The first row's intent carries that subject's app list URL.
        assertEquals("http://apps.market.example/m2/subjects/5", intent.getStringExtra("app_list_url"));
    }

    @Test
    public void subjectDetailShowsHeaderAndAppsAndDownloadsAll() throws Exception {
        SubjectAndActiveDetailActivity detail = Robolectric.buildActivity(SubjectAndActiveDetailActivity.class,
                openSubject(3)).setup().get();
        ListView apps = detail.findViewById(R.id.subject_app_list);
        // The list shows one extra row: the subject header is at position 0 above the six apps,
        // which is why the first app is item 1 below.
        waitUntil(() -> apps.getCount() == 1 + 6);
        assertEquals("Books for a quiet evening",
                ((TextView) detail.findViewById(R.id.subject_introduction)).getText().toString().trim());
        ListDrag.toEnd(apps);
        waitUntil(() -> detail.getString(R.string.download_applist_status_loadall).equals(ShadowToast.getTextOfLatestToast()));

        detail.findViewById(R.id.download_all_button).performClick();
        ContentResolver resolver = detail.getContentResolver();
        // Only the subject's book packages are selected, so download rows from other apps do not
        // count.
        String rows = "package_name like 'org.example.book.%'";
        waitUntil(() -> {
            // Six rows in status 4 means every app of the subject reached that status;
            // try-with-resources closes the cursor on each poll.
            try (Cursor c = resolver.query(Download.CONTENT_URI, null, rows + " and download_status=4", null, null)) {
                return c.getCount() == 6;
            }
        });
        // a pending notice handled only once its download has ended leaves the app downloaded
        App first = (App) apps.getAdapter().getItem(1);
        DownloadLoaderManager.getInstance().disPatchMessage(11, first);
        // Idling the main looper runs the handler the message was posted to before the status is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, first.getDownloadStatus());
    }
}
