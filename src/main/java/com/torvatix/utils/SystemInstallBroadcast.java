/*
 * Handles the app's own install-result broadcast. It refreshes the installed-app snapshot and
 * clears the in-progress notice for the install id. It then posts either a success notice that
 * opens the app or a failure notice that reinstalls from the APK path.
 */
package com.torvatix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class SystemInstallBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constant.INSTALL_CAST.INSTALL_BROADCAST_ACTION.equals(intent.getAction())) {
            boolean isInstallSucess = intent.getBooleanExtra("install_status",
                    false);
            String apkPath = intent.getStringExtra("install_apk_path");
            String packageName = intent.getStringExtra("install_package_name");
            String appName = intent.getStringExtra("install_app_name");
            // Defaults to 0 when the extra is absent, and that value is then used as the id of the
            // notice being cancelled and posted.
            long id = intent.getLongExtra("install_id", 0L);
            // update system install data list
            CurrentAppsInstallData.getInstance(context).updateCurrurntMobileApps(context);
            // cancel notification
            MyNotificationManager.getMyNotificationManager().cancelInstallNotification(context, id);

            if (isInstallSucess) {
                Intent contentIntent = AndroidUtil.getOpenIntent(context, packageName);
                // With no open intent available, no success notice is posted and the app stays in
                // MyNotificationManager's installing list.
                if (contentIntent != null) {
                    MyNotificationManager.getMyNotificationManager().installSuccessNotification(
                            context, appName, packageName, contentIntent, id);
                }
            } else {
                File file = new File(apkPath);
                MyNotificationManager.getMyNotificationManager().installFailNotification(context,
                        appName, packageName, AndroidUtil.getInstallIntent(context, file), id);// 安装失败重新安装
            }
        }
    }
}
