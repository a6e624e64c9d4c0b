/*
 * Checks RecommendMustActivity, started with a remarkName extra. The screen must list the market's
 * 12 necessary apps under group headers. It must stop paging once the market has nothing more, and
 * open the detail of a tapped app with a come_from trail. header reads a row's group title by
 * building that row afresh from the adapter.
 */
package com.torvatix.activity;

import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvatix.ListDrag;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecommendMustActivityTest {

    @Test
    public void necessaryAppsAreGroupedPagedAndOpenTheirDetail() throws Exception {
        StandIns.startMarket();
        RecommendMustActivity must = Robolectric.buildActivity(RecommendMustActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecommendMustActivity.class)
                        .putExtra("remarkName", "Must-have")).setup().get();
        ListView list = must.findViewById(R.id.rank_list);
        // The test also waits for a laid-out child, so the list has drawn before the end drag and
        // the click.
        waitUntil(() -> list.getCount() == 12 && list.getChildCount() > 0);
        assertEquals("Everyday tools", header(list, 0));
        // Position 1 is in the same group as position 0, so its header is hidden; position 4
        // starts the next group.
        assertEquals(null, header(list, 1));
        assertEquals("Keep in touch", header(list, 4));
        // all 12 fit one page of 20: the next page comes back empty
        ListDrag.toEnd(list);
        waitUntil(() -> must.getString(R.string.download_applist_status_loadall).equals(ShadowToast.getTextOfLatestToast()));
        // A null view with position and id 4 is enough to reach the list's item click listener.
        list.performItemClick(null, 4, 4);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Chat Circle", ((App) intent.getParcelableExtra("app")).getName());
        // The trail records where the tap came from, in the form the detail screen receives it.
        assertEquals("necessaries@2,necessary_id@2,necessary@1", intent.getStringExtra("come_from"));
    }

    /** The group header shown above the row, or null. */
    static String header(ListView list, int position) {
        // A null convertView forces a fresh row, so the header's visibility depends on this
        // position alone.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.listHeader).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.header_text)).getText().toString() : null;
    }
}
