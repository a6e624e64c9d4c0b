/*
 * Exercises DownloadLoaderManager, AndroidUtil.install and the package-change handling through a
 * DownloadSupport rule. The rule supplies the app context, market apps, the apps directory and
 * each package's row status. A handler registered before each test records every status message
 * the manager sends as "what package", and tests wait on these strings. Covered are the limit of
 * two running downloads, resuming from a temp file, a server that ignores Range and fallback to
 * the tp link. Also covered are handing the APK to the installer, re-downloading a missing APK,
 * and what install and uninstall change.
 */
package com.torvatix.utils;

import static com.torvatix.DownloadSupport.served;
import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.installer_standin.InstallerStandIn;
import com.torvatix.DownloadSupport;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.activity.AppDetailActivity;
import com.torvatix.core.model.App;
import com.torvatix.provider.MarketProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download engine, the hand-over to the package installer, and what the app does on package changes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndInstallTest {

    @Rule
    public final DownloadSupport mPhone = new DownloadSupport();
    /**
     * getInstance returns one shared manager, and downloadThreadMap is static, so both outlive a
     * single test.
     */
    private final DownloadLoaderManager mManager = DownloadLoaderManager.getInstance();
    private final List<String> mMessages = new ArrayList<>();

    @Before
    public void listen() {
        // The callback runs on the main looper, appends the message and returns true, so no
        // further handling follows.
        mManager.registerForDownloadStuatus(new Handler(Looper.getMainLooper(), m -> {
            mMessages.add(m.what + " " + ((App) m.obj).getPackageName());
            return true;
        }));
    }

    private File file(App app, String suffix) {
        // A download is written as the package name plus ".apk.tmp" and lands as the package name
        // plus ".apk" in the apps directory.
        return new File(mPhone.apps, app.getPackageName() + suffix);
    }

    @Test
    public void twoDownloadsRunAtOnceTheThirdWaitsAndEachLandsAsApk() throws Exception {
        App[] apps = {mPhone.marketApp(1001), mPhone.marketApp(1002), mPhone.marketApp(1003)};
        for (App a : apps) {
            // All three start at once, but only two get a thread in downloadThreadMap, and
            // org.example.torch sits at status 2.
            mManager.startDownLoad(mPhone.app, a, "test@1");
        }
        assertEquals(2, DownloadLoaderManager.downloadThreadMap.size());
        assertEquals(2, mPhone.status("org.example.torch"));
        for (App a : apps) {
            // For each app, messages 7 and 6 must both arrive and the row must reach status 4. The
            // file must match the served bytes, and no temp file may remain.
            waitUntil(() -> mMessages.contains("7 " + a.getPackageName()));
            assertTrue(mMessages.contains("6 " + a.getPackageName()));
            assertEquals(4, mPhone.status(a.getPackageName()));
            assertArrayEquals(served(a.getApk()), Files.readAllBytes(file(a, ".apk").toPath()));
            assertFalse(file(a, ".apk.tmp").exists());
        }
        // Besides the per-app messages, an 11 for org.example.torch and at least one message with
        // what 100 must have been sent.
        assertTrue(mMessages.contains("11 org.example.torch"));
        assertTrue(mMessages.stream().anyMatch(m -> m.startsWith("100 ")));
    }

    @Test
    public void pausedDownloadResumesFromTheBytesItHas() throws Exception {
        App app = mPhone.marketApp(1004);
        byte[] whole = served(app.getApk());
        // what a pause left: the first part in the temp file, the row paused
        mPhone.apps.mkdirs();
        // The first 20000 bytes sit in the temp file with the row at status 3; after the start,
        // the finished file must equal the whole APK.
        Files.write(file(app, ".apk.tmp").toPath(), Arrays.copyOf(whole, 20000));
        app.setDownloadStatus(3);
        new MarketProvider().addDownload(app);
        mManager.startDownLoad(mPhone.app, app, "manage_download@1");
        waitUntil(() -> mMessages.contains("7 " + app.getPackageName()));
        assertArrayEquals(whole, Files.readAllBytes(file(app, ".apk").toPath()));
    }

    @Test
    public void aResumedDownloadWhoseServerSendsTheWholeFileStartsItAgain() throws Exception {
        App app = mPhone.marketApp(1004);
        byte[] whole = served(app.getApk());
        // a server that ignores Range and always answers 200 with the whole file
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Every request, with or without Range, gets status 200 and the full length.
            x.sendResponseHeaders(200, whole.length);
            x.getResponseBody().write(whole);
            x.close();
        });
        server.start();
        try {
            app.setApk("http://127.0.0.1:" + server.getAddress().getPort() + "/whole.apk");
            mPhone.apps.mkdirs();
            Files.write(file(app, ".apk.tmp").toPath(), Arrays.copyOf(whole, 20000));
            app.setDownloadStatus(3);
            new MarketProvider().addDownload(app);
            mManager.startDownLoad(mPhone.app, app, "manage_download@1");
            // The wait ends on message 7 or 5, yet the file must be the whole APK; appending the
            // full body to the 20000 kept bytes would make it 20000 bytes too long.
            waitUntil(() -> mMessages.contains("7 " + app.getPackageName()) || mMessages.contains("5 " + app.getPackageName()));
            assertArrayEquals(whole, Files.readAllBytes(file(app, ".apk").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void apkLinkFailingIsRetriedThenTheTpApkLinkIsUsed() throws Exception {
        App app = mPhone.marketApp(1005);
        String good = app.getApk();
        // The apk link is made to fail while the tp link points at the good file; the finished
        // file must equal what the good link serves.
        app.setTpApk(good);
        app.setApk(good.replace(".apk", "-gone.apk"));
        mManager.startDownLoad(mPhone.app, app, "test@1");
        waitUntil(() -> mMessages.contains("7 " + app.getPackageName()));
        assertArrayEquals(served(good), Files.readAllBytes(file(app, ".apk").toPath()));
    }

    private static int installs() {
        try {
            // Pulls the number after "installs": out of the state text. If the key is missing the
            // text stays unchanged, parseInt throws, and the failure is rethrown as
            // IllegalStateException.
            return Integer.parseInt(StandIns.market("/stub/state").replaceAll(".*\"installs\":(\\d+).*", "$1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void apkGoesToTheInstallerAndTheInstallIsReported() throws Exception {
        App app = mPhone.downloaded(2005);
        int before = installs();
        // install must start ACTION_VIEW on the file URI of the APK in the apps directory, with
        // the package-archive MIME type.
        AndroidUtil.install(app, mPhone.app, new Handler(Looper.getMainLooper()), "manage_download@1");
        Intent[] intent = new Intent[1];
        // The started intent is only peeked, so it stays queued.
        waitUntil(() -> (intent[0] = shadowOf(mPhone.app).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, intent[0].getAction());
        assertEquals("file://" + file(app, ".apk").getAbsolutePath(), intent[0].getDataString());
        assertEquals("application/vnd.android.package-archive", intent[0].getType());
        // After InstallerStandIn.install reports the package, the package manager holds it at the
        // app's version code, and the install count then rises by one.
        assertEquals(app.getPackageName(), InstallerStandIn.install(mPhone.app));
        assertEquals(Integer.parseInt(app.getVersionCode()),
                mPhone.app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        waitUntil(() -> installs() == before + 1);
    }

    @Test
    public void missingApkOffersToDownloadItAgain() throws Exception {
        App app = mPhone.downloaded(2006);
        // With the APK deleted, the detail screen's middle button still ends up tagged
        // INSTALL_APP. Tapping it shows a dialog whose positive button downloads again, until the
        // file reaches the app's size and the row reaches status 4.
        file(app, ".apk").delete();
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, new Intent(mPhone.app, AppDetailActivity.class)
                .putExtra("app", app).putExtra("come_from", "recommend_featured@1")).setup().get();
        waitUntil(() -> "INSTALL_APP".equals(String.valueOf(detail.findViewById(R.id.middle_btn).getTag())));
        detail.findViewById(R.id.middle_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> file(app, ".apk").length() == app.getSize() && mPhone.status(app.getPackageName()) == 4);
    }

    /** The last package.change the open screens were sent: "package status". */
    private String lastChange() {
        // Walks every recorded broadcast and keeps the last package.change as "package status", or
        // null if none was sent.
        String last = null;
        for (Intent i : shadowOf(mPhone.app).getBroadcastIntents()) {
            if ("com.torvatix.action.package.change".equals(i.getAction())) {
                last = i.getStringExtra("package_name") + " " + i.getIntExtra("status", -1);
            }
        }
        return last;
    }

    @Test
    public void packageChangesReachTheInstalledListTheScreensTheApkAndTheDownloadRow() throws Exception {
        App app = mPhone.downloaded(2003);
        String name = app.getPackageName();
        // With remove-installed on, a finished install must set install status 1, send "name 1"
        // and delete the APK.
        Utils.setRemoveInstalledPackage(mPhone.app, true);
        AndroidUtil.install(app, mPhone.app, new Handler(Looper.getMainLooper()), "test@1");
        waitUntil(() -> InstallerStandIn.install(mPhone.app) != null);
        CurrentAppsInstallData installed = CurrentAppsInstallData.getInstance(mPhone.app);
        waitUntil(() -> installed.getInstallStatus(name) == 1 && (name + " 1").equals(lastChange()) && !file(app, ".apk").exists());

        // Uninstalling sets install status 0 and sends "name 0", while the download row stays at
        // status 4.
        InstallerStandIn.uninstall(mPhone.app, name);
        waitUntil(() -> installed.getInstallStatus(name) == 0 && (name + " 0").equals(lastChange()));
        assertEquals(4, mPhone.status(name));
    }
}
