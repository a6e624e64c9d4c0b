// Stand-in for the phone's package installer and primary storage (see the class comment below).
package com.android.installer_standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/**
 * Stand-in for the phone's package installer and its primary storage volume, under Robolectric:
 * the market hands an APK to the installer with an ACTION_VIEW file:// intent, and this side of the
 * phone installs what is in the file and tells the apps, as the system does.
 */
public final class InstallerStandIn {

    private InstallerStandIn() {
    }

    /** Mounts Robolectric's external storage directory as the primary volume StorageManager lists; returns it. */
    public static File mountStorage(Context context) {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        StorageVolume volume = new StorageVolume("emulated;0", dir, dir, "Internal storage", true, false, true,
                false, false, 0, UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED);
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
        return dir;
    }

    /**
     * Takes the install intent the app started last and installs its APK; returns the package name, or null
     * when there was no install intent or no readable APK.
     */
    public static String install(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || !"application/vnd.android.package-archive".equals(intent.getType())) {
            return null;
        }
        return install(app, intent.getData().getPath());
    }

    /**
     * Installs the package read from an APK file (as pm install does), with its activities and their intent
     * filters (so its launcher activity starts it), and sends PACKAGE_ADDED.
     */
    public static String install(Application app, String path) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            return null;
        }
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        shadowOf(pm).installPackage(info);
        try {
            for (PackageParser.Activity a : new PackageParser().parsePackage(new File(path), 0).activities) {
                shadowOf(pm).addActivityIfNotPresent(a.getComponentName());
                for (IntentFilter filter : a.intents) {
                    shadowOf(pm).addIntentFilterForActivity(a.getComponentName(), filter);
                }
            }
        } catch (PackageParser.PackageParserException e) {
            throw new IllegalStateException(e);
        }
        send(app, Intent.ACTION_PACKAGE_ADDED, info.packageName);
        return info.packageName;
    }

    /** Uninstalls a package and sends PACKAGE_REMOVED, as the phone's settings do. */
    public static void uninstall(Application app, String packageName) {
        shadowOf(app.getPackageManager()).deletePackage(packageName);
        send(app, Intent.ACTION_PACKAGE_REMOVED, packageName);
    }

    /**
     * The system hands a package broadcast to a new instance of each manifest receiver whose filter matches
     * it. (Robolectric registers manifest receivers without their data schemes, so its sendBroadcast misses them:
     * robolectric#4001.)
     */
    private static void send(Application app, String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
