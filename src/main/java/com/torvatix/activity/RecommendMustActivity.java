/*
 * Shows a paged list of recommended apps fetched from a server and mirrors each app's download and
 * install state onto its row. onCreate builds one AppListHandler over the shared mAppList and
 * registers it with both the DataRequestManager and the DownloadLoaderManager singleton, so list
 * results and download status messages all arrive on that handler. Page results are appended to
 * mAppList, which the RecommendMustAdapter renders directly. Scrolling to the bottom requests the
 * next page, and isAppDownloading lets only one list request be outstanding at a time. A
 * connectivity receiver reloads the first page when the list is still empty, and a package-change
 * receiver updates install state.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.RecommendMustAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.NecessaryInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendMustActivity extends Activity {
    public static final String TAG = "torvaTix SubjectDetailActivity";
    private Context mContext;
    private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;
    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;

    // 首次加载应用列表的进度条
    private View mProgressLoadingApp;
    // 下一页应用列表进度条加载—数据加载等图标
    private View mProgressLoadingNextApp;

    // 没有网络
    private View mNotNetworkView;
    private TextView mWarnInfo;
    private View mRefreshNetWorkButton;

    /**
     * Process-wide singleton; the handler is registered with it in onCreate and must be
     * unregistered in onDestroy, or the manager keeps posting to a dead activity's handler.
     */
    private DownloadLoaderManager mDownloadLoaderManager;

    // ListView对应Adapter
    private RecommendMustAdapter mAppAdapter;
    // 所有应用数据集合
    private ArrayList<NecessaryInfo> mAppList = new ArrayList<NecessaryInfo>();
    private DataRequestManager mAppDataRequester;
    /**
     * Built over the same mAppList instance the adapter receives, so rows the handler appends are
     * visible to the adapter after notifyDataSetChanged without any copying.
     */
    private AppListHandler mAppHandler;
    private View mDownloadIconView;
    private TclActionBar mActionBar;
    /**
     * Assigned once in onCreate and reused for every page request, including retries from the
     * refresh button and the connectivity receiver.
     */
    private String mAppUrl;

    /**
     * Gate for list requests, not APK downloads: loadData sets it after sending, and
     * hideProgressLoading clears it when a page result or a request error arrives. While it is
     * true, loadData does nothing.
     */
    public boolean isAppDownloading = false;
    /**
     * Written by onCreate, the refresh button and the connectivity receiver; read only by
     * loadFirstDataIfNetworkAvailableAndListIsEmpty to decide whether a reload is worth
     * attempting.
     */
    public boolean isConnected = true;
    public boolean isToastNetworkInvalid = false;
    private boolean isDownloading;
    // 是否已经到达最后一条应用
    private boolean isLoadAll;

    /**
     * Lets the first onResume, which follows onCreate directly, skip the empty-list reload because
     * onCreate has already sent the first request.
     */
    private boolean mFirstLoad = true;
    private boolean mActivityIsVisible = false;
    // 显示列表
    private ListView mListviewApp;
    /**
     * Next page to request. It starts at 1 and is incremented only when a non-empty page arrives,
     * so after two full pages of 20 it is 3 and a failed request retries the same page.
     */
    private int mPage = 1;
    private int mPerPage = 20;

    /** The function is called when activity is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtil.shieldSystemFont(this);
        mContext = this;
        setContentView(R.layout.recommend_must_activity);
        // The title comes from the launching intent and may be absent; it is passed to the action
        // bar unchanged.
        String remarkName = getIntent().getStringExtra("remarkName");
        setActionBar(remarkName);

        mAppUrl = "http://apps.store.example/m2/featured";

        mProgressLoadingApp = findViewById(R.id.first_download_pregress);
        mProgressLoadingNextApp = findViewById(R.id.loading);

        mNotNetworkView = findViewById(R.id.loading_not_net);
        mWarnInfo = (TextView) findViewById(R.id.loading_error_info);
        mRefreshNetWorkButton = findViewById(R.id.loading_refresh_network);
        // Retries the page in mPage rather than restarting from 1, so a failure mid-list resumes
        // where paging stopped.
        mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isNetworkConnected(mContext)) {
                    isConnected = true;
                    loadData(mAppUrl, mPage);
                } else {
                    isConnected = false;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Must be created before the two register calls below, since both hand this handler to
        // their managers.
        mAppHandler = new AppListHandler(mAppList);
        // Must run before initAppList, which passes mAppDataRequester to the adapter and the
        // handler; reversing the order would give them null.
        registerToDataInterface();
        registerDownloadLoaderManager();
        registerBroadCastReveiver();
        initView();
        initAppList();
        // On first start either a request goes out with the full-screen spinner shown, or the
        // no-network panel is shown and the user must press refresh.
        if (Utils.isNetworkConnected(this)) {
            isConnected = true;
            this.loadData(mAppUrl, mPage);
            mProgressLoadingApp.setVisibility(View.VISIBLE);
        } else {
            isConnected = false;
            mWarnInfo.setText(R.string.loading_net_disconnect_warn);
            mNotNetworkView.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        mDownloadIconView = findViewById(R.id.download_image_icon);
    }

    @Override
    protected void onPause() {
        mActivityIsVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        mActivityIsVisible = true;
        // Restores the download icon animation from the manager's current state each time the
        // activity returns to the foreground.
        if (mDownloadIconView != null) {
            Utils.setDownloadAnimation(mContext, mDownloadLoaderManager, mDownloadIconView);
        }
        // Covers the case where the first request failed or the list came back empty while the
        // activity was paused.
        loadFirstDataIfNetworkAvailableAndListIsEmpty();
        super.onResume();
    }

    private void setActionBar(String remarkName) {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(true);
        mActionBar.setActionBarTitle(remarkName);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 初始化应用列表
     * 
     * @return void
     */
    private void initAppList() {
        mListviewApp = (ListView) findViewById(R.id.rank_list);
        // The "necessary" string tags this list for the adapter; the handler gets adapter and
        // requester through setters because it was built before either existed.
        mAppAdapter = new RecommendMustAdapter(mContext, mAppList, mAppHandler, mAppDataRequester, "necessary");
        mAppHandler.setHandlerAdapter(mAppAdapter);
        mAppHandler.setDataRequester(mAppDataRequester);
        mListviewApp.setAdapter(mAppAdapter);

        mListviewApp.setOnItemClickListener(mListOnItemClickListener);
        mListviewApp.setOnScrollListener(mListOnScrollListener);
    }

    /**
     * 加载数据
     * 
     * @param appurl
     * @param page
     * @return void
     */
    private void loadData(String appurl, int page) {
        // A second call while a request is in flight is dropped, which keeps scroll events from
        // sending duplicate page requests.
        if (isAppDownloading == false) {
            mNotNetworkView.setVisibility(View.GONE);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("remark", "necessary");
            params.put("page", String.valueOf(page));
            params.put("per_page", String.valueOf(mPerPage));
            // The raw paging parameters are wrapped by getParamHashMap under the "necessaries" key
            // before the request is sent.
            mAppDataRequester.requestNecessaryList(appurl, DataRequestManager.getParamHashMap(mContext, "necessaries",
                    params));
            isAppDownloading = true;
        }
    }

    /**
     * 注册广播接收器
     * 
     * @return void
     */
    private void registerBroadCastReveiver() {
        mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.Action.PACKAGE_CHANGE);
        // The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
        // app-defined action, on which APK files are deleted, from being delivered by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPackageInstallChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPackageInstallChangedReceiver, filter);
        }

        // Connectivity changes drive isConnected and trigger the empty-list reload in the receiver
        // below.
        mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
        IntentFilter filterNetwork = new IntentFilter();
        filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
    }

    @Override
    public void onDestroy() {
        // Download-manager and receiver registrations made in onCreate are released here so no
        // callbacks reach the activity after destruction.
        unRegisterDownladerManager();
        unRegisterBroadCastReceiver();
        if (mAppAdapter != null) {
            this.mAppAdapter.onDestory();
        }
        super.onDestroy();
    }

    private void unRegisterBroadCastReceiver() {
        unregisterReceiver(mPackageInstallChangedReceiver);
        mContext.unregisterReceiver(mNetworkListenerBroadcastReceiver);
    }

    private void unRegisterDownladerManager() {
        mDownloadLoaderManager.unRegisterForDownloadStuatus(mAppHandler);
    }

    /**
     * 用户界面与数据处理层关联 提成通用方法
     * 
     * @return void
     */
    public void registerToDataInterface() {
        mAppDataRequester = new DataRequestManager(mContext);
        mAppDataRequester.register(mAppHandler);
    }

    /**
     * 下载管理类,显示下载状态
     * 
     * @return void
     */
    public void registerDownloadLoaderManager() {
        mDownloadLoaderManager = DownloadLoaderManager.getInstance();
        mDownloadLoaderManager.registerForDownloadStuatus(mAppHandler);
    }

    private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
        // Only the first call is skipped; every later resume and connectivity event goes through
        // the checks below.
        if (mFirstLoad == true) {
            mFirstLoad = false;
            return;
        }
        // Reloads only when online, nothing has been loaded yet and no request is in flight, so it
        // never refetches a list that already has rows.
        if (isConnected && mAppList.size() == 0 && mAppUrl != null && mAppUrl.length() > 0 && "subject" != null
                && "subject".length() > 0 && isAppDownloading == false) {
            this.loadData(mAppUrl, mPage);
            mProgressLoadingApp.setVisibility(View.VISIBLE);
        }
    }

    public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
        private ConnectivityManager mConnectivityManager;
        private NetworkInfo mInfo;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                mInfo = mConnectivityManager.getActiveNetworkInfo();
                // A null active network means no connection at all, so both null and unavailable
                // clear isConnected.
                if (mInfo != null && mInfo.isAvailable()) {
                    isConnected = true;
                    isToastNetworkInvalid = true;
                    // mPage still equal to 1 means no page has been loaded, so only a list that
                    // never received data is reloaded, and only while visible.
                    if (mActivityIsVisible == true && mPage == 1) {
                        loadFirstDataIfNetworkAvailableAndListIsEmpty();
                    }
                } else {
                    isConnected = false;
                    isToastNetworkInvalid = false;
                }
            }
        }
    }

    /**
     * Runs on the thread whose looper it was created with, here the UI thread, so it can touch
     * views and mAppList directly.
     */
    public class AppListHandler extends Handler {
        private ArrayList<NecessaryInfo> mListApp;
        private RecommendMustAdapter mRecommendMustAdapter;
        private DataRequestManager mDataRequester;
        private Long mCurrentRefreshDownloadTime;
        private Long mLastRefreshDownloadTime = 0L;
        /**
         * Minimum gap in milliseconds between row redraws caused by download progress messages.
         */
        private static final long SRefreshInterval = 500L;

        /**
         * The constructor used by onCreate; adapter and requester are filled in later by the
         * setters.
         */
        public AppListHandler(ArrayList<NecessaryInfo> listapp) {
            this.mListApp = listapp;
        }

        public AppListHandler(ArrayList<NecessaryInfo> listapp, RecommendMustAdapter adapter,
                DataRequestManager dataRequester) {
            this.mListApp = listapp;
            this.mRecommendMustAdapter = adapter;
            this.mDataRequester = dataRequester;
        }

        public void setHandlerAdapter(RecommendMustAdapter adapter) {
            this.mRecommendMustAdapter = adapter;
        }

        public void setDataRequester(DataRequestManager dataRequester) {
            this.mDataRequester = dataRequester;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each download status case finds the first row with the message's package, sets its
            // status and redraws that row if visible; the break means only the first matching row
            // changes.
            int type = msg.what;
            int location;
            Bundle bundle = msg.getData();
            App app;
            App appItem;
            String pkgName;
            Context context = RecommendMustActivity.this.mContext;

            switch (type) {
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
                app = (App) msg.obj;
                pkgName = app.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    appItem = mListApp.get(i);
                    if (pkgName.equals(appItem.getPackageName())) {
                        appItem.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                        refreshItemDowloadState(app, i);
                        break;
                    }
                }
                break;

            case DataRequestManager.MESSAGE_APK_DOWNLOAD_START:
                app = (App) msg.obj;
                pkgName = app.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    appItem = mListApp.get(i);
                    if (pkgName.equals(appItem.getPackageName())) {
                        appItem.setDownloadStatus(Constant.DownloadConstants.START);
                        refreshItemDowloadState(app, i);
                        break;
                    }
                }
                break;

            case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
                app = (App) msg.obj;
                pkgName = app.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    appItem = mListApp.get(i);
                    if (pkgName.equals(appItem.getPackageName())) {
                        appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
                        refreshItemDowloadState(app, i);
                        break;
                    }
                }
                break;

            case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE:
                app = (App) msg.obj;
                pkgName = app.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    appItem = mListApp.get(i);
                    if (pkgName.equals(appItem.getPackageName())) {
                        appItem.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                        refreshItemDowloadState(app, i);
                        break;
                    }
                }
                break;

            /* 删除 */
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL:
                app = (App) msg.obj;
                pkgName = app.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    appItem = mListApp.get(i);
                    if (pkgName.equals(appItem.getPackageName())) {
                        appItem.setDownloadStatus(Constant.DownloadConstants.NO);
                        appItem.setDownloadSize(0L);
                        appItem.setDownLoadPercent(0);

                        refreshItemDowloadState(app, i);
                        break;
                    }
                }
                break;

            case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING:
                app = (App) msg.obj;
                pkgName = app.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    appItem = mListApp.get(i);
                    if (pkgName.equals(appItem.getPackageName())) {
                        appItem.setDownloadStatus(Constant.DownloadConstants.PENDING);
                        refreshItemDowloadState(app, i);
                        break;
                    }
                }
                break;

            // Request failures clear the gate and hide spinners, so a later scroll, resume or
            // refresh can retry the same page.
            case DataRequestManager.MESSAGE_JSONPARSEORHTTP_EXCEPTION:
                isAppDownloading = false;
                hideProgressLoading();
                break;

            /* 安装文件不存在,提示重新下载 */
            case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE:
                app = (App) msg.obj;
                String comeFrom = bundle.getString("come_from");
                final String comefrom = comeFrom;
                final App reDownloadApp = app;
                AlertDialog.Builder builder = new AlertDialog.Builder(RecommendMustActivity.this,
                        R.style.BgTransparentDialog);
                builder.setTitle(R.string.install_not_find_file_title);
                builder.setMessage(R.string.install_not_find_file_content);
                builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadLoaderManager.getInstance().reDownload(RecommendMustActivity.this, reDownloadApp, comefrom);
                    }

                });
                builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                break;

            case DataRequestManager.MESSAGE_NECESSARY_LIST:
                handleDefaultAppList(msg, bundle, context);
                break;

            // Unlike the other status cases, this one tolerates a null app or empty package name.
            case DataRequestManager.MESSAGE_APK_INSTALLING:
                app = (App) msg.obj;
                if (app != null && !TextUtils.isEmpty(app.getPackageName())) {
                    pkgName = app.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        appItem = mListApp.get(i);
                        if (pkgName.equals(appItem.getPackageName())) {
                            appItem.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                            refreshItemDowloadState(app, i);
                            break;
                        }
                    }
                }
                break;

            case DataRequestManager.REQUEST_JSON_EXCEPTION:
                isAppDownloading = false;
                hideProgressLoading();
                break;

            /* 生成图标完成 */
            case DataRequestManager.REQUEST_FEATURED_ICON_EXCEPTION:
                // The row index comes from the bundle's "pos" and must be within mListApp, since
                // get is called without a bounds check.
                location = bundle.getInt("pos");
                NecessaryInfo appManagerBean = mListApp.get(location);
                appManagerBean.setIconDownloadStatus(false);
                break;

            case DataRequestManager.REQUEST_SQL_EXCEPTION:
                isAppDownloading = false;
                hideProgressLoading();
                break;

            /* 改变当前下载的百分比 用缓冲 */
            case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
                // Progress messages go through a throttle so frequent updates do not redraw the
                // row each time.
                refreshDownloadPersent(msg);
                break;

            default:
                break;
            }

        }

        /**
         * 更新下载过程中百分比
         * 
         * @param msg
         * @return void
         */
        private void refreshDownloadPersent(Message msg) {
            App app = (App) msg.obj;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // Size and percent are copied on every message, but a redraw happens only when
                // more than 500 ms have passed since the last one. Example: last redraw at t,
                // updates at t+300 and t+600; the first only stores data, the second redraws. The
                // first message always redraws because the last time starts at 0.
                mCurrentRefreshDownloadTime = System.currentTimeMillis();
                String pkgName = app.getPackageName();
                // No break here, so every row with the same package gets the progress; a null row
                // ends the loop early.
                for (int i = 0; i < mListApp.size(); i++) {
                    App appItem = mListApp.get(i);
                    if (appItem == null) {
                        return;
                    }
                    if (pkgName.equals(appItem.getPackageName())) {
                        appItem.setDownLoadPercent(app.getDownLoadPercent());
                        appItem.setDownloadSize(app.getDownloadSize());
                        boolean needRefresh = mCurrentRefreshDownloadTime - mLastRefreshDownloadTime > SRefreshInterval ? true
                                : false;
                        if (needRefresh) {
                            refreshItemDowloadState(app, i);
                            mLastRefreshDownloadTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }

        /**
         * 处理默认应用列表
         * 
         * @param msg
         * @param bundle
         * @param context
         * @return void
         */
        private void handleDefaultAppList(Message msg, Bundle bundle, Context context) {
            // -100 is the default for a bundle without a status, kept apart from real server
            // codes.
            int status = bundle.getInt("status", -100);
            switch (status) {
            case -100:
                Log.e(TAG, "app featured status don't init:" + status);
                break;
            case 0:
                @SuppressWarnings("unchecked")
                ArrayList<NecessaryInfo> listapp = (ArrayList<NecessaryInfo>) bundle.getSerializable("necessaryList");

                // A non-empty page advances mPage and is appended after the rows already shown, so
                // pages accumulate in request order.
                if (listapp.size() > 0) {
                    mPage++;
                    mListApp.addAll(listapp);
                    hideProgressLoading();
                    mRecommendMustAdapter.notifyDataSetChanged();
                } else {
                    // 加载所有列表
                    isLoadAll = true;
                    if (mPage > 1) {
                        Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
                    } else {
                        mWarnInfo.setText(R.string.loading_net_not_content_warn);
                        mNotNetworkView.setVisibility(View.VISIBLE);
                    }
                }
                hideProgressLoading();
                break;
            default:
                Log.e(TAG, "app featured error:" + status);
                break;

            }
            // Runs for every status, so the request gate is cleared even for unknown or error
            // codes.
            hideProgressLoading();
        }

    }

    /**
     * Updates install state for rows whose package matches the broadcast, then redraws the whole
     * list.
     */
    class PackageInstallChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)) {
                String pkg = intent.getStringExtra("package_name");
                NecessaryInfo bean = null;
                // A missing status extra reads as 0; the APK file is deleted only for status 1
                // once the package manager confirms the package is present.
                int result = intent.getIntExtra("status", 0);
                for (int i = 0; i < mAppList.size(); i++) {
                    bean = mAppList.get(i);
                    if (!StringUtils.isEmpty(pkg) && pkg.equals(bean.getPackageName())) {
                        bean.setInstallStatus(result);
                        // A row waiting in the install state is moved back to done so its button
                        // reflects the finished install.
                        if (bean.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
                            bean.setDownloadStatus(Constant.DownloadConstants.DONE);
                        }
                        if (result == 1 && isPackageInstalled(context, pkg)) {
                            AndroidUtil.deleteApkFileAfterInstall(context, pkg);
                        }
                    }
                }
                mAppAdapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isPackageInstalled(Context context, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // turned into false.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 隐藏以前进度条加载,界面显示内容,当下载完成时候使用
     * 
     * @return void
     */
    private void hideProgressLoading() {
        // Besides hiding both spinners, this is where the list request gate is released.
        mProgressLoadingNextApp.setVisibility(View.GONE);
        mProgressLoadingApp.setVisibility(View.GONE);
        isAppDownloading = false;
    }

    /**
     * 拖动Listview时效果
     */
    AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // While flinging the adapter is told it is busy; when scrolling stops or slows it
            // resumes and recycles bitmaps relative to the first visible row.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {// 快速滑动listview的状态
                mAppAdapter.setIsBusy(true);
            } else {// 非快速滑动状态
                mAppAdapter.setIsBusy(false);
                mAppAdapter.onRecycleBitmap(view.getFirstVisiblePosition());
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mAppAdapter.setFirstItem(firstVisibleItem);
            mAppAdapter.setBottomItem(firstVisibleItem + visibleItemCount);

            // Bottom test example: first visible 5, visible count 15, total 20 gives 20, equal to
            // the total, so the list is at its end.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if (totalItemCount != 0 && lastInScreen == totalItemCount) {
                // At the bottom while offline only a toast is shown, and nothing is requested.
                if (isDownloading == false
                        && Utils.isNetworkConnected(mContext) == false) {
                    Toast.makeText(mContext, R.string.loading_net_disconnect_warn,
                            Toast.LENGTH_SHORT).show();
                } else if (isLoadAll == false
                        && isDownloading == false
                        && visibleItemCount != totalItemCount
                        && Utils.isNetworkConnected(mContext)) {
                    loadData(mAppUrl, mPage);
                    mProgressLoadingNextApp.setVisibility(View.VISIBLE);
                }

            }
        }
    };

    /**
     * 刷新下载状态的条目
     * 
     * @return void
     */
    private void refreshItemDowloadState(App bean, int i) {
        // Converts a list index to a child view index: with first visible 10, index 12 is child 2.
        // Rows off screen are not touched here.
        if (i >= 0 && i <= mAppList.size() - 1) {
            if (mAppAdapter != null && i < mListviewApp.getCount()) {
                int visiblePostion = i - mListviewApp.getFirstVisiblePosition();
                if (visiblePostion >= 0 && visiblePostion < mListviewApp.getChildCount()) {
                    mAppAdapter.refreshItem(bean, mListviewApp.getChildAt(visiblePostion));
                }
            }
        }
    }

    /**
     * 点击ListView每一条跳转到对应的详细页面
     */
    AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The clicked position indexes mAppList directly, and the item is passed whole to the
            // detail screen.
            if (position >= 0) {
                Intent intent = new Intent(mContext, AppDetailActivity.class);
                NecessaryInfo info = mAppList.get(position);
                intent.putExtra("app", info);
                // Origin string example: positions 2 and 4 with id 15 give
                // "necessaries@2,necessary_id@15,necessary@4".
                String comeFrom = "necessaries@" + info.getNecessariesPosition() + ",necessary_id@"
                        + info.getNecessaryId() + ",necessary@" + info.getNecessaryPosition();
                intent.putExtra("come_from", comeFrom);
                startActivity(intent);
            }

        }
    };
}
