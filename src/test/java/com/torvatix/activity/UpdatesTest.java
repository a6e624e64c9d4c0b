/*
 * Robolectric tests of the update flow. They cover the update table filled at home start, the
 * Manage tab badge, and the update list screen with ignore, share, uninstall, queued downloads and
 * install. They also cover the market's own optional and forced update, and version checks from
 * the daily alarm, a regained network and the settings screen. Each test starts the market, sets
 * the device through Phone and begins and ends with empty update and download tables. installed
 * edits the package manager's list and makes CurrentAppsInstallData re-read it, and the row
 * helpers find list rows by package among the views currently laid out.
 */
package com.torvatix.activity;

import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.installer_standin.InstallerStandIn;
import com.torvatix.Phone;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.core.model.management.Download;
import com.torvatix.core.model.management.Update;
import com.torvatix.provider.MarketProvider;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.CurrentAppsInstallData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The update check, the Manage badge, the updates screen and the market's own update, on the market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    /**
     * The Robolectric application that every helper below works through.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The provider is created directly, not reached through the resolver; it is used to add,
     * ignore and delete update rows.
     */
    private final MarketProvider mProvider = new MarketProvider();

    @Before
    public void start() throws Exception {
        StandIns.startMarket();
        // The phone is set before any screen is built, so each test's home start sees the same
        // device state.
        Phone.volume("phone", false);
        Phone.network(false);
        // The tables are cleared before as well as after, so the first test also starts empty.
        clearTables();
    }

    /** Leaves no update or download rows behind: the database outlives a test. */
    @After
    public void clearTables() {
        // IS_FORCE_UPDATE is static, so a forced-update test would otherwise carry it into the
        // next test.
        Constant.IS_FORCE_UPDATE = false;
        // Rows are deleted one package at a time through the provider, using the keys that
        // updates() reads.
        for (String pkg : updates().keySet()) {
            mProvider.deleteUpdate(pkg);
        }
        mApp.getContentResolver().delete(Download.CONTENT_URI, null, null);
    }

    /** Installs "package@versionCode" (or sets the versionCode of an installed one); the app re-reads its package list. */
    private void installed(String... packages) throws Exception {
        for (String p : packages) {
            // "name@code" splits into package name and versionCode, e.g. "org.example.notes@1"
            // gives code 1.
            String name = p.split("@")[0];
            PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(name);
            // An unknown package is created with versionName 0.1 and then read back, so the
            // versionCode below is set on the instance the package manager keeps.
            if (info == null) {
                info = new PackageInfo();
                info.packageName = name;
                info.versionName = "0.1";
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = name;
                shadowOf(mApp.getPackageManager()).installPackage(info);
                info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(name);
            }
            // For an installed package, setting versionCode on the kept PackageInfo is enough to
            // change its version.
            info.versionCode = Integer.parseInt(p.split("@")[1]);
        }
        // The static app cache is emptied before the re-read, so packages from earlier calls do
        // not linger.
        CurrentAppsInstallData.mAllApps.clear();
        CurrentAppsInstallData.getInstance(mApp).updateCurrurntMobileApps(mApp);
        // The re-read may finish later; only the first package given is waited for.
        waitUntil(() -> CurrentAppsInstallData.getInstance(mApp).getPackageInfo(packages[0].split("@")[0]) != null);
    }

    /** The update table: package name to is_ignored. */
    private Map<String, Integer> updates() {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = mApp.getContentResolver().query(Update.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // A second row for the same package would overwrite the first in the map.
                rows.put(c.getString(c.getColumnIndex("package_name")), c.getInt(c.getColumnIndex("is_ignored")));
            }
        }
        return rows;
    }

    private void addUpdate(String pkg) {
        AppUpdateInfo info = new AppUpdateInfo();
        info.setPackageName(pkg);
        // Only the package name is set on these rows.
        mProvider.addUpdate(info);
    }

    private MarketHomeActivity home(int currentHost) {
        // current_host picks the tab home opens on; 1 opens the screen with grid_view that the
        // update list test uses.
        Intent intent = new Intent(mApp, MarketHomeActivity.class).putExtra("current_host", currentHost);
        return Robolectric.buildActivity(MarketHomeActivity.class, intent).setup().get();
    }

    private static TextView badge(MarketHomeActivity home) {
        TabHost tabs = home.findViewById(android.R.id.tabhost);
        // The badge sits in the fifth tab's view.
        return tabs.getTabWidget().getChildTabViewAt(4).findViewById(R.id.manager_update_app_tips);
    }

    private static View row(ListView list, String pkg) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter item firstVisiblePosition + i, so only rows on screen are
            // found; others give null.
            if (pkg.equals(((AppUpdateInfo) list.getAdapter().getItem(list.getFirstVisiblePosition() + i)).getPackageName())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(ListView list, String pkg, int id) {
        View row = row(list, pkg);
        // Null when the row is not laid out, so a waitForAction poll simply tries again.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, String pkg, int id) {
        row(list, pkg).findViewById(id).performClick();
    }

    private static void waitForAction(ListView list, String pkg, String label) throws InterruptedException {
        waitUntil(() -> label.equals(text(list, pkg, R.id.actionOne_text)));
    }

    /** Presses a button of the latest dialog, which runs the click from the main looper. */
    private static void press(int button) {
        // The button click runs through the main looper, so it is idled before returning; the
        // dialog's effect is visible when press ends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the install intent the app starts (the installer is not part of this test) for the downloaded APK. */
    private void assertInstalls(String pkg) throws InterruptedException {
        Intent[] install = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled; each poll consumes one
        // started intent.
        waitUntil(() -> (install[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        // Action and path are joined in one string so a mismatch shows both.
        assertEquals(Intent.ACTION_VIEW + " " + AndroidUtil.getApkFile(mApp, pkg).getPath(),
                install[0].getAction() + " " + install[0].getData().getPath());
    }

    private boolean dialogIs(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is compared with the resource string, so no dialog yet, or one with another
        // title, gives false.
        return dialog != null && mApp.getString(title).equals(shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void homeStartStoresTheNewerInstalledAppsAsUpdatesKeepingIgnoredOnes() throws Exception {
        installed("org.example.notes@1", "org.example.calc@10", "org.example.torch@5");
        addUpdate("org.example.torch");
        mProvider.setUpdateIgnored(1, "org.example.torch");
        // org.example.gone is not installed, so the home start's check drops its row.
        addUpdate("org.example.gone");
        home(0);

        // calc gets no row, gone is dropped, torch keeps is_ignored 1, and the market's own
        // package is listed too.
        waitUntil(() -> Map.of("com.torvatix", 0, "org.example.notes", 0, "org.example.torch", 1).equals(updates()));
    }

    @Test
    public void manageBadgeCountsTheUpdatesNotIgnored() throws Exception {
        installed("org.example.notes@1", "org.example.torch@5");
        TextView badge = badge(home(0));
        // The badge shows 3, not 2, because com.torvatix counts as an update as well.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()));

        // With 100 more rows the count passes 99, and the badge caps its text at "99+".
        for (int i = 0; i < 100; i++) {
            addUpdate("org.example.more" + i);
        }
        // This broadcast makes the badge recount the rows just added.
        mApp.sendBroadcast(new Intent(MarketHomeActivity.UPDATE_TAB_CONTENT_CHANGED));
        waitUntil(() -> "99+".equals(badge.getText().toString()));
    }

    @Test
    public void updatesScreenFromTheManageGrid() throws Exception {
        installed("com.torvatix@1", "org.example.notes@1");
        MarketHomeActivity home = home(1);
        TextView badge = badge(home);
        // com.torvatix@1 and notes@1 give two updates at start.
        waitUntil(() -> "2".equals(badge.getText().toString()));
        // installed since the start's check: only the screen's own check finds its update
        installed("org.example.torch@5");
        GridView grid = home.getCurrentActivity().findViewById(R.id.grid_view);
        // The second grid cell starts UpdateListActivity, which the test builds from the started
        // intent.
        grid.getChildAt(1).findViewById(R.id.manage_image).performClick();
        ListView list = Robolectric.buildActivity(UpdateListActivity.class, shadowOf(mApp).getNextStartedActivity())
                .setup().get().findViewById(R.id.update_list);
        // The screen's own check stores torch, so both its row and a badge of 3 appear.
        waitUntil(() -> row(list, "org.example.torch") != null && "3".equals(badge.getText().toString()));
        assertEquals("可更新（3）", ((TextView) list.getChildAt(0).findViewById(R.id.header_text)).getText().toString());

        // Tapping the row shows its bottom actions; the middle one asks to ignore, and the
        // positive button confirms.
        click(list, "org.example.notes", R.id.list_item);
        click(list, "org.example.notes", R.id.bottom_action_middle);
        press(AlertDialog.BUTTON_POSITIVE);
        waitForAction(list, "org.example.notes", "取消忽略");
        waitUntil(() -> "2".equals(badge.getText().toString()));
        // The ignored app moves under the ignored header with a count of 1, while the badge drops
        // to 2.
        assertEquals("忽略更新（1）", text(list, "org.example.notes", R.id.header_text));
        // The same action button now takes the ignore back, and the badge returns to 3.
        click(list, "org.example.notes", R.id.actionOneContainer);
        waitForAction(list, "org.example.notes", "更新");
        waitUntil(() -> "3".equals(badge.getText().toString()));

        click(list, "org.example.torch", R.id.list_item);
        click(list, "org.example.torch", R.id.bottom_action_left);
        // The share action starts a chooser; the text is in the intent wrapped as EXTRA_INTENT.
        Intent share = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("推荐应用“Torch Light”，下载地址：http://apps.market.example/apk/org.example.torch-17.apk",
                share.getStringExtra(Intent.EXTRA_TEXT));
        click(list, "org.example.torch", R.id.bottom_action_right);
        Intent uninstall = shadowOf(mApp).getNextStartedActivity();
        // Uninstall targets the package URI of the row's app.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE + " package:org.example.torch", uninstall.getAction() + " " + uninstall.getData());

        // two downloads at a time: the third waits, and is paused there; while the test holds the download
        // manager, the two running ones can neither report nor free their slot
        String[] pkgs = {"org.example.torch", "com.torvatix", "org.example.notes"};
        // Holding the manager's monitor blocks the running downloads wherever they lock it, so the
        // waiting and paused labels can be seen before any download ends.
        synchronized (DownloadLoaderManager.getInstance()) {
            for (String pkg : pkgs) {
                click(list, pkg, R.id.actionOneContainer);
            }
            waitForAction(list, pkgs[2], "等待");
            click(list, pkgs[2], R.id.actionOneContainer);
            waitForAction(list, pkgs[2], "继续");
        }
        // Once the lock is released, the two running downloads finish and offer install, while the
        // paused third stays paused.
        waitForAction(list, pkgs[0], "安装");
        waitForAction(list, pkgs[1], "安装");
        assertEquals("继续", text(list, pkgs[2], R.id.actionOne_text));
        click(list, pkgs[2], R.id.actionOneContainer);
        waitForAction(list, pkgs[2], "安装");
        // Install on the third starts the installer; InstallerStandIn.install is polled until it
        // returns a package.
        click(list, pkgs[2], R.id.actionOneContainer);
        String[] installed = new String[1];
        waitUntil(() -> (installed[0] = InstallerStandIn.install(mApp)) != null);
        assertEquals(pkgs[2], installed[0]);
        waitForAction(list, pkgs[2], "打开");
        click(list, pkgs[2], R.id.actionOneContainer);
        // Open launches the package's ".Main" component.
        assertEquals(new ComponentName(pkgs[2], pkgs[2] + ".Main"), shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    @Test
    public void marketsOwnUpdateIsOfferedOrForced() throws Exception {
        installed("com.torvatix@1");
        home(0);
        // Installed code 1 is older than the offered version, which gives the optional update
        // dialog showing 1.1.
        waitUntil(() -> dialogIs(R.string.settings_update_title));
        TextView version = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.new_version_name);
        assertEquals("新版本：1.1", version.getText().toString());

        // below the stand-in's min_version_code the update is forced: Quit ends the app
        installed("com.torvatix@0");
        // With code 0 the same home start forces the update instead.
        MarketHomeActivity home = home(0);
        waitUntil(() -> dialogIs(R.string.remind_updata_market));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        // The forced dialog can't be dismissed with back.
        assertFalse(shadowOf(forced).isCancelable());
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button finishes home and kills the process.
        assertTrue(home.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));

        // OK downloads under the progress dialog, then installs; back from the installer the old version ends itself
        ActivityController<MarketHomeActivity> again = Robolectric.buildActivity(MarketHomeActivity.class,
                new Intent(mApp, MarketHomeActivity.class)).setup();
        // A new home start must show a new forced dialog, not the earlier one.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != forced && dialogIs(R.string.remind_updata_market));
        // OK offline keeps the forced dialog up; OK once connected closes it under the progress dialog
        AlertDialog forcedAgain = ShadowAlertDialog.getLatestAlertDialog();
        // With no active network, OK must leave the forced dialog up.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(forcedAgain.isShowing());
        Phone.network(false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(forcedAgain.isShowing());
        assertTrue(dialogIs(R.string.remind_updata_market_download_progress));
        TextView percent = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.app_downloading_text);
        assertInstalls("com.torvatix");
        // The percent text reaches 100% once the install intent has started.
        waitUntil(() -> "100%".equals(percent.getText().toString()));
        // Pausing and resuming, as when coming back from the installer, makes the old activity
        // finish.
        again.pause().resume();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void dailyAlarmAndRegainedNetworkCheckTheMarketsVersion() throws Exception {
        installed("com.torvatix@1");
        // Started with no network, the home start still stores the market's update row but shows
        // no dialog.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home(0);
        waitUntil(() -> updates().containsKey("com.torvatix"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Phone.network(false);
        // The connectivity broadcast after the Phone.network call runs the version check, which
        // shows the dialog and posts no notification.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> dialogIs(R.string.settings_update_title));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm repeats daily, at 9:00:00 local time.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("9:0:0", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":" + at.get(Calendar.SECOND));
        // Firing the alarm's PendingIntent runs the check without a screen, which posts one
        // notification instead of a dialog.
        alarm.operation.send();
        waitUntil(() -> shadowOf(nm).size() == 1);
    }

    @Test
    public void settingsCheckForUpdatesOffersTheNewVersionOrSaysThereIsNone() throws Exception {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        settings.findViewById(R.id.check_update).performClick();
        // No installed call yet: the market's default version is offered the update.
        waitUntil(() -> dialogIs(R.string.settings_update_title));

        // With com.torvatix at code 2 the check finds no newer version and shows the
        // already-newest tip.
        installed("com.torvatix@2");
        settings.findViewById(R.id.check_update).performClick();
        TextView[] tips = new TextView[1];
        // The tip view is polled because the dialog may not exist yet; the array keeps the view
        // found.
        waitUntil(() -> (tips[0] = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips)) != null
                && mApp.getString(R.string.settings_already_new_version).equals(tips[0].getText().toString()));
    }
}
