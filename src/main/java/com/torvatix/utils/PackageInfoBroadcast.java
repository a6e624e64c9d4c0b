/*
 * Receives package add, remove and replace broadcasts and keeps the market's state in step with
 * them. It refreshes the installed-app snapshot in CurrentAppsInstallData, then rebroadcasts the
 * change under the app's own actions with the package name and status. On add it also deletes the
 * downloaded APK; on a full removal it resets download and update status in MarketProvider. Two
 * static helpers remove this app's home-screen shortcut or look for it by its label.
 */
package com.torvatix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.torvatix.provider.MarketProvider;

public class PackageInfoBroadcast extends BroadcastReceiver {

    /**
     * 接收Intent.ACTION_PACKAGE_ADDED,Intent.ACTION_PACKAGE_REMOVED,
     * Intent.ACTION_PACKAGE_REPLACED,Intent.ACTION_PACKAGE_DATA_CLEARED.
     * 
     */
    @Override
    public void onReceive(Context mContext, Intent intent) {
        // The data string has the form package:name, so the text after the first colon is the
        // package name; for example, package:a.b gives a.b.
        String receivePackName = intent.getDataString().split(":")[1];
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // refresh installed app data
            CurrentAppsInstallData.getInstance(mContext).updateCurrurntMobileApps(mContext);

            // app installed, broadcast the package change
            mContext.sendBroadcast(new Intent(Constant.Action.PACKAGE_CHANGE).putExtra(
                    "package_name", receivePackName).putExtra(
                    "status", Constant.PackageInstallStatus.INSTALLED));

            // Deletion comes last, after the snapshot is refreshed and listeners have been told
            // about the install.
            AndroidUtil.deleteApkFileAfterInstall(mContext, receivePackName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // An update's removal (replacing) leaves the app installed; ADDED follows it.
            // refresh installed app data
            CurrentAppsInstallData.getInstance(mContext).updateCurrurntMobileApps(mContext);

            // app uninstalled, broadcast the package change
            mContext.sendBroadcast(new Intent(Constant.Action.PACKAGE_CHANGE).putExtra(
                    "package_name", receivePackName).putExtra(
                    "status", Constant.PackageInstallStatus.NOT_INSTALLED));

            // app uninstalled,change download state
            new MarketProvider().setDownloadStatus(Constant.DownloadConstants.DONE,
                    receivePackName);
            // Update status is reset only for packages UpdateAppManager reports as having an
            // update, while download status is reset on every full removal.
            if (UpdateAppManager.getInstance().isAppUpdate(receivePackName)) {
                new MarketProvider().setUpdateStatus(Constant.DownloadConstants.DONE,
                        receivePackName);
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            // app updated, broadcast the replacement
            mContext.sendBroadcast(new Intent(Constant.Action.PACKAGE_REPLACED).putExtra(
                    "package_name", receivePackName));
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
        }

    }

    public static void delShortcut(Context cx) {
        // The launcher removes a shortcut matching the name and launch intent put below. Any
        // exception is swallowed, so the caller cannot tell whether the broadcast was sent.
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        try {
            PackageManager pm = cx.getPackageManager();
            String title = pm.getApplicationLabel(
                    pm.getApplicationInfo(cx.getPackageName(), PackageManager.GET_META_DATA))
                    .toString();
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            Intent shortcutIntent = cx.getPackageManager()
                    .getLaunchIntentForPackage(cx.getPackageName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            cx.sendBroadcast(shortcut);
        } catch (Exception e) {

        }
    }

    public static boolean hasShortcut(Context cx) {
        boolean result = false;
        try {
            PackageManager pm = cx.getPackageManager();
            String title = pm.getApplicationLabel(
                    pm.getApplicationInfo(cx.getPackageName(), PackageManager.GET_META_DATA))
                    .toString();
            Uri CONTENT_URI;
            // SDK levels below FROYO query the launcher authority and all later ones the launcher2
            // authority; if the query returns null or throws, the result stays false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                CONTENT_URI = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
            } else {
                CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
            }

            // Matching is by title only, so any shortcut carrying the same label counts as
            // present.
            Cursor c = cx.getContentResolver().query(CONTENT_URI, null, "title=?",
                    new String[] { title }, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    result = true;
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
