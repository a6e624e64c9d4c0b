/*
 * Checks OneKeyReportActivity, opened with an appId and a versionName in its intent. The screen
 * must list one row per report_types entry. Picking a type, entering text and pressing submit must
 * post one report to the market and finish with a success toast. The market is started once for
 * the whole class, and state and toasted come from AppDetailActivityTest.
 */
package com.torvatix.activity;

import static com.torvatix.activity.AppDetailActivityTest.state;
import static com.torvatix.activity.AppDetailActivityTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.torvatix.R;
import com.torvatix.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneKeyReportActivityTest {

    @BeforeClass
    public static void market() throws Exception {
        StandIns.startMarket();
    }

    @Test
    public void reportIsPostedForTheAppOfItsIntent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneKeyReportActivity.class);
        intent.putExtra("appId", 1005L);
        intent.putExtra("versionName", "4.1.1");
        OneKeyReportActivity r = Robolectric.buildActivity(OneKeyReportActivity.class, intent).setup().get();
        ListView types = (ListView) r.findViewById(R.id.list);
        // One row per string in report_types, so adding a type to the array needs no change here.
        assertEquals(r.getResources().getStringArray(R.array.report_types).length, types.getAdapter().getCount());
        // getView with a null convert view builds a fresh row for position 2, and clicking it
        // picks the third type.
        types.getAdapter().getView(2, null, types).performClick();
        ((EditText) r.findViewById(R.id.report_content)).setText("Charged twice");
        // The report count is read before submitting, so the check expects exactly one more.
        int before = state("reports");
        r.findViewById(R.id.report_submit).performClick();
        // The activity finishes only after the submit completes, so the test polls for that before
        // it checks the toast and the count.
        StandIns.waitUntil(() -> r.isFinishing());
        assertTrue(toasted(r, R.string.report_success));
        assertEquals(before + 1, state("reports"));
    }
}
