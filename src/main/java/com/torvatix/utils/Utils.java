/*
 * Gathers static helpers that many screens call. Each setting is a single key in the default
 * SharedPreferences; each getter supplies its own default and each setter commits synchronously.
 * The network helpers all go through getConnectedNetworkInfo, so a network that exists but is not
 * connected counts as none. The identity helpers turn platform refusals and nulls into "" or -1
 * for request parameters. The UI helpers build colored spans, sampled bitmaps, the download
 * animation hook and share intents.
 */
package com.torvatix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.model.ApkInfo;

import java.io.File;

/**
 * Static helpers: settings kept in the default SharedPreferences, network state, device and
 * package identity, and small UI helpers.
 */
public class Utils {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Every boolean setting goes through this pair, so each one takes the same lookup and write
     * path.
     */
    private static boolean getBoolean(Context context, String key, boolean defValue) {
        return getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // commit writes synchronously on the calling thread. Its success result is ignored.
        getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    // ---------------- settings ----------------

    /**
     * The logged-in user name, or Constant.LOGIN_NAME.NO_USER when nobody is logged in.
     */
    public static String getLoginName(Context context) {
        return getDefaultSharedPreferences(context).getString(Constant.Settings.LOGIN_USER_NAME,
                Constant.LOGIN_NAME.NO_USER);
    }

    public static void setLoginName(Context context, String name) {
        getDefaultSharedPreferences(context).edit()
                .putString(Constant.Settings.LOGIN_USER_NAME, name).commit();
    }

    public static boolean getAutoCheckUpdateMode(Context context) {
        // Defaults to true, so a fresh install checks for updates on its own.
        return getBoolean(context, Constant.Settings.AUTO_CHECK_UPDATE, true);
    }

    public static void setAutoCheckUpdateMode(Context context, boolean isAuto) {
        putBoolean(context, Constant.Settings.AUTO_CHECK_UPDATE, isAuto);
    }

    public static boolean getDownloadToInstall(Context context) {
        // Defaults to false, so nothing installs right after downloading until the user turns this
        // on.
        return getBoolean(context, Constant.Settings.DOWNLOAD_TO_INSTALL, false);
    }

    public static void setDownloadToInstall(Context context, boolean isInstall) {
        putBoolean(context, Constant.Settings.DOWNLOAD_TO_INSTALL, isInstall);
    }

    /**
     * True means no icon or banner is downloaded on mobile data.
     */
    public static boolean getSaveTrafficMode(Context context) {
        return getBoolean(context, Constant.Settings.SAVE_TRAFFIC_MODE, false);
    }

    public static void setSaveTrafficMode(Context context, boolean isSave) {
        putBoolean(context, Constant.Settings.SAVE_TRAFFIC_MODE, isSave);
    }

    /**
     * The download size in MB above which a mobile-data download asks first; one of
     * Constant.TRAFFIC_LIMIT_NUMBER, where NO_LIMIT (-1) is the default.
     */
    public static int getTrafficUpLimit(Context context) {
        return getDefaultSharedPreferences(context).getInt(Constant.Settings.TRAFFIC_UP_LIMIT_NUMBER,
                Constant.TRAFFIC_LIMIT_NUMBER.NO_LIMIT);
    }

    public static void setTrafficUpLimit(Context context, int limit) {
        getDefaultSharedPreferences(context).edit()
                .putInt(Constant.Settings.TRAFFIC_UP_LIMIT_NUMBER, limit).commit();
    }

    public static boolean getRemoveInstalledPackage(Context context) {
        return getBoolean(context, Constant.Settings.REMOVE_INSTALLED_PACKAGE, false);
    }

    public static void setRemoveInstalledPackage(Context context, boolean isRemove) {
        putBoolean(context, Constant.Settings.REMOVE_INSTALLED_PACKAGE, isRemove);
    }

    // 是否是激活第一次启动
    public static boolean getIsFirstActiveApk(Context context) {
        // Defaults to true until it is set to false, so the first call on a fresh install reports
        // a first start.
        return getBoolean(context, Constant.Action.IS_FIRST_ACTIVE_APK, true);
    }

    public static void setIsFirstActiveApk(Context context, boolean isFirst) {
        putBoolean(context, Constant.Action.IS_FIRST_ACTIVE_APK, isFirst);
    }

    // 更新搜索关键词的时间, 0 means never
    public static long getUpdateSearchTipsTime(Context context) {
        return getDefaultSharedPreferences(context).getLong(Constant.Action.UPDATE_SEARCH_TIPS_TIME, 0L);
    }

    public static void setUpdateSearchTipsTime(Context context, long time) {
        getDefaultSharedPreferences(context).edit()
                .putLong(Constant.Action.UPDATE_SEARCH_TIPS_TIME, time).commit();
    }

    // 显示流量提示对话框
    public static boolean getShowNetWorkTrafficDialogTag(Context context) {
        // Defaults to true, so the prompt shows until the user turns it off.
        return getBoolean(context, Constant.Action.SHOW_NETWORK_TRAFFIC_PROMPT_DIALOG, true);
    }

    public static void setShowNetWorkTrafficDialogTag(Context context, boolean isShow) {
        putBoolean(context, Constant.Action.SHOW_NETWORK_TRAFFIC_PROMPT_DIALOG, isShow);
    }

    // ---------------- network ----------------

    /**
     * The active network if it is connected, otherwise null.
     */
    private static NetworkInfo getConnectedNetworkInfo(Context context) {
        // getSystemService may return null. The null check then reports no network instead of
        // throwing.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is active but still connecting or already disconnecting counts as none.
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkConnected(Context context) {
        return getConnectedNetworkInfo(context) != null;
    }

    public static boolean isWifiConnected(Context context) {
        // With no connection the -1 from getConnectedType matches neither TYPE_WIFI nor
        // TYPE_MOBILE, so both checks return false.
        return getConnectedType(context) == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        return getConnectedType(context) == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * ConnectivityManager.TYPE_* of the connected network, or -1 when there is none.
     */
    public static int getConnectedType(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        return info == null ? -1 : info.getType();
    }

    // ---------------- device and package identity ----------------
    // These become URL-encoded request parameters, so they return "" or -1, never null, also
    // where the platform refuses them (SecurityException without the permission).

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    public static String getIMEI(Context context) {
        try {
            // getDeviceId needs READ_PHONE_STATE. A SecurityException, or a NullPointerException
            // from a missing manager, is caught as RuntimeException and gives "".
            return emptyIfNull(getTelephonyManager(context).getDeviceId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            return emptyIfNull(getTelephonyManager(context).getSubscriberId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getMAC(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // A null service or null connection info throws inside the try and also gives "".
            return emptyIfNull(wifiManager.getConnectionInfo().getMacAddress());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static GsmCellLocation getGsmCellLocation(Context context) {
        try {
            Object location = getTelephonyManager(context).getCellLocation();
            // On a CDMA network, or with no known location, the result is not a GsmCellLocation,
            // so null is returned and getLac and getCellId give -1.
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static int getLac(Context context) {
        GsmCellLocation location = getGsmCellLocation(context);
        return location == null ? -1 : location.getLac();
    }

    public static int getCellId(Context context) {
        GsmCellLocation location = getGsmCellLocation(context);
        return location == null ? -1 : location.getCid();
    }

    public static String getPhoneName(Context context) {
        return emptyIfNull(Build.MODEL);
    }

    /**
     * Sent as the User-Agent header, so every character outside printable ASCII is replaced.
     */
    public static String getUserAgent(Context context) {
        String ua = Constant.USER_AGENT + "/" + getPackageVersionName(context) + " (Linux; Android "
                + emptyIfNull(Build.VERSION.RELEASE) + "; " + getPhoneName(context) + ")";
        // Replaces each character outside 0x20 to 0x7e with "_": a model "X中" becomes "X_", and
        // the length stays the same.
        return ua.replaceAll("[^\\x20-\\x7e]", "_");
    }

    /**
     * The market's own versionName.
     */
    public static String getPackageVersionName(Context context) {
        return getApkVersion(context, context.getPackageName());
    }

    /**
     * versionName of the installed package, or "" when it is not installed.
     */
    public static String getApkVersion(Context context, String packageName) {
        try {
            // NameNotFoundException for an absent package is caught and gives "". A null
            // versionName also gives "".
            return emptyIfNull(context.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads an .apk file. Returns null when the file cannot be parsed.
     */
    public static ApkInfo getAppInfoFromApk(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            // getPackageArchiveInfo returns null for a file it cannot parse. A RuntimeException
            // from parsing is handled the same way.
            pi = pm.getPackageArchiveInfo(apkPath, 0);
        } catch (RuntimeException e) {
            pi = null;
        }
        if (pi == null || pi.applicationInfo == null) {
            return null;
        }
        // Without the paths the label and icon cannot be loaded from the file.
        ApplicationInfo ai = pi.applicationInfo;
        ai.sourceDir = apkPath;
        ai.publicSourceDir = apkPath;
        ApkInfo apkInfo = new ApkInfo();
        apkInfo.setName(ai.loadLabel(pm).toString());
        apkInfo.setPackageName(pi.packageName);
        apkInfo.setVersionName(pi.versionName);
        apkInfo.setVersionCode(pi.versionCode);
        // File.length is 0 when the file no longer exists.
        apkInfo.setSize(new File(apkPath).length());
        apkInfo.setIcon(ai.loadIcon(pm));
        apkInfo.setApkPath(apkPath);
        boolean hasInstall;
        try {
            // Only checks whether the package name is installed, whatever its version. Only
            // NameNotFoundException marks it as not installed.
            pm.getPackageInfo(pi.packageName, 0);
            hasInstall = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasInstall = false;
        }
        apkInfo.setHasInstall(hasInstall);
        return apkInfo;
    }

    /**
     * Drawable of an app tag ("hot", "new" or "first"), or 0 for any other tag.
     */
    public static int getAppTagId(String tag) {
        // The literal is on the left of equals, so a null tag falls through to 0.
        if ("hot".equals(tag)) {
            return R.drawable.ic_tag_hot;
        } else if ("new".equals(tag)) {
            return R.drawable.ic_tag_new;
        } else if ("first".equals(tag)) {
            return R.drawable.ic_tag_first;
        }
        return 0;
    }

    /**
     * Download count with its unit, e.g. "356次", or "1.2万次" from 10000 on.
     */
    public static String getDownloadTimes(Context context, int count) {
        // Below 10000 the exact count is shown. From 10000 on the count is passed as a float in
        // units of 10000, so 12345 passes 1.2345f to the format string.
        if (count < 10000) {
            return context.getString(R.string.download_times_format, count);
        }
        return context.getString(R.string.download_times_wan, count / 10000f);
    }

    // ---------------- UI ----------------

    /**
     * Shows text with the color over [start, end). The range is clamped to the text, and an empty
     * range shows the plain text.
     */
    public static void setColorForPartText(TextView textView, String text, int start, int end, int color) {
        int length = text.length();
        // Text of length 5 with start -2 and end 9 becomes 0 and 5, coloring all of it. Start 4
        // with end 2 is an empty range.
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        if (start >= end) {
            textView.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either edge of
        // the range.
        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Decodes a new Bitmap on every call, so callers may recycle it. Null when memory runs out.
     */
    public static Bitmap readBitMapById(Context context, int resId, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 decodes at half the width and height, a quarter of the pixels. Values of
        // 1 or less decode at full size.
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The background is always a BitmapDrawable, whose bitmap the caller may recycle.
     */
    public static void setViewBackground(Context context, View view, int resId, int sampleSize) {
        // When decoding runs out of memory, the BitmapDrawable is built around a null bitmap.
        view.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
                readBitMapById(context, resId, sampleSize)));
    }

    /**
     * Makes downloadIcon play the download animation whenever a download starts. The manager keeps
     * one listener, so the screen that called this last gets the animation.
     */
    public static void setDownloadAnimation(final Context context, DownloadLoaderManager manager,
            final View downloadIcon) {
        manager.setStartDownloadListener(new DownloadLoaderManager.StartDownloadListener() {
            @Override
            public void onStartDownload() {
                // downloadIcon may be null. The listener then does nothing, but it has still
                // replaced the one set before.
                if (downloadIcon != null) {
                    // Loads a fresh Animation each time a download starts.
                    downloadIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.download_anim));
                }
            }
        });
    }

    /**
     * Lets the user pick an app to share the app name and its download URL with.
     */
    public static void shareApp(Context context, String appName, String apkUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, appName, apkUrl));
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_title));
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void deleteErrorFile(String path) {
        if (path != null) {
            // The result of delete is ignored, so a missing file or a failed delete goes
            // unnoticed.
            new File(path).delete();
        }
    }
}
