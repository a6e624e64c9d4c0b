/*
 * Robolectric tests of the market's home screen. Before each test, setUp starts the market through
 * StandIns, mounts storage and connects the login service. It then builds MarketHomeActivity from
 * an explicit intent, so the home screen comes up the way it does after an online welcome screen.
 * The tests then drive the tab bar, the action bar buttons and the back key. The tab test reads
 * the static isFirstOperate flag and a statistics counter kept by WelcomeActivityTest.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.android.installer_standin.InstallerStandIn;
import com.ralsadex.sdk.LoginServiceStandIn;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.sz.activity.WelcomeActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketHomeActivityTest {

    /**
     * Built again by setUp before every test, so no test sees views or started intents left by
     * another.
     */
    private MarketHomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        // The market, storage and login are all ready before the activity is built, so its setup()
        // sees them from its first lifecycle call.
        StandIns.startMarket();
        Application app = RuntimeEnvironment.getApplication();
        InstallerStandIn.mountStorage(app);
        LoginServiceStandIn.connect(app);
        // as the welcome screen starts it when online
        mHome = Robolectric.buildActivity(MarketHomeActivity.class, new Intent(app, MarketHomeActivity.class))
                .setup().get();
    }

    @Test
    public void theFirstTabSwitchSendsTheFirstOperationStatistic() throws Exception {
        TabHost tabs = (TabHost) mHome.findViewById(android.R.id.tabhost);
        assertTrue(MarketHomeActivity.isFirstOperate);
        // The counter is read before the click so the check below expects exactly one more
        // "category" statistic: 3 before means the test waits for 4.
        int before = WelcomeActivityTest.statistics("category");
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(MarketHomeActivity.TAB_TAG_CATEGORY, MarketHomeActivity.getCurrentTab());
        assertTrue(mHome.getCurrentActivity() instanceof CategoryActivity);
        assertFalse(MarketHomeActivity.isFirstOperate);
        // The statistic may arrive after the click returns, so the test polls for it instead of
        // asserting at once.
        StandIns.waitUntil(() -> WelcomeActivityTest.statistics("category") == before + 1);
    }

    @Test
    public void theBarOpensSearchAndSettings() {
        mHome.findViewById(R.id.actionbar_search_layout).performClick();
        // getNextStartedActivity removes the oldest started intent, so each click's intent is
        // checked right after that click.
        assertEquals(AppSearchActivity.class.getName(),
                shadowOf((Activity) mHome).getNextStartedActivity().getComponent().getClassName());
        mHome.findViewById(R.id.actionbar_settings).performClick();
        assertEquals(UserSettingsActivity.class.getName(),
                shadowOf((Activity) mHome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() {
        mHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the twice_touch_finish toast and leaves the activity
        // running.
        assertEquals(mHome.getString(R.string.twice_touch_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(mHome.isFinishing());
        mHome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second press right after the first both finishes the activity and kills the process;
        // Robolectric records the kill instead of performing it.
        assertTrue(mHome.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
