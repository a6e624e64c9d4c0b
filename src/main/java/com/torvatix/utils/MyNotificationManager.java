/*
 * A process-wide singleton that posts the status-bar notifications for app installs and tracks
 * which apps are installing. installingNotification shows an in-progress notice and records the
 * app. The success and failure methods post a notice whose tap opens or reinstalls the app, and
 * drop the app from the list by package name. Every notice uses the app id cast to int as its id,
 * so a later notice for the same app replaces the earlier one.
 */
package com.torvatix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.model.App;

import java.util.ArrayList;

public class MyNotificationManager {
    public static final String TAG = "MyNotificationManager";
    /**
     * Created eagerly when the class loads; the private constructor leaves
     * getMyNotificationManager as the only way to reach it.
     */
    private static MyNotificationManager mMyNotificationManager = new MyNotificationManager();
    /**
     * Apps with an install in progress, read by isInInstall and removeNotify; entries leave only
     * through the success or failure paths, not through cancelInstallNotification.
     */
    private ArrayList<App> mInstallingApps = new ArrayList<App>();

    private MyNotificationManager() {
    }

    public static MyNotificationManager getMyNotificationManager() {
        return mMyNotificationManager;
    }

    public void installingNotification(Context context, App app) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.torvatix_icon,
                app.getName(), System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, app.getName(), app.getName() + "正在安装中...",
                null);
        // The long id is narrowed to int by keeping its low 32 bits; for example, 4294967297
        // becomes 1.
        nm.notify((int) app.getAppId(), notification);

        // contains relies on App.equals, while later removal matches by package name.
        if (!mInstallingApps.contains(app)) {
            mInstallingApps.add(app);
        }
    }

    public void cancelInstallNotification(Context context, long id) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int) id);
    }

    public void installSuccessNotification(Context context, String appName, String packageName,
            Intent pendIntent, long id) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification myNoti = new Notification(R.drawable.torvatix_icon, appName,
                System.currentTimeMillis());
        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
        // This sets flags on the caller's Intent itself. The id doubles as the PendingIntent
        // request code, and FLAG_UPDATE_CURRENT lets a later notice for the same id replace the
        // extras.
        pendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) id, pendIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        myNoti.setLatestEventInfo(context, appName, appName + "已安装，点击打开", contentIntent);
        nm.notify((int) id, myNoti);
        removeInstallApp(packageName);
    }

    public void installFailNotification(Context context, String appName, String packageName,
            Intent intent, long id) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification myNoti = new Notification(R.drawable.torvatix_icon, appName,
                System.currentTimeMillis());
        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        myNoti.setLatestEventInfo(context, appName, appName + "安装失败，点击重安装", contentIntent);
        nm.notify((int) id, myNoti);
        removeInstallApp(packageName);
        // Only the failure path notifies the listener; the success path never calls installOver.
        if (mInstallListener != null){
            mInstallListener.installOver(packageName);
        }

        try {
            // When forced updating is on and the failed package is this app itself, a toast is
            // shown and the process is ended shortly after.
            if (Constant.IS_FORCE_UPDATE
                    && packageName.equals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName)) {
                Toast.makeText(context, "安装失败", Toast.LENGTH_LONG).show();
                // Killed once the long toast has been shown.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 3500);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isInInstall(String packageName) {
        // Linear scan by package name; the first match decides.
        for (int i = 0; i < mInstallingApps.size(); i++) {
            if (mInstallingApps.get(i).getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void removeInstallApp(String packageName) {
        for (int i = 0; i < mInstallingApps.size(); i++) {
            if (mInstallingApps.get(i).getPackageName().equals(packageName)) {
                // Only the first entry with that package is removed, so a second entry for the
                // same package would remain.
                mInstallingApps.remove(i);
                break;
            }
        }
    }

    public void removeNotify(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notices of all tracked apps but leaves the list intact, so isInInstall still
        // reports those apps.
        for (int i = 0; i < mInstallingApps.size(); i++) {
            nm.cancel((int) mInstallingApps.get(i).getAppId());
        }
    }

    private MyNotificationManager.SystemInstallListener mInstallListener;
    public interface SystemInstallListener{
        public void installOver(String packageName);
    }
    
    public void setInstallListener(MyNotificationManager.SystemInstallListener listener){
        this.mInstallListener = listener;
    }

}
