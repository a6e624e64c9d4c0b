/*
 * Resets process-wide state at the start of each test, because Robolectric creates a new
 * Application per test while the app's singletons and static collections stay in the same JVM.
 * onCreate first opens the declared provider, then empties the download and update tables and
 * clears the caches, the forced-update flag and the download manager's lists; the lifecycle hooks
 * stay empty.
 */
package com.torvatix;

import android.app.Application;

import com.torvatix.core.DataRequestManager;
import com.torvatix.provider.MarketDbHelper;
import com.torvatix.provider.MarketProvider;
import com.torvatix.utils.Constant;
import com.torvatix.utils.CurrentAppsInstallData;
import com.torvatix.utils.DownloadLoaderManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Host set-up (robolectric.properties): each test is a new start of a newly installed app. As on a
 * phone, the declared content provider exists before the app runs (the app also uses plain
 * MarketProviders that rely on the declared one having opened market.db). The app's classes and
 * singletons stay loaded from test to test, and so does the database they opened: a new install
 * finds it empty, the process-wide caches of installed packages and phone data are refilled, no
 * forced update is pending, and the download manager has no screens or downloads of the old start.
 */
public class TestHostApplication extends Application implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Acquiring and releasing a client makes the provider exist before the tables below are
        // touched.
        getContentResolver().acquireContentProviderClient(MarketProvider.AUTHORITY).close();
        MarketDbHelper.getInstance(this).getWritableDatabase().execSQL("delete from download");
        MarketDbHelper.getInstance(this).getWritableDatabase().execSQL("delete from update_tab");
        // Nulling the private singleton field and clearing the two static lists drops the
        // installed-package data of the previous test.
        ReflectionHelpers.setStaticField(CurrentAppsInstallData.class, "singleton", null);
        CurrentAppsInstallData.mAllApps.clear();
        CurrentAppsInstallData.mAllNormalApps.clear();
        ReflectionHelpers.setStaticField(DataRequestManager.class, "mPhoneInfoHashMap", null);
        Constant.IS_FORCE_UPDATE = false;
        DownloadLoaderManager downloads = DownloadLoaderManager.getInstance();
        // mHandlers is private, so it is reached by reflection; the manager singleton itself is
        // kept and only its lists are emptied.
        ReflectionHelpers.<List<?>>getField(downloads, "mHandlers").clear();
        DownloadLoaderManager.mPendingTaskList.clear();
        DownloadLoaderManager.downloadThreadMap.clear();
    }

    /**
     * No per-test hooks are needed; all resetting happens in onCreate.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
