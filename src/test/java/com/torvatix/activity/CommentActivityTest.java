/*
 * Robolectric tests of writing app comments. They reuse AppDetailActivityTest helpers to open an
 * app's detail, reach its comments, read the server-side comment count and check toasts. The first
 * test logs in, opens the comment screen from the detail header button, checks the 160-character
 * limit, checks that an offline send is refused, sends the comment and then finds it in a freshly
 * opened detail. The second test posts from MyCommentsActivity for the app whose id its intent
 * carries.
 */
package com.torvatix.activity;

import static com.torvatix.activity.AppDetailActivityTest.comments;
import static com.torvatix.activity.AppDetailActivityTest.open;
import static com.torvatix.activity.AppDetailActivityTest.state;
import static com.torvatix.activity.AppDetailActivityTest.text;
import static com.torvatix.activity.AppDetailActivityTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    /**
     * Runs once for the class, so both tests share one market and see each other's comment counts
     * rise.
     */
    @BeforeClass
    public static void market() throws Exception {
        StandIns.startMarket();
    }

    @Test
    public void headerButtonWritesACommentThatTheTabThenLists() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The login name is set first, because the posted comment shows it in masked form.
        Utils.setLoginName(app, "13812345678");
        AppDetailActivity detail = open(1002);
        comments(detail, false);
        detail.findViewById(R.id.comment_btn).performClick();
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((RatingBar) c.findViewById(R.id.ratingbar)).setRating(4);
        // The nanoTime part makes each run's message unique. The 200 extra characters push the
        // text well past the 160-character limit.
        String message = "Good " + System.nanoTime() + " " + "x".repeat(200);
        ((EditText) c.findViewById(R.id.comment_text)).append(message); // typed at the cursor
        // The box keeps only 160 characters, and the remaining-characters counter reads "0".
        assertEquals(160, ((EditText) c.findViewById(R.id.comment_text)).getText().length());
        assertEquals("0", text(c, R.id.content_count));

        // offline nothing is sent
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back after the offline attempt.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        c.findViewById(R.id.actionbar_send).performClick();
        assertTrue(toasted(c, R.string.no_network_connection));
        shadowOf(cm).setActiveNetworkInfo(online);

        // The count is read before sending; a successful send must raise it by exactly one.
        int before = state("comments");
        c.findViewById(R.id.actionbar_send).performClick();
        // The screen finishes itself only after the send succeeds.
        StandIns.waitUntil(() -> c.isFinishing());
        assertTrue(toasted(c, R.string.comments_success));
        assertEquals(before + 1, state("comments"));

        // In the reopened detail, position 1 holds the newest comment.
        ListView list = comments(open(1002), true);
        View newest = list.getAdapter().getView(1, null, list);
        // 13812345678 keeps its first three and last three digits, and each of the five digits
        // between them becomes a mark.
        assertEquals("138\u203b\u203b\u203b\u203b\u203b678", text(newest, R.id.username)); // masked
        // The stored text is the 160 characters the box accepted.
        assertEquals(message.substring(0, 160), text(newest, R.id.message));
        assertEquals(4, ((RatingBar) newest.findViewById(R.id.comment_user_ratingbar)).getRating(), 0);
    }

    @Test
    public void myCommentsPostsForTheAppOfItsIntent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCommentsActivity.class);
        // The app id is passed as a long extra; the posted comment counts for that app.
        intent.putExtra("appId", 1002L);
        MyCommentsActivity c = Robolectric.buildActivity(MyCommentsActivity.class, intent).setup().get();
        int before = state("comments");
        ((EditText) c.findViewById(R.id.commentContent)).setText("Handy");
        c.findViewById(R.id.comment_submit).performClick();
        StandIns.waitUntil(() -> c.isFinishing());
        assertTrue(toasted(c, R.string.comments_success));
        assertEquals(before + 1, state("comments"));
    }
}
