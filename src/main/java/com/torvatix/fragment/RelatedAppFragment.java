/*
 * Shows a list of apps related to the app whose ID is passed to requestRelatedAppList, and keeps
 * each row's download and install state current. The view starts hidden; the request goes through
 * DataRequestManager, and its reply arrives on mHandler along with download events from the
 * DownloadLoaderManager singleton. These events update the shared mAppList and redraw only the
 * affected cell. A receiver registered in onCreate applies package-change broadcasts to the same
 * list, and onDestroy undoes each registration made in onCreate, so the two must stay paired.
 */
package com.torvatix.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.RecommendAdapter;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.widget.ListViewWithoutScrollbar;

import java.util.ArrayList;

public class RelatedAppFragment extends Fragment {
    private AsyncImageLoader mAsyncImageLoader;
    private RecommendAdapter mRecommendAdapter;
    private DataRequestManager mDataRequester;
    /**
     * Replaced as a whole by each related-list reply and passed to a new adapter; every download
     * event and package broadcast then changes its App objects in place.
     */
    private ArrayList<App> mAppList;
    private Context mContext;
    private ListViewWithoutScrollbar mListView;
    /**
     * Set by requestRelatedAppList; the missing-file dialog below is not shown for the app with
     * this ID.
     */
    private long mAppDetailAppId;
    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;
    /**
     * Taken at construction; the handler registered on it in onCreate must be unregistered in
     * onDestroy.
     */
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept from onCreate onward for receiver registration, toasts and dialogs.
        mContext = getActivity();
        mAsyncImageLoader = new AsyncImageLoader(getActivity(), true);
        mDataRequester = new DataRequestManager(getActivity());
        // The data reply and the download status messages both arrive on this one handler, which
        // routes them by msg.what.
        mDataRequester.register(mHandler);
        mDownloadLoaderManager.registerForDownloadStuatus(mHandler);
        registerBroadCastReveiver();
    }

    /**
     * Called once per onCreate; unRegisterBroadCastReceiver in onDestroy is the matching call for
     * this registration.
     */
    private void registerBroadCastReveiver() {
        mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.Action.PACKAGE_CHANGE);
        // The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
        // app-defined action, on which APK files are deleted, from being delivered by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mPackageInstallChangedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mPackageInstallChangedReceiver, intentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.related_app_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays hidden until handleRelatedAppList receives a non-null list, so nothing is shown
        // before a reply arrives or if the list is missing.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops queued messages only; the handler stays registered until onDestroy, so later
        // messages still arrive, which is why handleRelatedAppList checks getView() for null.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        // Catches up on changes that skipped a redraw, such as progress updates held back by the
        // 500 ms throttle in refreshDownloadPersent.
        if (mRecommendAdapter != null) {
            mRecommendAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Runs on every stop and once more in onDestroy; the same adapter instance is kept and
        // notified again in onResume after a restart.
        if (mRecommendAdapter != null) {
            mRecommendAdapter.destroy();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Reverses the handler and receiver registrations from onCreate and releases the image
        // loader's bitmaps.
        mDownloadLoaderManager.unRegisterForDownloadStuatus(mHandler);
        mAsyncImageLoader.recycleBitmap();
        unRegisterBroadCastReceiver();
        if (mRecommendAdapter != null) {
            mRecommendAdapter.destroy();
        }
        super.onDestroy();
    }

    private void unRegisterBroadCastReceiver() {
        getActivity().unregisterReceiver(mPackageInstallChangedReceiver);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * list changes below run on that thread, the same one where the receiver's onReceive runs by
     * default.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            // getInt returns 0 for a missing key, so messages without a status pass this check; a
            // message with any other status is ignored whole, whatever its what code.
            if (bundle != null && bundle.getInt("status") == 0) {
                switch (msg.what) {
                    case DataRequestManager.MESSAGE_RELATED_APP_LIST:
                        handleRelatedAppList(bundle);
                        break;
                    case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
                        refreshDownloadPersent(msg);
                        break;
                    case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
                        // Each status case follows this shape: stop if there is no list, find the
                        // first row whose package name matches msg.obj, set its status, and redraw
                        // only that cell; an event for an app not in the list changes nothing.
                        if (mAppList == null || mAppList.size() == 0) {
                            break;
                        }
                        // A failure leaves the row at PAUSE, the same state as a user pause. The
                        // toast is still shown when the app isn't in a non-empty list, but not
                        // when the list is empty.
                        App mDownloadFailApp = (App) msg.obj;
                        String failPackageName = mDownloadFailApp.getPackageName();
                        for (int i = 0; i < mAppList.size(); i++) {
                            App itemApp = mAppList.get(i);
                            if (failPackageName.equals(itemApp.getPackageName())) {
                                itemApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                                refreshItemDowloadState(mDownloadFailApp, i);
                                break;
                            }
                        }
                        // FAILED
                        Toast.makeText(mContext, mContext.getString(R.string.download_fail, mDownloadFailApp.getName()),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case DataRequestManager.MESSAGE_APK_DOWNLOAD_START:
                        if (mAppList == null || mAppList.size() == 0) {
                            break;
                        }
                        App downloadStartApp = (App) msg.obj;
                        String startPackageName = downloadStartApp.getPackageName();
                        for (int i = 0; i < mAppList.size(); i++) {
                            App itemApp = mAppList.get(i);
                            if (startPackageName.equals(itemApp.getPackageName())) {
                                itemApp.setDownloadStatus(Constant.DownloadConstants.START);
                                refreshItemDowloadState(downloadStartApp, i);
                                break;
                            }
                        }
                        break;
                    case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
                        if (mAppList == null || mAppList.size() == 0) {
                            break;
                        }
                        App mDownloadSuccessApp = (App) msg.obj;
                        String successPackagename = mDownloadSuccessApp.getPackageName();
                        for (int i = 0; i < mAppList.size(); i++) {
                            App itemApp = mAppList.get(i);
                            if (successPackagename.equals(itemApp.getPackageName())) {
                                itemApp.setDownloadStatus(Constant.DownloadConstants.DONE);
                                refreshItemDowloadState(mDownloadSuccessApp, i);
                                break;
                            }
                        }
                        break;
                    case DataRequestManager.MESSAGE_APK_INSTALLING:
                        if (mAppList == null || mAppList.size() == 0) {
                            break;
                        }
                        App mValidateStartApp = (App) msg.obj;
                        String installPackagename = mValidateStartApp.getPackageName();
                        for (int i = 0; i < mAppList.size(); i++) {
                            App itemApp = mAppList.get(i);
                            if (installPackagename.equals(itemApp.getPackageName())) {
                                itemApp.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                                refreshItemDowloadState(mValidateStartApp, i);
                                break;
                            }
                        }
                        break;
                    case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE:
                        if (mAppList == null || mAppList.size() == 0) {
                            break;
                        }
                        App downloadPauseApp = (App) msg.obj;
                        String pausePackageName = downloadPauseApp.getPackageName();
                        for (int i = 0; i < mAppList.size(); i++) {
                            App itemApp = mAppList.get(i);
                            if (pausePackageName.equals(itemApp.getPackageName())) {
                                itemApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                                refreshItemDowloadState(downloadPauseApp, i);
                                break;
                            }
                        }
                        break;
                    case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL:
                        if (mAppList == null || mAppList.size() == 0) {
                            break;
                        }
                        App mDownloadCancelApp = (App) msg.obj;
                        String cancelPackagename = mDownloadCancelApp.getPackageName();
                        for (int i = 0; i < mAppList.size(); i++) {
                            App itemApp = mAppList.get(i);
                            if (cancelPackagename.equals(itemApp.getPackageName())) {
                                itemApp.setDownloadStatus(Constant.DownloadConstants.NO);
                                // Size and percent are reset as well, so the row reads as not
                                // downloaded rather than showing stale progress.
                                itemApp.setDownloadSize(0L);
                                itemApp.setDownLoadPercent(0);
                                refreshItemDowloadState(mDownloadCancelApp, i);
                                break;
                            }
                        }
                        break;

                    case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING:
                        if (mAppList == null || mAppList.size() == 0) {
                            break;
                        }
                        App mDownloadResumeApp = (App) msg.obj;
                        String resumePackageName = mDownloadResumeApp.getPackageName();
                        for (int i = 0; i < mAppList.size(); i++) {
                            App itemApp = mAppList.get(i);
                            if (resumePackageName.equals(itemApp.getPackageName())) {
                                itemApp.setDownloadStatus(Constant.DownloadConstants.PENDING);
                                refreshItemDowloadState(mDownloadResumeApp, i);
                                break;
                            }
                        }
                        break;
                    case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE:
                        try {
                            final App mApp = (App) msg.obj;
                            // The dialog appears only for apps other than the one whose related
                            // list this is. OK re-downloads with the come_from string from the
                            // message bundle, and Cancel only dismisses. An exception from the
                            // cast or from showing the dialog is printed and swallowed.
                            if (mAppDetailAppId != mApp.getAppId()) {
                                String comeFrom = msg.getData().getString("come_from");
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                                        R.style.BgTransparentDialog);
                                builder.setTitle(R.string.install_not_find_file_title);
                                builder.setMessage(R.string.install_not_find_file_content);
                                final String finalComeFrom = comeFrom;
                                builder.setPositiveButton(R.string.button_define,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                DownloadLoaderManager.getInstance().reDownload(mContext, mApp,
                                                        finalComeFrom);
                                            }
                                        });
                                builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                                builder.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // One timestamp for the whole list, so throttling is shared: two apps downloading at once
        // split a single 500 ms redraw budget.
        private Long mLastRefreshDownloadTime = 0L;
        private Long mCurrentRefreshDownloadTime;
        private static final long SRefreshInterval = 500;

        // Copies percent and size into every matching row on each message, but redraws at most
        // once per SRefreshInterval. Example: last redraw at 1000 ms, message at 1400 stores the
        // data with no redraw (400 is not above 500), and a message at 1600 redraws and sets the
        // timestamp to 1600.
        private void refreshDownloadPersent(Message msg) {
            if (mAppList == null || mAppList.size() == 0) {
                return;
            }
            App mCurrentApp = (App) msg.obj;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                mCurrentRefreshDownloadTime = System.currentTimeMillis();
                App mApp = (App) msg.obj;
                String packageName = mApp.getPackageName();
                for (int i = 0; i < mAppList.size(); i++) {
                    App itemApp = mAppList.get(i);
                    // A null entry ends the whole scan, so rows after it get no progress from this
                    // message.
                    if (itemApp == null) {
                        return;
                    }
                    if (packageName.equals(itemApp.getPackageName())) {
                        itemApp.setDownLoadPercent(mApp.getDownLoadPercent());
                        itemApp.setDownloadSize(mApp.getDownloadSize());

                        if (mCurrentRefreshDownloadTime - mLastRefreshDownloadTime > SRefreshInterval) {
                            refreshItemDowloadState(mCurrentApp, i);
                            mLastRefreshDownloadTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }

        // The reply replaces mAppList even when the view is gone; if the bundle has no list, the
        // old list and view are kept. Each reply that finds a view builds a new adapter.
        private void handleRelatedAppList(final Bundle bundle) {
            mAppList = bundle.getParcelableArrayList("relatedAppList");
            if (mAppList == null) {
                return;
            }
            View mView = getView();
            if (mView != null) {
                mView.setVisibility(View.VISIBLE);
                initViewData(mView);

            }
        }
    };

    /**
     * 请求相关app列表
     * */
    public void requestRelatedAppList(long appId) {
        // Stored before the request so the missing-file check compares against the app this list
        // belongs to.
        mAppDetailAppId = appId;
        mDataRequester.requestRelatedAppList(appId);
    }

    /**
     * Hands mHandler and mDataRequester to the new adapter; refreshItemDowloadState later draws
     * cells through this same adapter and list view.
     */
    private void initViewData(View view) {
        mRecommendAdapter = new RecommendAdapter(getActivity(), mAppList, mHandler, mDataRequester);
        mRecommendAdapter.setPageType("related_app");
        mListView = (ListViewWithoutScrollbar) view.findViewById(R.id.related_listview);
        mListView.setAdapter(mRecommendAdapter);
    }

    /**
     * 刷新item区域
     * */
    private void refreshItemDowloadState(App app, int index) {
        // Each list row holds two apps, so app index i is row i/2 and column i%2. Example: index 5
        // is row 2, column 1; with first visible position 1, that row is child 1 of the list view.
        // Rows that are off-screen or beyond the list's count are skipped.
        if (index < 0 || index > mAppList.size() - 1) {
            return;
        }
        if (mRecommendAdapter == null) {
            return;
        }
        int appPosition = index;
        int indexRow = appPosition / 2;
        int indexLine = appPosition % 2;
        if (indexRow < mListView.getCount()) {
            int listViewPosition = indexRow - mListView.getFirstVisiblePosition();
            if (listViewPosition >= 0 && listViewPosition < mListView.getChildCount()) {
                ViewGroup appRow = (ViewGroup) mListView.getChildAt(listViewPosition);
                View view = appRow.getChildAt(indexLine);
                mRecommendAdapter.refreshItem(app, view);
            }
        }
    }

    /**
     * Matches every row with the broadcast's package name, unlike the handler, which stops at the
     * first. The status defaults to 0 when the extra is missing. A row stuck at INSTALL moves to
     * DONE, and an INSTALLED status also deletes that package's APK file. One notifyDataSetChanged
     * then redraws the whole list.
     */
    class PackageInstallChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)) {
                String packageName = intent.getStringExtra("package_name");
                int status = intent.getIntExtra("status", 0);
                if (mAppList != null) {
                    for (int i = 0; i < mAppList.size(); i++) {
                        App app = mAppList.get(i);
                        if (!StringUtils.isEmpty(packageName) && packageName.equals(app.getPackageName())) {
                            app.setInstallStatus(status);
                            if (app.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
                                app.setDownloadStatus(Constant.DownloadConstants.DONE);
                            }

                            if (status == Constant.PackageInstallStatus.INSTALLED) {
                                AndroidUtil.deleteApkFileAfterInstall(context, packageName);
                            }
                        }
                    }
                    if (mRecommendAdapter != null) {
                        mRecommendAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
