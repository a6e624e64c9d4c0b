/*
 * Opens the general app list with a type extra, as the home tiles do, and checks its paging, its
 * first entries and the detail intent a click starts. start() starts the market server, builds the
 * activity and waits for a first page of ten items; a test can then drag the list to its end to
 * load the next ten.
 */
package com.torvatix.activity;

import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.torvatix.ListDrag;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralAppListActivityTest {

    /** Started as the home shortcut tiles start it; returns its list once the first page shows. */
    static ListView start(int type) throws Exception {
        StandIns.startMarket();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralAppListActivity.class)
                .putExtra("type", type).putExtra("remarkName", "list");
        ListView list = Robolectric.buildActivity(GeneralAppListActivity.class, intent).setup().get()
                .findViewById(R.id.rank_list);
        // Ten is the first page; dragging to the end brings the count to twenty.
        waitUntil(() -> list.getCount() == 10);
        return list;
    }

    @Test
    public void hotAppsArePagedAndOpenTheirDetail() throws Exception {
        ListView list = start(3);
        assertEquals("The Silk Roads Atlas", ((App) list.getItemAtPosition(0)).getName());
        ListDrag.toEnd(list);
        waitUntil(() -> list.getCount() == 20);
        // Position 1 is the second item; come_from counts from 1, so position 1 gives
        // hot_featured@2.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Tune Box", ((App) intent.getParcelableExtra("app")).getName());
        assertEquals("hot_featured@2", intent.getStringExtra("come_from"));
    }

    @Test
    public void newAppsComeNewestFirst() throws Exception {
        // The same list started with type 4.
        assertEquals("Glass River", ((App) start(4).getItemAtPosition(0)).getName());
    }
}
