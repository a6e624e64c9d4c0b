/*
 * Lists the launchable, non-system packages on the device. A background scan fills the list one
 * item at a time, and the list is refreshed when a PACKAGE_CHANGE broadcast arrives.
 * scanAllInstalledApk starts a thread that builds an ApkInfo per package, posts each accepted one
 * to mHandler as ADD_DATA_AND_REFRESH, and then posts DATA_SCAN_FINISH. The handler appends each
 * item to mApkInfoList on the main thread and toggles the progress and empty views. mApkInfoList
 * and mHandler are both handed to InstalledAppAdapter, and MOVE_PACKAGE_WHAT is public, so move
 * results can be posted from outside this class. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.InstalledAppAdapter;
import com.torvatix.core.model.ApkInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.CurrentAppsInstallData;
import com.torvatix.utils.TclActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class InstalledAppListActivity extends Activity {
    private static final int ADD_DATA_AND_REFRESH = 0;
    private static final int DATA_SCAN_FINISH = 1;
    /**
     * In these messages arg1 == 1 means success, and arg2 > 0 means a move to the SD card,
     * otherwise a move to internal memory.
     */
    public static final int MOVE_PACKAGE_WHAT = 2; // the messageID of
                                                   // move package results

    private List<ApkInfo> mApkInfoList = new ArrayList<ApkInfo>();
    private ListView mListView;
    private InstalledAppAdapter mAdapter;
    private Context mContext;
    private TclActionBar mActionBar;
    private Button mGoToHomeBtn;
    private Handler mHandler;
    private View mWaitingProgressbar;
    private View mEmptyView;
    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_app_list_activity);
        AndroidUtil.shieldSystemFont(this);
        mContext = this;
        registerBroadCastReveiver();
        mWaitingProgressbar = findViewById(R.id.progress);
        mListView = (ListView) findViewById(R.id.list);
        mEmptyView = findViewById(R.id.empty);
        mGoToHomeBtn = (Button) findViewById(R.id.go_to_home);
        mGoToHomeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                InstalledAppListActivity.this.finish();
                Intent intent = new Intent(mContext, MarketHomeActivity.class);
                MarketHomeActivity.isEnterRecommendUI = true;
                startActivity(intent);
            }
        });
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case ADD_DATA_AND_REFRESH:
                        // This is the only place items enter mApkInfoList, so the adapter sees the
                        // list change only on the UI thread.
                        mApkInfoList.add((ApkInfo) msg.obj);
                        mAdapter.notifyDataSetChanged();
                        break;
                    case DATA_SCAN_FINISH:
                        mWaitingProgressbar.setVisibility(View.GONE);
                        // After the scan, the empty view shows only if no package passed the
                        // launchable, non-system filter.
                        if (mApkInfoList != null && mApkInfoList.size() > 0) {
                            mEmptyView.setVisibility(View.GONE);
                        } else {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MOVE_PACKAGE_WHAT:
                        showMovePackageResult(msg);
                        break;
                    default:
                        break;
                }

            }

        };
        mAdapter = new InstalledAppAdapter(mContext, mApkInfoList, mHandler);
        mAdapter.setClickScrollListener(new InstalledAppAdapter.ClickScrollListener() {
            @Override
            public void onScrollToPosition(int position) {
                // Only a request for the last row scrolls the list; for example, with 5 items only
                // position 4 triggers setSelection.
                if (mListView != null
                        && position == mAdapter.getCount() - 1) {
                    mListView.setSelection(position);
                }
            }
        });
        setActionBar();
        mListView.setAdapter(mAdapter);
        // Cleared before each scan because the handler only appends; without this, a rescan would
        // duplicate every entry.
        mApkInfoList.clear();
        scanAllInstalledApk();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showMovePackageResult(Message msg) {
        String showMsg = null;
        if (msg.obj != null && msg.obj instanceof ApkInfo) {
            ApkInfo apkInfo = (ApkInfo) msg.obj;
            String apkName = apkInfo.getName();
            // For example, arg2 = 1 with arg1 = 0 yields the name followed by the move-to-sdcard
            // failure text; arg2 = 0 with arg1 = 1 yields the move-to-memory success text.
            if (msg.arg2 > 0) { // MOVE TO SD
                if (msg.arg1 == 1) {
                    showMsg = apkName
                            + " "
                            + mContext.getResources().getString(
                                    R.string.move_to_sdcard_sucess);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    showMsg = apkName
                            + " "
                            + mContext.getResources().getString(
                                    R.string.move_to_sdcard_fail);
                }
            } else {
                if (msg.arg1 == 1) {
                    showMsg = apkName
                            + " "
                            + mContext.getResources().getString(
                                    R.string.move_to_memory_sucess);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    showMsg = apkName
                            + " "
                            + mContext.getResources().getString(
                                    R.string.move_to_memory_fail);
                }
            }
        }
        // When obj is missing or not an ApkInfo, showMsg stays null and no toast appears.
        if (!TextUtils.isEmpty(showMsg)) {
            Toast.makeText(mContext, showMsg, Toast.LENGTH_SHORT).show();
        }
    }

    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(true);
        mActionBar.setActionBarTitle(R.string.installed_actionbar_title);
    }

    private void scanAllInstalledApk() {
        mWaitingProgressbar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Background priority keeps the scan, which loads a label, an icon and a file size
                // per package, from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                getAllInstalledApkList(mContext);
                // Sent from the same thread after all item messages, so the handler processes it
                // last; it is also sent when the scan returned early or hit an exception.
                mHandler.sendEmptyMessage(DATA_SCAN_FINISH);
            }
        }).start();
    }

    /**
     * Results are delivered as messages to mHandler. The returned value is the empty listApkinfo,
     * or null when the package manager reports no packages.
     */
    public List<ApkInfo> getAllInstalledApkList(Context context) {
        List<ApkInfo> listApkinfo = new ArrayList<ApkInfo>();
        List<PackageInfo> listAllPkgs = new ArrayList<PackageInfo>();
        try {
            PackageManager pkm = context.getPackageManager();
            // A non-empty cached package list from CurrentAppsInstallData is used as is; the
            // package manager is queried only when that cache is null or empty.
            if (CurrentAppsInstallData.mAllNormalApps != null
                    && !CurrentAppsInstallData.mAllNormalApps.isEmpty()) {
                listAllPkgs.addAll(CurrentAppsInstallData.mAllNormalApps);
            } else {
                listAllPkgs = pkm.getInstalledPackages(0);
                if (listAllPkgs == null || listAllPkgs.isEmpty()) {
                    // Returns before any item is posted; the caller still sends DATA_SCAN_FINISH,
                    // so the empty view appears.
                    return null;
                }
            }
            for (PackageInfo pi : listAllPkgs) {
                ApkInfo apkinfo = new ApkInfo();
                apkinfo.setName(pi.applicationInfo.loadLabel(pkm).toString());
                apkinfo.setHasInstall(true);
                apkinfo.setPackageName(pi.packageName);
                // The file length is a long narrowed to int and covers only the APK at sourceDir.
                apkinfo.setSize(Integer.valueOf((int) new File(
                        pi.applicationInfo.sourceDir).length()));
                apkinfo.setVersionName(pi.versionName);
                apkinfo.setVersionCode(pi.versionCode);
                apkinfo.setIcon(pi.applicationInfo.loadIcon(pkm));
                // The date comes from the APK file's last-modified time, formatted in GMT by the
                // deprecated toGMTString.
                String date = new Date(new File(pi.applicationInfo.sourceDir)
                        .lastModified()).toGMTString();
                apkinfo.setDate(date);
                // judge whether this package or application is a system package
                boolean isSystemPackage = false;
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    isSystemPackage = true;
                }
                apkinfo.setIsSystemApp(isSystemPackage);
                // judge this package or application can be moved to sd card or
                // memory
                if (pi.applicationInfo.installLocation < 0
                        || pi.applicationInfo.installLocation == PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY) {
                    apkinfo.setIsCanMove(false);
                } else {
                    apkinfo.setIsCanMove(true);
                }
                // Only packages with a launcher intent and without FLAG_SYSTEM are posted; all
                // others are built and then dropped.
                if (pkm.getLaunchIntentForPackage(pi.packageName) != null
                        && !isSystemPackage) {
                    Message msg = new Message();
                    msg.obj = apkinfo;
                    msg.what = ADD_DATA_AND_REFRESH;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop midway. Items already posted stay listed, and
            // DATA_SCAN_FINISH still follows.
            e.printStackTrace();
        }
        return listApkinfo;
    }

    private void registerBroadCastReveiver() {
        mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.Action.PACKAGE_CHANGE);
        registerReceiver(mPackageInstallChangedReceiver, intentFilter);
    }

    class PackageInstallChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constant.Action.PACKAGE_CHANGE)) {
                String packageName = intent.getStringExtra("package_name");
                // A missing "status" extra defaults to 0.
                int installStatus = intent.getIntExtra("status", 0);
                if (installStatus == Constant.PackageInstallStatus.NOT_INSTALLED) { // uninstall
                    // An uninstall removes just that row in place; any other status triggers a
                    // full rescan.
                    removeUninstallApp(packageName);
                    mAdapter.notifyDataSetChanged();
                } else { // need update list
                    mApkInfoList.clear();
                    scanAllInstalledApk();
                }
            }
        }

    }

    private void removeUninstallApp(String packageName) {
        Iterator<ApkInfo> iterator = mApkInfoList.iterator();
        while (iterator.hasNext()) {
            ApkInfo apkInfo = iterator.next();
            // equals is called on the broadcast's "package_name" extra, so that extra must be
            // present; only the first matching row is removed.
            if (packageName.equals(apkInfo.getPackageName())) {
                iterator.remove();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration done in onCreate.
        unregisterReceiver(mPackageInstallChangedReceiver);
        super.onDestroy();
    }
}
