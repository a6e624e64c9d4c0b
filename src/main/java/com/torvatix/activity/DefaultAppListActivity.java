/*
 * Shows a paged list of apps or books fetched from a URL passed in the launching intent, and keeps
 * each row's download and install state current. onCreate wires things in a fixed order: it builds
 * the handler, registers it with a new DataRequestManager and with the shared
 * DownloadLoaderManager, registers the broadcast receivers, then builds the adapter and requests
 * the first page. Results and download events come back as messages to AppListHandler, which
 * appends pages to the one list shared with the adapter and refreshes only the visible rows.
 * Scrolling to the bottom requests the next page, and connectivity broadcasts pause or resume that
 * paging.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.CategoryBookAdapter;
import com.torvatix.adapter.DefaultAppListAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultAppListActivity extends Activity {

    public static final String TAG = "torvaTix";
    public static final String TAG_ADDITION = "AppListActivity";

    /**
     * Set to this activity in onCreate and used by the listeners and inner classes for views,
     * toasts and receivers.
     */
    private Context mContext;

    private TclActionBar mActionBar;

    /**
     * Created in registerToDataInterface, which must run before initRankList because both adapters
     * are given this requester.
     */
    private DataRequestManager mAppDataRequester;
    /**
     * Shared singleton instance; the handler is registered with it and must be unregistered in
     * onDestroy, or the singleton keeps posting to a destroyed activity.
     */
    private DownloadLoaderManager mDownloadLoaderManager;

    private ListView mListviewApp;
    private AppListHandler mAppHandler;

    private DefaultAppListAdapter mAppAdapter;
    private CategoryBookAdapter mBookAdapter;
    private View mFirstLoadingApp;
    private View mProgressLoadingApp;
    private View mNotNetworkView;
    private View mRefreshNetWorkButton;
    private TextView mLoadingErrorInfo;
    private ImageView mShadowGray;

    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;
    private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;

    private boolean isFirstLoad = true;
    /**
     * The single list instance shared by the handler (as mListApp) and the adapter, so pages the
     * handler appends become the adapter's data without copying.
     */
    private ArrayList<App> mAppList = new ArrayList<App>();
    /**
     * True while a page request is outstanding; loadData does nothing while it is set, so at most
     * one request runs at a time. hideProgressLoading and the error messages clear it.
     */
    public boolean isAppDownloading = false;
    /**
     * Next page number to request, starting at 1 and incremented after each non-empty page.
     */
    public int loadAppNumber = 1;
    /**
     * Once true, scrolling to the bottom no longer asks for pages; a connectivity broadcast with a
     * usable network sets it back to false.
     */
    private boolean isAppLoadAll = false;
    public boolean isConnected = true;
    /**
     * Limits the offline toast on reaching the list end to once; a lost-network broadcast sets it
     * back to false so the toast can show again.
     */
    public boolean isToastNetworkInvalid = false;

    /**
     * Read from the "category_type" extra, -1 when absent; the value 2 selects
     * CategoryBookAdapter, any other value DefaultAppListAdapter.
     */
    private int mCategoryType;

    private View mDownloadIconView;
    private String mAppUrl;
    /**
     * Unlike isFirstLoad, which picks the full-screen or the small spinner, this only makes the
     * first onResume skip reloading, because onCreate has just started a load.
     */
    private boolean mFirstLoad = true;
    private String mPageType;
    private String mComeFrom;

    private boolean mActivityIsVisible = false;
    /**
     * Page count reported by the first item of the most recent non-empty page; 0 until a page
     * arrives.
     */
    private int mListTotalPages = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.app_list_page);
        AndroidUtil.shieldSystemFont(this);
        setActionBar();
        Intent intent = getIntent();
        mAppUrl = intent.getStringExtra("app_list_url");
        mActionBar.setActionBarTitle(intent.getStringExtra("title_name"));
        mPageType = intent.getStringExtra("page_type");
        mCategoryType = intent.getIntExtra("category_type", -1);
        mComeFrom = intent.getStringExtra("come_from");
        mShadowGray = (ImageView) findViewById(R.id.shadow_gray);
        mProgressLoadingApp = findViewById(R.id.app_loading);
        mFirstLoadingApp = findViewById(R.id.first_download_pregress);
        mNotNetworkView = findViewById(R.id.loading_not_net);
        mLoadingErrorInfo = (TextView) findViewById(R.id.loading_error_info);
        mRefreshNetWorkButton = findViewById(R.id.loading_refresh_network);
        // Retry button on the no-network view: it checks connectivity again and, when online,
        // reloads with the full-screen spinner.
        mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isNetworkConnected(mContext)) {
                    isConnected = true;
                    isFirstLoad = true;
                    loadData(mAppUrl);
                } else {
                    isConnected = false;
                    Toast.makeText(mContext, R.string.no_network_connection,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The handler must exist before the register calls below, which hand it to the data
        // requester and the download manager.
        mAppHandler = new AppListHandler(mAppList);
        registerToDataInterface(); // 注册数据请求接口
        registerDownloadLoaderManager();// 向是市场单例的DownloadLoaderManager注册
        registerBroadCastReveiver(); // 注册广播
        initView();
        initRankList();

        // 加载初始数据
        if (Utils.isNetworkConnected(this)) {
            isConnected = true;
            isFirstLoad = true;
            loadData(mAppUrl);
        } else {
            isConnected = false;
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
        // Refreshes the download icon animation each time the page returns, since downloads may
        // have changed while it was hidden.
        Utils.setDownloadAnimation(mContext, mDownloadLoaderManager, mDownloadIconView);
        loadFirstDataIfNetworkAvailableAndListIsEmpty();
        super.onResume();
    }

    // 设置ActionBar
    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 初始化ListView的数据,以及注册监听事件
     */
    private void initRankList() {
        mListviewApp = (ListView) findViewById(R.id.category_app_list);
        // Both branches give the handler the same requester, but the handler keeps only one
        // adapter, so row refreshes go to whichever adapter is chosen here.
        if (mCategoryType == 2) {
            mBookAdapter = new CategoryBookAdapter(mContext, mAppList, mAppHandler, mAppDataRequester,
                    mComeFrom);
            mAppHandler.setHandlerAdapter(mBookAdapter);
            mAppHandler.setDataRequester(mAppDataRequester);
            mListviewApp.setAdapter(mBookAdapter);
        } else {
            mAppAdapter = new DefaultAppListAdapter(mContext, mAppList, mAppHandler, mAppDataRequester,
                    mComeFrom);
            mAppHandler.setHandlerAdapter(mAppAdapter);
            mAppHandler.setDataRequester(mAppDataRequester);
            mListviewApp.setAdapter(mAppAdapter);
        }
        // The scroll listener must be set after the adapter exists because it calls the adapter on
        // every scroll.
        mListviewApp.setOnItemClickListener(mListOnItemClickListener);
        mListviewApp.setOnScrollListener(mListOnScrollListener);

    }

    /**
     * 触摸ListItem后响应的事件，进入到应用详细页面
     */
    AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Intent intent = new Intent(mContext, AppDetailActivity.class);
            App app = mAppList.get(position);
            intent.putExtra("app", app);
            String comeFrom = "";
            if (mPageType.indexOf("app") != -1) {
                comeFrom = mComeFrom + ",app_category@" + (position + 1);
            } else if (mPageType.indexOf("game") != -1) {
                comeFrom = mComeFrom + ",game_category@" + (position + 1);
            } else if (mPageType.indexOf("ebook") != -1) {
                comeFrom = mComeFrom + ",ebook_category@" + (position + 1);
            }
            intent.putExtra("come_from", comeFrom);
            startActivity(intent);
        }

    };

    AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (mCategoryType == 2) {
                mBookAdapter.setFirstItem(firstVisibleItem);
                mBookAdapter.setBottomItem(firstVisibleItem + visibleItemCount);
            } else {
                mAppAdapter.setFirstItem(firstVisibleItem);
                mAppAdapter.setBottomItem(firstVisibleItem + visibleItemCount);
            }

            int lastInScreen = firstVisibleItem + visibleItemCount;
            // Subject pages are loaded in one request, so they never page on scroll.
            if (!mPageType.equals("subject")) {
                if (totalItemCount != 0 && lastInScreen == totalItemCount && !isAppDownloading
                        && !isConnected && !isToastNetworkInvalid) {
                    isToastNetworkInvalid = true;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT)
                            .show();
                } else if (totalItemCount != 0 && lastInScreen == totalItemCount && !isAppLoadAll
                        && !isAppDownloading) {
                    
                    // loadAppNumber is the next page to fetch, so this asks whether pages remain:
                    // with 3 total pages, after page 2 loadAppNumber is 3 and 3 > 2 loads page 3;
                    // after page 3 it is 4, 3 > 3 fails, and the all-loaded toast shows once.
                    if (mListTotalPages > loadAppNumber - 1) {
                        loadData(mAppUrl);
                    } else {
                        Toast.makeText(mContext, R.string.download_applist_status_loadall,
                        Toast.LENGTH_SHORT).show();
                        isAppLoadAll = true;
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_FLING) {
                // when app list is sliding, url image is setting busy
                if (mCategoryType == 2) {
                    mBookAdapter.setIsBusy(true);
                } else {
                    mAppAdapter.setIsBusy(true);
                }
            } else {
                // when app list is stop sliding, url image is setting free
                // and app
                // screen recycle bitmap
                if (mCategoryType == 2) {
                    mBookAdapter.setIsBusy(false);
                    mBookAdapter.onRecycleBitmap(view.getFirstVisiblePosition());
                } else {
                    mAppAdapter.setIsBusy(false);
                    mAppAdapter.onRecycleBitmap(view.getFirstVisiblePosition());
                }
            }
        }
    };

    /**
     * 加载rank的列表数据
     */
    private void loadData(String appurl) {
        if (!isAppDownloading) {
            if (isFirstLoad) {
                mFirstLoadingApp.setVisibility(View.VISIBLE);
            } else {
                mProgressLoadingApp.setVisibility(View.VISIBLE);
            }
            mNotNetworkView.setVisibility(View.GONE);
            if (appurl.contains("/subjects/")) {
                isAppLoadAll = true;
                mAppDataRequester.requestFeturedList(appurl, null);
            } else {
                HashMap<String, String> paramHashMap = new HashMap<String, String>();
                paramHashMap.put("page",
                        String.valueOf(loadAppNumber));
                mAppDataRequester.requestFeturedList(appurl,
                        DataRequestManager.getParamHashMap(mContext, mComeFrom, paramHashMap));
            }
            isAppDownloading = true;
            isFirstLoad = false;
        }
    }

    /** 注册接收安装广播 */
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

        mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
        IntentFilter filterNetwork = new IntentFilter();
        filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity receiver uses the plain overload, since CONNECTIVITY_ACTION is a system
        // broadcast.
        mContext.registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
    }

    @Override
    public void onDestroy() {
        // Unregistering from the shared download manager comes first so no download message
        // reaches the handler while views are being torn down.
        unRegisterDownladerManager();
        unRegisterBroadCastReceiver();
        // Only one adapter is ever created, so each is null-checked before being released.
        if (mBookAdapter != null) {
            mBookAdapter.onDestroy();
        }
        if (mAppAdapter != null) {
            mAppAdapter.onDestroy();
        }

        super.onDestroy();
    }

    /** 反注册安装广播 */
    private void unRegisterBroadCastReceiver() {
        unregisterReceiver(mPackageInstallChangedReceiver);
        mContext.unregisterReceiver(mNetworkListenerBroadcastReceiver);
    }

    private void unRegisterDownladerManager() {
        mDownloadLoaderManager.unRegisterForDownloadStuatus(mAppHandler);
    }

    /**
     * 注册获取应用数据的接口
     */
    public void registerToDataInterface() {
        mAppDataRequester = new DataRequestManager(mContext); // 创建DataRequestManager实例
        mAppDataRequester.register(mAppHandler);// 向DataManager进行数据接口的注册
    }

    public void registerDownloadLoaderManager() {
        mDownloadLoaderManager = DownloadLoaderManager.getInstance(); // 获取单例的DownloadLoaderManager实例
        mDownloadLoaderManager.registerForDownloadStuatus(mAppHandler);// 向DownloadLoaderManager进行状态的注册
    }

    // 加载数据
    private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
        if (mFirstLoad) {
            mFirstLoad = false;
        } else {
            if (isConnected && mAppList.size() == 0 && mAppUrl != null && mAppUrl.length() > 0
                    && !isAppDownloading) {
                isFirstLoad = true;
                loadData(mAppUrl);
            }
        }
    }

    /**
     * 隐藏上部分加载进度条
     * @param currentPage 当前页数
     */
    private void hideProgressLoading(int currentPage) {
        mFirstLoadingApp.setVisibility(View.GONE);
        mProgressLoadingApp.setVisibility(View.GONE);
        if (mAppList.size() > 0) {
            mNotNetworkView.setVisibility(View.GONE);
        } else {
            mNotNetworkView.setVisibility(View.VISIBLE);
            if (isConnected) {
                mLoadingErrorInfo.setText(R.string.loading_net_not_content_warn);
            } else {
                mLoadingErrorInfo.setText(R.string.loading_net_disconnect_warn);
            }
        }
        isAppDownloading = false;
    }

    /**
     * 新安装了一个应用，需要刷新表单
     */
    class PackageInstallChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)) {
                String packageName = intent.getStringExtra("package_name");
                int installStatus = intent.getIntExtra("status", 0);
                for (int i = 0; i < mAppList.size(); i++) {
                    App appItem = mAppList.get(i);
                    if (!StringUtils.isEmpty(packageName)
                            && packageName.equals(appItem.getPackageName())) {
                        appItem.setInstallStatus(installStatus);
                        if (appItem.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
                            appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
                        }
                        if (installStatus == Constant.PackageInstallStatus.INSTALLED) { // 安装成功情况下，要将安装包删除
                            AndroidUtil.deleteApkFileAfterInstall(context, packageName);
                        }
                    }
                }
                if (mCategoryType == 2) {
                    mBookAdapter.notifyDataSetChanged();
                } else {
                    mAppAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the thread that created it, the main thread here, so it can touch views and the
     * shared list directly. It handles page results, download and install events from the request
     * and download managers, and throttled progress updates.
     */
    public class AppListHandler extends Handler {

        // 当前下载app的刷新间隔500毫秒
        private static final long SRefreshInterval = 500;

        private ArrayList<App> mListApp;
        private int mCurrentPage;
        private Long mCurrentRefreshDownloadTime;
        /**
         * Starts at 0 so the first progress update always passes the interval check. It is shared
         * by all apps, so progress for one app can postpone another app's redraw.
         */
        private Long mLastRefreshDownloadTime = 0L;

        /**
         * The adapter whose rows are redrawn and notified; it is set after construction through
         * setHandlerAdapter, and is null before that.
         */
        private DefaultAppListAdapter mDefaultAppListAdapter;
        private DataRequestManager mDataRequester;

        public AppListHandler(ArrayList<App> listapp) {
            mListApp = listapp;
        }

        public AppListHandler(ArrayList<App> listapp, DefaultAppListAdapter adapter,
                DataRequestManager dataRequester) {
            mListApp = listapp;
            mDefaultAppListAdapter = adapter;
            mDataRequester = dataRequester;
        }

        public void setHandlerAdapter(DefaultAppListAdapter adapter) {
            this.mDefaultAppListAdapter = adapter;
        }

        public void setDataRequester(DataRequestManager dataRequester) {
            mDataRequester = dataRequester;
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Bundle bundle = msg.getData();
            Context context = mContext;
            switch (type) {
                case DataRequestManager.MESSAGE_FEATURED:
                    handleDefaultAppList(msg, bundle, context);
                    break;
                // 更新ListView中应用的下载状态
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
                // A failed download is shown as paused, like a pause. These download cases update
                // the first row with the same package name and redraw it only if it is on screen.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE: {
                    App appPaused = (App) msg.obj;
                    String packageNamePaused = appPaused.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App appItem = mListApp.get(i);
                        if (packageNamePaused.equals(appItem.getPackageName())) {
                            appItem.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            refreshItemDowloadState(appItem, i);
                            break;
                        }
                    }
                    break;
                }
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_START: {
                    App appStart = (App) msg.obj;
                    String packageNameStart = appStart.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App appItem = mListApp.get(i);
                        if (packageNameStart.equals(appItem.getPackageName())) {
                            appItem.setDownloadStatus(Constant.DownloadConstants.START);
                            refreshItemDowloadState(appItem, i);
                            break;
                        }
                    }
                    break;
                }
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER: {
                    App appFinish = (App) msg.obj;
                    String packageNameFinish = appFinish.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App appItem = mListApp.get(i);
                        if (packageNameFinish.equals(appItem.getPackageName())) {
                            appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
                            refreshItemDowloadState(appItem, i);
                            break;
                        }
                    }
                    break;
                }
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL: {
                    App appReset = (App) msg.obj;
                    String packageNameReset = appReset.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App appItem = mListApp.get(i);
                        if (packageNameReset.equals(appItem.getPackageName())) {
                            // A cancelled download goes back to the not-downloaded state, with
                            // size and percent reset to zero.
                            appItem.setDownloadStatus(Constant.DownloadConstants.NO);
                            appItem.setDownloadSize(0L);
                            appItem.setDownLoadPercent(0);
                            refreshItemDowloadState(appItem, i);
                            break;
                        }
                    }
                    break;
                }
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING: {
                    App appInReady = (App) msg.obj;
                    String packageNameInReady = appInReady.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App appItem = mListApp.get(i);
                        if (packageNameInReady.equals(appItem.getPackageName())) {
                            appItem.setDownloadStatus(Constant.DownloadConstants.PENDING);
                            refreshItemDowloadState(appItem, i);
                            break;
                        }
                    }
                    break;
                }
                case DataRequestManager.MESSAGE_JSONPARSEORHTTP_EXCEPTION:
                case DataRequestManager.REQUEST_JSON_EXCEPTION:
                case DataRequestManager.REQUEST_SQL_EXCEPTION: {
                    // A failed request clears the loading flag and both spinners, so the next
                    // scroll or resume can retry the same page; loadAppNumber is unchanged.
                    isAppDownloading = false;
                    mProgressLoadingApp.setVisibility(View.GONE);
                    mFirstLoadingApp.setVisibility(View.GONE);
                    break;
                }
                case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE: {
                    // 安装包不存在时，提示重新下载
                    final App reDownloadApp = (App) msg.obj;
                    final String comeFrom = bundle.getString("come_from");
                    AlertDialog.Builder builder = new AlertDialog.Builder(DefaultAppListActivity.this,
                            R.style.BgTransparentDialog);
    
                    builder.setTitle(R.string.install_not_find_file_title);
                    builder.setMessage(R.string.install_not_find_file_content);
                    builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadLoaderManager.getInstance().reDownload(DefaultAppListActivity.this, reDownloadApp, comeFrom);
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    });
                    builder.show();
                    
                    break;
                }
                case DataRequestManager.MESSAGE_APK_INSTALLING: {
                    App app = (App) msg.obj;
                    // Unlike the other download cases, this one tolerates a null app and then does
                    // nothing.
                    if (app != null) {
                        String packageName = app.getPackageName();

                        for (int i = 0; i < mListApp.size(); i++) {
                            App appItem = mListApp.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                    appItem.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                                    refreshItemDowloadState(appItem, i);
                                    break;
                            }
                        }
                    }
                    break;
                }
                case DataRequestManager.REQUEST_FEATURED_ICON_EXCEPTION: {
                    // "pos" is used directly as a list index to mark that row's icon as not
                    // downloaded.
                    int location = bundle.getInt("pos");
                    mListApp.get(location).setIconDownloadStatus(false);
                    break;
                }
                case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS: // 更新下载进度
                    refreshDownloadPersent(msg);
                    break;
                default:
                    break;
            }
        }

        /**
         * refresh item of listview visible
         * @param app
         * @param itemIndex
         */
        private void refreshItemDowloadState(App app, int itemIndex) {
            // Turns a list index into a ListView child index by subtracting the first visible
            // position, since only on-screen rows have child views. For example, index 12 with row
            // 10 first on screen gives child 2; rows that are scrolled off are skipped and pick up
            // the new state when they are next bound.
            if ((itemIndex >= 0 || itemIndex <= mListApp.size() - 1)
                    && mDefaultAppListAdapter != null && itemIndex < mDefaultAppListAdapter.getCount()) {
                final int childPositon = itemIndex - mListviewApp.getFirstVisiblePosition();
                if (childPositon >= 0 && childPositon < mListviewApp.getChildCount()) {
                    mDefaultAppListAdapter.refreshItem(app, mListviewApp.getChildAt(childPositon));
                }
            }
        }

        /**
         * 刷新当前下载任务的百分比，只刷新当前的UI
         * @param msg
         */
        private void refreshDownloadPersent(Message msg) {
            // Copies percent and size into every row with the matching package name, so the data
            // stays current even when no redraw happens. A row is redrawn only if 500 ms have
            // passed since the last redraw, the list is not flinging, and the row lies within one
            // of the reported visible range. For example, a last redraw at 1000 and an update at
            // 1400 gives 400, which is not over 500, so only the data changes. A null row ends the
            // scan.
            App app = (App) msg.obj;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                mCurrentRefreshDownloadTime = System.currentTimeMillis();
                String packageName = app.getPackageName();

                for (int i = 0; i < mListApp.size(); i++) {
                    App appItem = mListApp.get(i);
                    if (appItem == null) {
                        return;
                    }
                    if (packageName.equals(appItem.getPackageName())) {
                        appItem.setDownLoadPercent(app.getDownLoadPercent());
                        appItem.setDownloadSize(app.getDownloadSize());
                        boolean refreshIntervalIsOK = mCurrentRefreshDownloadTime
                                - mLastRefreshDownloadTime > SRefreshInterval;
                        boolean isItemInVisible = !mDefaultAppListAdapter.getIsBusy()
                                && i >= mDefaultAppListAdapter.getFirstItem() - 1
                                && i <= mDefaultAppListAdapter.getBottomItem() + 1;
                        if (refreshIntervalIsOK && (isItemInVisible)) {
                            refreshItemDowloadState(appItem, i);
                            mLastRefreshDownloadTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }

        /**
         * 加载数据成功后，用于更新数据列表
         * @param msg The Msg
         * @param bundle The Bundle data.
         * @param context The Activity`s context.
         */
        private void handleDefaultAppList(Message msg, Bundle bundle, Context context) {
            // A missing "status" reads as -100 and is only logged; 0 is success; any other value
            // stops further paging. In every case hideProgressLoading runs at the end, so the
            // spinners close and the loading flag clears.
            int status = bundle.getInt("status", -100);
            switch (status) {
                case -100: {
                    Log.e(TAG, "app featured status don't init:" + status);
                    break;
                }
                case 0: {
                    @SuppressWarnings("unchecked")
                    ArrayList<App> list = (ArrayList<App>) msg.obj;
                    // A non-empty page moves loadAppNumber on unless the list is a one-shot
                    // subject list, appends the rows, and takes the total page count from the
                    // first new item.
                    if (list.size() > 0) {
                        if (!isAppLoadAll) {
                            loadAppNumber++;
                        }
                        mListApp.addAll(list);
                        mListTotalPages = list.get(0).getPages();
                        hideProgressLoading(mCurrentPage);
                        mDefaultAppListAdapter.notifyDataSetChanged();

                    } else {
                        isAppLoadAll = true;
                        mShadowGray.setVisibility(View.GONE);
                        // An empty page ends paging. loadAppNumber above 1 means an earlier page
                        // arrived, so the toast reports all loaded rather than no data.
                        if (loadAppNumber > 1) {
                            Toast.makeText(mContext, R.string.download_applist_status_loadall,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, R.string.download_applist_status_no_data,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    hideProgressLoading(mCurrentPage);
                    break;
                }
                default: {
                    isAppLoadAll = true;
                    Log.e(TAG, "app featured error:" + status);
                    break;
                }
            }
            hideProgressLoading(mCurrentPage);
        }
    }

    /** 监听网络状态的变化 */
    public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "NetworkListenerBroadcastReceiver";
        private ConnectivityManager mConnectivityManager;
        private NetworkInfo mInfo;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                mConnectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                mInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mInfo != null && mInfo.isAvailable()) {

                    mInfo.getTypeName();
                    isAppLoadAll = false;
                    isConnected = true;
                    isToastNetworkInvalid = true;
                    if (mActivityIsVisible) {
                        loadFirstDataIfNetworkAvailableAndListIsEmpty();
                    }
                } else {
                    isConnected = false;
                    isToastNetworkInvalid = false;
                }
            }
        }
    }
}
