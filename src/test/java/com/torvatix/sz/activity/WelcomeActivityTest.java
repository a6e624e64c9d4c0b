/*
 * Runs WelcomeActivity as the launcher entry and follows it to MarketHomeActivity; each test first
 * starts the market, mounts storage and connects the login service. home() waits for the welcome
 * screen to finish and returns the Intent it started, and statistics() reads action counts from
 * the market state. Tests cover the traffic prompt and its opt-out, quitting, and the launch and
 * one-time activation statistics. They also cover the daily search-tips fetch and the offline
 * start that opens the manage tab.
 */
package com.torvatix.sz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.android.installer_standin.InstallerStandIn;
import com.ralsadex.sdk.LoginServiceStandIn;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.activity.ManageActivity;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        StandIns.startMarket();
        mApp = RuntimeEnvironment.getApplication();
        InstallerStandIn.mountStorage(mApp);
        LoginServiceStandIn.connect(mApp);
    }

    private WelcomeActivity start() {
        // A MAIN/LAUNCHER Intent aimed at WelcomeActivity, as a home-screen start would send.
        return Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(mApp, WelcomeActivity.class))
                .setup().get();
    }

    /** The Intent the welcome screen goes home with, after its pause. */
    private static Intent home(WelcomeActivity welcome) throws Exception {
        // The screen finishes after its pause; only then is the next started activity taken and
        // checked to be the home screen.
        StandIns.waitUntil(welcome::isFinishing);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MarketHomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void offline() {
        // With a null active network, the app sees no connection.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** How many statistics of this action the market stand-in holds. */
    public static int statistics(String action) {
        try {
            // optInt gives 0 for an action never counted; any fetch or parse failure surfaces as
            // IllegalStateException.
            return new JSONObject(StandIns.market("/stub/state")).getJSONObject("actions").optInt(action);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void trafficPromptShowsOnFirstStartUntilTheUserTurnsItOff() throws Exception {
        WelcomeActivity welcome = start();
        // On a first start the prompt is already showing after setup.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((CheckBox) prompt.findViewById(R.id.no_prompt)).setChecked(true);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home(welcome);
        assertFalse(Utils.getShowNetWorkTrafficDialogTag(mApp));

        home(start());
        // getShownDialogs counts every dialog since the test began, so 1 means the second start
        // showed no prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void quittingFromTheTrafficPromptEndsTheApp() {
        WelcomeActivity welcome = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs what the negative button posted; the activity then finishes
        // and the process is recorded as killed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void activationIsPostedOnceOnlineAndLaunchOnEveryStart() throws Exception {
        // Tests that do not need the prompt turn it off so the screen goes home directly.
        Utils.setShowNetWorkTrafficDialogTag(mApp, false);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // offline: launch only, activation waits for a start with network
        offline();
        // Both counts are taken as bases because the market state may already hold counts.
        int launch = statistics("launch"), active = statistics("active");
        // Offline, launch rises by one, activation is not posted and the first-activation flag
        // stays true.
        home(start());
        StandIns.waitUntil(() -> statistics("launch") == launch + 1);
        assertTrue(Utils.getIsFirstActiveApk(mApp));

        shadowOf(cm).setActiveNetworkInfo(network);
        home(start());
        // Online, launch and active both rise and the flag is cleared.
        StandIns.waitUntil(() -> statistics("launch") == launch + 2 && statistics("active") == active + 1);
        assertFalse(Utils.getIsFirstActiveApk(mApp));

        home(start());
        StandIns.waitUntil(() -> statistics("launch") == launch + 3);
        // A third start counts a launch but no second activation.
        assertEquals(active + 1, statistics("active"));
    }

    @Test
    public void searchTipsAreFetchedAndStoredOnceADay() throws Exception {
        Utils.setShowNetWorkTrafficDialogTag(mApp, false);
        File tips = AndroidUtil.getSearchTipsFile(mApp);
        // 25 hours ago is more than a day, so the next start must fetch.
        long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Utils.setUpdateSearchTipsTime(mApp, dayAgo);
        home(start());
        StandIns.waitUntil(() -> tips.length() > 0);
        assertTrue(new String(Files.readAllBytes(tips.toPath()), "UTF-8").contains("keyword_tips"));
        long fetched = Utils.getUpdateSearchTipsTime(mApp);
        assertTrue(fetched > dayAgo);

        // Overwriting the file marks it; the fetch time is now under a day old, so the next start
        // must leave both the file and the time alone.
        Files.write(tips.toPath(), "stored".getBytes("UTF-8"));
        home(start());
        assertEquals("stored", new String(Files.readAllBytes(tips.toPath()), "UTF-8"));
        assertEquals(fetched, Utils.getUpdateSearchTipsTime(mApp));
    }

    @Test
    public void offlineTheWelcomeScreenGoesHomeToTheManageTab() throws Exception {
        Utils.setShowNetWorkTrafficDialogTag(mApp, false);
        offline();
        Intent intent = home(start());
        // Offline, the home Intent carries current_host 4.
        assertEquals(4, intent.getIntExtra("current_host", 0));

        // Building the home screen from that Intent must select the manager tab and show
        // ManageActivity as its current child.
        MarketHomeActivity home = Robolectric.buildActivity(MarketHomeActivity.class, intent).setup().get();
        assertEquals(MarketHomeActivity.TAB_TAG_MANAGER,
                ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertTrue(home.getCurrentActivity() instanceof ManageActivity);
    }
}
