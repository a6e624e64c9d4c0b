package com.torvatix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torvatix.Phone;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Advertisement;
import com.torvatix.core.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

/** Each setting of the settings screen, read where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingReadersTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private static App app(long id, String packageName, String versionCode, long size) {
        App app = new App();
        app.setAppId(id);
        app.setPackageName(packageName);
        app.setVersionCode(versionCode);
        app.setSize(size);
        app.setApk("http://apps.market.example/apk/" + packageName + "-" + versionCode + ".apk");
        app.setDownloadStatus(6);
        return app;
    }

    /** Downloads the app on Wi-Fi and returns the intent it then started, waiting for one at most 20 s. */
    private Intent downloadOnWifi(App app) throws Exception {
        StandIns.startMarket();
        Phone.network(true);
        Phone.volume("phone", false);
        DownloadLoaderManager.getInstance().startDownLoad(mApp, app, "home");
        Intent[] started = new Intent[1];
        StandIns.waitUntil(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void downloadToInstallHandsTheApkToTheInstallerAndReportsIt() throws Exception {
        Utils.setDownloadToInstall(mApp, true);
        int before = Phone.marketCount("installs");
        Intent install = downloadOnWifi(app(1001, "org.example.notes", "3", 30000));

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(AndroidUtil.getApkFile(mApp, "org.example.notes").getPath(), install.getData().getPath());
        StandIns.waitUntil(() -> Phone.marketCount("installs") == before + 1);
    }

    @Test
    public void autoCheckUpdateInstallsTheMarketsOwnDownloadOnWifi() throws Exception {
        Utils.setAutoCheckUpdateMode(mApp, true);
        Intent install = downloadOnWifi(app(1, "com.torvatix", "2", 60000));

        assertEquals(AndroidUtil.getApkFile(mApp, "com.torvatix").getPath(), install.getData().getPath());
    }

    @Test
    public void removeApkAfterInstallDeletesItWhenThePackageIsAdded() throws Exception {
        Phone.volume("phone", false);
        File apk = AndroidUtil.getApkFile(mApp, "org.example.calc");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.calc"));
        // Robolectric registers the manifest's receivers with their actions only, so a package: broadcast
        // misses them; the declared receiver is registered here with its filter as the manifest gives it
        IntentFilter declared = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        declared.addDataScheme("package");
        mApp.registerReceiver(new PackageInfoBroadcast(), declared);

        mApp.sendBroadcast(added);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertTrue(apk.exists());

        Utils.setRemoveInstalledPackage(mApp, true);
        mApp.sendBroadcast(added);
        StandIns.waitUntil(() -> !apk.exists());
    }

    @Test
    public void trafficLimitAsksBeforeALargerDownloadOnMobileData() {
        Phone.network(false);
        DownloadLoaderManager manager = DownloadLoaderManager.getInstance();
        App app = app(1003, "org.example.torch", "1", 6 * 1024 * 1024);
        app.setApk(null);

        Utils.setTrafficUpLimit(mApp, 5);
        manager.startDownLoad(mApp, app, "home");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.wifi_tip_content), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(DownloadLoaderManager.downloadThreadMap.containsKey("org.example.torch"));

        ShadowAlertDialog.reset();
        Utils.setTrafficUpLimit(mApp, 10);
        manager.startDownLoad(mApp, app, "home");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(DownloadLoaderManager.downloadThreadMap.containsKey("org.example.torch"));
        manager.removeThreadAndCheckPendingList("org.example.torch");
    }

    @Test
    public void saveTrafficFetchesNoBannersOnMobileData() throws Exception {
        StandIns.startMarket();
        Utils.setSaveTrafficMode(mApp, true);
        ArrayList<?>[] ads = new ArrayList<?>[1];
        DataRequestManager requester = new DataRequestManager(mApp);
        requester.register(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData().containsKey("advertisementList")) {
                    ads[0] = (ArrayList<?>) msg.getData().getSerializable("advertisementList");
                }
            }
        });

        Phone.network(false);
        requester.requestAdvertisement("http://apps.store.example/m2/ads");
        StandIns.waitUntil(() -> ads[0] != null);
        assertFalse(ads[0].isEmpty());
        for (Object ad : ads[0]) {
            assertNull(((Advertisement) ad).getFeaturedIconPath());
        }

        ads[0] = null;
        Phone.network(true);
        requester.requestAdvertisement("http://apps.store.example/m2/ads");
        StandIns.waitUntil(() -> ads[0] != null);
        for (Object ad : ads[0]) {
            assertTrue(new File(((Advertisement) ad).getFeaturedIconPath()).length() > 0);
        }
    }
}
