/*
 * Checks that two list screens load their rows from the market server and that a tap opens the
 * detail screen. tapRow builds a screen, waits for an exact row count, clicks one row and asserts
 * that the started intent targets SubjectAndActiveDetailActivity. Each test then checks the
 * intent's extras, and the first also builds the detail screen from that intent.
 */
package com.torvatix.activity;

import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveActivityTest {

    @Before
    public void startMarket() throws Exception {
        StandIns.startMarket();
    }

    /** Starts the screen by intent, waits for its list and taps the row; returns the intent the tap sends. */
    static Intent tapRow(Class<? extends Activity> screen, int list, int count, int row) throws Exception {
        ListView view = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen))
                .setup().get().findViewById(list);
        // The count must match exactly, so a list with more or fewer rows fails after 60 s.
        waitUntil(() -> view.getCount() == count);
        // No row view is passed; the row index serves as both position and id.
        view.performItemClick(null, row, row);
        // Starts from the screen are recorded on the application's shadow, and this call takes the
        // next recorded one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubjectAndActiveDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void activitiesListOpensDetailWithIntroductionAndApps() throws Exception {
        Intent intent = tapRow(ActiveActivity.class, R.id.active_listview, 2, 0);
        assertEquals("activity", intent.getStringExtra("page_type"));
        SubjectAndActiveDetailActivity detail = Robolectric.buildActivity(SubjectAndActiveDetailActivity.class,
                intent).setup().get();
        ListView apps = detail.findViewById(R.id.active_app_list);
        waitUntil(() -> apps.getCount() == 1 + 4);
        assertEquals("Picks for spring", ((TextView) detail.findViewById(R.id.action_introduction)).getText().toString());
    }

    @Test
    public void activeTestActivityListsSubjectsThatOpenTheirDetail() throws Exception {
        Intent intent = tapRow(ActiveTestActivity.class, R.id.subject_listview, 5, 1);
        assertEquals("http://apps.store.example/m2/subjects/6", intent.getStringExtra("app_list_url"));
    }
}
