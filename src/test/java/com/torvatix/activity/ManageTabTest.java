/*
 * Tests the manage tab's grid and the screens it opens for installed apps, stored APKs and starred
 * apps. install() puts a package into Robolectric's package manager with a sized APK file and a
 * Main activity, and its filter's category decides whether the package is launchable. apk() builds
 * real APK files on external storage with the aapt tool, so those tests need aapt and the
 * framework resources at the given path. row() asks the adapter for a new view, so any position
 * can be read whether or not the list has laid it out. favourites() posts stars for a new user to
 * the market server.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media_standin.MediaStoreStandIn;
import com.ralsadex.sdk.LoginServiceStandIn;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.provider.MarketProvider;
import com.torvatix.utils.PackageInfoBroadcast;
import com.torvatix.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ManageTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's package manager; shadowOf(pm) adds packages, activities and filters to it.
     */
    private final PackageManager pm = app.getPackageManager();

    /** Installs a package as the phone holds it (a 1.5 MB APK); a launchable one has a launcher activity. */
    private void install(String pkg, String version, int flags, boolean launchable) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.applicationInfo = new ApplicationInfo();
        // substring(12) drops the twelve-character prefix org.example., so org.example.notes is
        // labelled notes; every package passed here needs that prefix.
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(12);
        pi.applicationInfo.flags = flags;
        // A temp file stands as the source APK, stretched to 1572864 bytes, which is 1.5 × 1048576
        // and shows as 1.50MB.
        pi.applicationInfo.sourceDir = File.createTempFile(pkg, ".apk").getPath();
        try (RandomAccessFile apk = new RandomAccessFile(pi.applicationInfo.sourceDir, "rw")) {
            apk.setLength(1572864);
        }
        pi.applicationInfo.installLocation = PackageInfo.INSTALL_LOCATION_AUTO;
        shadowOf(pm).installPackage(pi);
        // Every package gets the activity pkg.Main; only the category of its filter differs.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // CATEGORY_LAUNCHER makes the package launchable; with CATEGORY_DEFAULT it has no launcher
        // entry, and the installed list leaves it out.
        filter.addCategory(launchable ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** A real APK made by aapt on the device's storage. */
    private static File apk(String pkg, String version) throws Exception {
        // The manifest goes into its own temp directory, and the APK goes to Download on external
        // storage, where the scan finds it.
        File manifest = new File(Files.createTempDirectory(pkg).toFile(), "AndroidManifest.xml");
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/" + pkg + ".apk");
        apk.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(), String.format("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"%s\" "
                + "android:versionName=\"%s\"><application android:label=\"%s\"/></manifest>", pkg, version, pkg.substring(12)));
        // aapt package -f overwrites, -M names the manifest, -I links against the framework
        // resources and -F writes the APK; inheritIO shows its output, and a non-zero exit fails
        // the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Checks the MIME type of the next started intent and returns its action and data as one
     * string, e.g. ACTION_VIEW followed by a file URI.
     */
    private String started(String type) {
        Intent i = started();
        assertEquals(type, i.getType());
        return i.getAction() + " " + i.getDataString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getView with no convertView inflates a new row for the position, whether or not the ListView
     * has laid it out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks the latest alert's positive button, then idles the main looper so the work the click
     * posted has run before the checks.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridCountsOpenTasksAndOpensEachScreen() throws Exception {
        // One download and one update for each status; the update packages differ only in name.
        MarketProvider provider = new MarketProvider();
        for (int status : new int[] {1, 3, 4, 6}) { // 1 downloading and 3 paused count
            App download = new App();
            download.setPackageName("org.example.d" + status);
            download.setDownloadStatus(status);
            provider.addDownload(download);
            AppUpdateInfo update = new AppUpdateInfo();
            update.setPackageName("org.example.u" + status);
            provider.addUpdate(update);
        }
        // Ignoring u1 and u3 leaves u4 and u6 to count.
        provider.setUpdateIgnored(1, "org.example.u1");
        provider.setUpdateIgnored(1, "org.example.u3");

        Intent intent = new Intent(app, MarketHomeActivity.class).putExtra("current_host", 4);
        MarketHomeActivity home = Robolectric.buildActivity(MarketHomeActivity.class, intent).setup().get();
        ViewGroup grid = (ViewGroup) home.getCurrentActivity().findViewById(R.id.grid_view);
        // The counts load after the grid, so the wait needs the five tiles and the download tile's
        // 2, which comes from statuses 1 and 3.
        StandIns.waitUntil(() -> grid.getChildCount() == 5 && "2".equals(text(grid.getChildAt(0), R.id.num)));
        assertEquals("2", text(grid.getChildAt(1), R.id.num)); // 4 updates, 2 ignored
        // The installed tile shows no count badge, and its label is compared with a literal string
        // rather than a resource.
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.num_bg).getVisibility());
        assertEquals("已安装", text(grid.getChildAt(2), R.id.manage_text));

        // screens lists the tiles in grid order, one per child index.
        Class<?>[] screens = {DownloadTaskListActivity.class, UpdateListActivity.class, InstalledAppListActivity.class,
                ApkScanListActivity.class, MyStarredAppActivity.class};
        for (int i = 0; i < screens.length; i++) {
            grid.getChildAt(i).findViewById(R.id.manage_image).performClick();
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
    }

    @Test
    public void installedAppsListsLaunchableUserAppsWithTheirActions() throws Exception {
        LoginServiceStandIn.connect(app); // as the start does: its package comes before these
        // A plain launchable app, one on external storage with no version name, one with no
        // launcher activity and a system app; only the first two may be listed.
        install("org.example.notes", "2.1", 0, true);
        install("org.example.shelf", null, ApplicationInfo.FLAG_EXTERNAL_STORAGE, true);
        install("org.example.service", "1.0", 0, false);
        install("org.example.system", "1.0", ApplicationInfo.FLAG_SYSTEM, true);

        InstalledAppListActivity a = Robolectric.buildActivity(InstalledAppListActivity.class,
                new Intent(app, InstalledAppListActivity.class)).setup().get();
        // The list is ready once the progress view is gone.
        StandIns.waitUntil(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        ListView list = (ListView) a.findViewById(R.id.list);
        View notes = null, shelf = null;
        // Other installed packages may also be listed, so every position is checked and the two
        // rows are picked out by label.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            assertFalse(text(row, R.id.name).matches("service|system"));
            notes = "notes".equals(text(row, R.id.name)) ? row : notes;
            shelf = "shelf".equals(text(row, R.id.name)) ? row : shelf;
        }
        // 1.50MB comes from the 1572864-byte file that install() wrote.
        assertEquals("1.50MB", text(notes, R.id.size));
        assertEquals("2.1", text(notes, R.id.version));
        // The row shows 1.0 for shelf, which was installed with a null versionName.
        assertEquals("1.0", text(shelf, R.id.version));
        // The move action follows FLAG_EXTERNAL_STORAGE: an app without it offers the SD card, an
        // app with it offers internal memory.
        assertEquals(a.getString(R.string.move_to_sdcard), text(notes, R.id.bottom_text_right));
        assertEquals(a.getString(R.string.move_to_memory), text(shelf, R.id.bottom_text_right));

        // Tapping the row body shows the panel; left launches the app, the action button
        // uninstalls it and right opens its system details settings.
        notes.findViewById(R.id.list_item).performClick();
        assertEquals(View.VISIBLE, notes.findViewById(R.id.bottom_action_panel).getVisibility());
        notes.findViewById(R.id.bottom_action_left).performClick();
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), started().getComponent());
        notes.findViewById(R.id.actionOneContainer).performClick();
        // started(null) also checks that these intents carry no MIME type.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE + " package:org.example.notes", started(null));
        notes.findViewById(R.id.bottom_action_right).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:org.example.notes", started(null));
    }

    @Test
    public void apkScanGroupsStoredApksAndInstallsOrDeletesThem() throws Exception {
        // Registers MediaStoreStandIn under the media authority, which the scan queries for stored
        // files.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // same matches its installed version, newer is stored at 2.0 while 1.0 is installed, and
        // fresh is not installed at all.
        File same = apk("org.example.same", "1.0"), newer = apk("org.example.newer", "2.0"), fresh = apk("org.example.fresh", "1.0");
        // A file named like an APK but with invalid content; it must not become a row.
        Files.writeString(new File(same.getParent(), "broken.apk").toPath(), "not an apk");
        install("org.example.same", "1.0", 0, true);
        install("org.example.newer", "1.0", 0, true);

        ApkScanListActivity a = Robolectric.buildActivity(ApkScanListActivity.class,
                new Intent(app, ApkScanListActivity.class)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        StandIns.waitUntil(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Three rows: the invalid file is left out.
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0), second = row(list, 1);
        assertEquals("same", text(first, R.id.name));
        // Row 0 heads the installed group with one APK and no install action; row 1 heads the
        // not-installed group with two, so an APK newer than the installed version also counts as
        // not installed.
        assertEquals(a.getString(R.string.has_install_title, 1), text(first, R.id.header_text));
        assertEquals(View.GONE, first.findViewById(R.id.actionTwoContainer).getVisibility());
        assertEquals(a.getString(R.string.no_install_title, 2), text(second, R.id.header_text));
        // Clicking an installed APK's row launches that package.
        list.performItemClick(first, 0, 0);
        assertEquals("org.example.same", started().getComponent().getPackageName());

        // The order inside the not-installed group isn't fixed, so fresh is found by name at
        // position 1 or 2.
        int freshAt = "fresh".equals(text(second, R.id.name)) ? 1 : 2;
        row(list, freshAt).findViewById(R.id.actionTwoContainer).performClick();
        // Its install action starts ACTION_VIEW on the file URI with the package-archive MIME
        // type.
        assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(fresh), started("application/vnd.android.package-archive"));
        // the installer installs it and the system tells the app's receiver; with the setting on, the APK goes
        Utils.setRemoveInstalledPackage(app, true);
        // The package is installed from the file's own archive info, and the receiver is then
        // called directly with the package-added intent.
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo(fresh.getPath(), 0));
        new PackageInfoBroadcast().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.fresh")));
        // With removal on, the receiver deletes the APK, its row goes, and two rows remain.
        StandIns.waitUntil(() -> !fresh.exists() && list.getAdapter().getCount() == 2);

        // Row 1 is now newer; its first action deletes the file once the dialog is confirmed.
        row(list, 1).findViewById(R.id.actionOneContainer).performClick();
        confirm();
        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getCount());

        // A newly stored APK shows only after refresh; delete_all then removes every stored APK
        // and brings up the empty view.
        File later = apk("org.example.later", "1.0");
        a.findViewById(R.id.refresh).performClick();
        StandIns.waitUntil(() -> list.getAdapter().getCount() == 2);
        a.findViewById(R.id.delete_all).performClick();
        StandIns.waitUntil(() -> a.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertFalse(same.exists() || later.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void starredAppsListOpenAndRemoveTheUsersFavourites() throws Exception {
        StandIns.startMarket();
        // favourites() stars 1001 and 1002 for a new user, who then becomes the logged-in user.
        String user = favourites(1001, 1002);
        Utils.setLoginName(app, user);
        // Installed here so the row of the second favourite shows installed and launches the
        // package.
        install("org.example.calc", "2.0.1", 0, true);
        MyStarredAppActivity a = Robolectric.buildActivity(MyStarredAppActivity.class,
                new Intent(app, MyStarredAppActivity.class)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        StandIns.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Pocket Notes", text(row(list, 0), R.id.name));

        // come_from counts from 1: position 1 gives favorite@2.
        list.performItemClick(row(list, 1), 1, 1);
        Intent detail = started();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1002, ((App) detail.getParcelableExtra("app")).getAppId());
        assertEquals("favorite@2", detail.getStringExtra("come_from"));
        // A new view is fetched after the click, so the label reflects the adapter's current
        // state.
        View calc = row(list, 1);
        assertEquals(a.getString(R.string.package_status_installed), text(calc, R.id.actionTwo_text));
        calc.findViewById(R.id.actionTwoContainer).performClick();
        assertEquals("org.example.calc", started().getComponent().getPackageName());

        // Removing row 0 after the dialog drops it from the list, shows a toast and deletes the
        // star on the server, which StandIns.market reads back.
        row(list, 0).findViewById(R.id.actionOneContainer).performClick();
        confirm();
        StandIns.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(a.getString(R.string.delete_favorite_success), ShadowToast.getTextOfLatestToast());
        assertFalse(StandIns.market("/m2/favorites/" + user).contains("Pocket Notes"));
    }

    /** A new user of the market stand-in who has starred the apps; the user's name. */
    private static String favourites(int... ids) throws Exception {
        StandIns.startMarket();
        // System.nanoTime gives a name that no earlier test used, so the user starts with no
        // favourites.
        String user = "star" + System.nanoTime();
        for (int id : ids) {
            // One POST per id, with a JSON body of the app id and an empty phone number; each must
            // answer 200.
            HttpURLConnection c = (HttpURLConnection) new URL("http://apps.store.example/m2/favorites/" + user
                    + "?method=post").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"app_id\":" + id + ",\"phone_number\":\"\"}").getBytes());
            assertEquals(200, c.getResponseCode());
        }
        return user;
    }

    @Test
    public void starredAppsWithoutLoginShowTheEmptyStateAndLoadOnceSignedIn() throws Exception {
        // noUser is the logged-out name, so the screen opens on its empty state with a literal
        // toast.
        Utils.setLoginName(app, "noUser");
        ActivityController<MyStarredAppActivity> screen = Robolectric.buildActivity(MyStarredAppActivity.class,
                new Intent(app, MyStarredAppActivity.class)).setup();
        MyStarredAppActivity a = screen.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_favorite).getVisibility());
        assertEquals("没有登录，暂无收藏！", ShadowToast.getTextOfLatestToast());

        // signed in meanwhile: coming back to the screen loads the list
        Utils.setLoginName(app, favourites(1001));
        // Pausing and resuming makes the screen read the login name again, and the list then loads
        // the one starred app.
        screen.pause().resume();
        ListView list = (ListView) a.findViewById(R.id.list);
        StandIns.waitUntil(() -> list.getAdapter().getCount() == 1);
    }
}
