/*
 * Shows the list of apps that belong to one subject or one activity page, chosen by the
 * "page_type" extra. onCreate reads the intent, builds the list with a header view, and asks
 * DataRequestManager for data. Replies and download-status messages arrive on AppListHandler,
 * which changes the shared mAppList and redraws the adapter or single rows. Two receivers also
 * change mAppList and the connection flags: one for package install changes and one for
 * connectivity. isAppDownloading marks a list request in flight: loadData sets it, and
 * hideProgressLoading or a request-error message clears it. The handler must exist and be
 * registered before the list is built, because the adapter takes the requester and handler at
 * construction.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.SubjectAndActiveAppListAdapter;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.ActiveDetail;
import com.torvatix.core.model.App;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subject mode pages through the list, loading more as the user scrolls to the end, and offers a
 * download-all button. Activity mode fetches one detail object holding an introduction and all its
 * apps.
 */
public class SubjectAndActiveDetailActivity extends Activity{

    /**
     * Log tag used by handleDefaultAppList when a reply has no status or a non-zero status.
     */
    public static final String TAG = "torvaTix SubjectDetailActivity";
    
    private Context mContext;
    
    private TclActionBar mActionBar;
    private TextView mLoadingErrorInfo;
    private View mLoadingNotNetView;
    private View mProgressLoadingMoreApp;
    private View mProgressLoadingApp;
    private View mDownloadIconView;
    
    private ListView mListviewApp;
    private SubjectAndActiveAppListAdapter mAppAdapter;
    private AppListHandler mAppHandler;
    private DataRequestManager mAppDataRequester;
    private DownloadLoaderManager mDownloadLoaderManager;
    private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;

    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;
    /**
     * One list is shared by the adapter, AppListHandler (as mListApp) and
     * PackageInstallChangedReceiver, so changes made in one are seen by the others. Entries are
     * only ever appended. It is cleared only in onCreate.
     */
    private ArrayList<App> mAppList = new ArrayList<App>();
    /**
     * Guards against overlapping list requests. loadData and
     * loadFirstDataIfNetworkAvailableAndListIsEmpty do nothing while it is true, and download-all
     * is ignored while a page is loading.
     */
    public boolean isAppDownloading = false;
    /**
     * Updated by the initial check in onCreate, by the refresh button and by
     * NetworkListenerBroadcastReceiver. It decides whether scrolling loads more or shows a
     * no-network toast.
     */
    public boolean isConnected = true;
    
    /**
     * Limits the no-network toast shown on scrolling to one per disconnect. The scroll listener
     * sets it once it has shown the toast, and the network receiver clears it on disconnect.
     */
    public boolean isToastNetworkInvalid = false;
    /**
     * Makes loadFirstDataIfNetworkAvailableAndListIsEmpty skip its first call, which always comes
     * from the onResume just after onCreate has already requested data.
     */
    private boolean mFirstLoad = true;
    private boolean mActivityIsVisible = false;
    
    /**
     * Next page to request, starting at 1. handleDefaultAppList increments it after each non-empty
     * subject page, so after two pages it holds 3.
     */
    private int mPageNum = 1;
    /**
     * Set once the server has no more pages; it stops the scroll listener from requesting more.
     */
    private boolean isLoadAll = false;
    /**
     * Page count reported by the first app of the latest page; 0 until a page arrives.
     */
    private int mListTotalPages = 0;
    private View mRefreshNetWorkButton;
    private String mTitle;
    private String mSubject_icon;
    private String mSubject_introduction;
    private TextView mActiveIntroduction;

    /**
     * "subject" and "banner_subject" select subject mode; any other value selects activity mode.
     */
    private String mPageType;
    private String mAppUrl;
    /**
     * Prefix of the source string passed on with downloads and detail screens, for example
     * "<come_from>,subject@3" for the third app.
     */
    private String mComeFrom;

    private ActiveDetail mActiveDetail;
    
    private AsyncImageLoader mAsyncImageLoader;
    /**
     * Set once in onCreate from mPageType. It picks the list view, the header layout, the request
     * type and whether scroll paging is attached.
     */
    private boolean mIsSubjectDetail;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mContext is the activity itself; handlers, toasts and receivers all use it.
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.subject_detail_activity);
        AndroidUtil.shieldSystemFont(this);
        setActionBar();
        // mAppList is a field initialiser, so clearing it here matters only if this instance is
        // created again.
        mAppList.clear();
        mAsyncImageLoader = new AsyncImageLoader(this, true);
        Intent intent = getIntent();
        mAppUrl = intent.getStringExtra("app_list_url");
        mTitle = intent.getStringExtra("title_name");
        mActionBar.setActionBarTitle(mTitle);
        mPageType = intent.getStringExtra("page_type");
        mComeFrom = intent.getStringExtra("come_from");
        // The intent must carry "page_type", because equals is called on it directly and a missing
        // extra would throw here.
        if (mPageType.equals("subject") || mPageType.equals("banner_subject")) {
            mIsSubjectDetail = true;
            mSubject_icon = intent.getStringExtra("subject_icon");
            mSubject_introduction = intent.getStringExtra("subject_introduction");
        } else {
            mIsSubjectDetail = false;
            mSubject_icon = intent.getStringExtra("active_icon");
            // Activity mode replaces the title taken from the intent with a fixed string resource.
            mActionBar.setActionBarTitle(R.string.active_detail_title);
            
        }
        mProgressLoadingMoreApp = findViewById(R.id.app_loading_more);
        mProgressLoadingApp = findViewById(R.id.app_loading);
        mLoadingNotNetView = findViewById(R.id.app_loading_not_net);
        mLoadingErrorInfo = (TextView)findViewById(R.id.loading_error_info);
        mRefreshNetWorkButton = findViewById(R.id.loading_refresh_network);
        // Retry button on the empty or no-network view. loadData still refuses while a request is
        // in flight, so repeated taps send at most one request.
        mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkConnected(mContext)) {
                    isConnected = true;
                    loadData(mAppUrl);
                } else {
                    isConnected = false;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Order matters: the handler is created first, then registered with the requester and the
        // download manager, and only then does initAppList pass both the handler and the requester
        // to the adapter.
        mAppHandler = new AppListHandler(mAppList);
        registerToDataInterface();
        registerDownloadLoaderManager();
        registerBroadCastReveiver();
        initView();
        initAppList();
        // With no network, hideProgressLoading finds the list empty and isConnected false, so it
        // shows the disconnect message with the retry button.
        if (Utils.isNetworkConnected(this)) {
            isConnected = true;
            loadData(mAppUrl);
        } else {
            isConnected = false;
            hideProgressLoading();
        }
    }
    
    @Override
    protected void onPause() {
        mActivityIsVisible = false;
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // Set before the reload check so that later connectivity broadcasts may trigger loading
        // while the screen is shown.
        mActivityIsVisible = true;
        Utils.setDownloadAnimation(mContext, mDownloadLoaderManager,mDownloadIconView);
        // Skipped on the first resume through mFirstLoad. On later resumes it reloads only if the
        // list is still empty.
        loadFirstDataIfNetworkAvailableAndListIsEmpty();
        super.onResume();
    }


    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    
    @Override
    protected void onStart() {
        super.onStart();
    }
    private void addHeaderViewForAppList() {
        // Must run after mListviewApp is set in initAppList, and before setAdapter, since older
        // Android versions reject addHeaderView once an adapter is set.
        if (mIsSubjectDetail) {
            View subjectView = getLayoutInflater().inflate(R.layout.subject_detail_header, null);
            subjectView.setBackgroundResource(R.drawable.activebg);
            BaseImageView icon = (BaseImageView)subjectView.findViewById(R.id.subject_icon);
            // The tag holds the same icon URL that is handed to the image loader.
            icon.setTag(mSubject_icon);
            IconPath iconPath = new IconPath();
            iconPath.setIconServerUrl(mSubject_icon);
            // getBitmap returns a cached bitmap or null. On null the default banner is drawn as
            // the background in the meantime.
            Bitmap cachedImage = mAsyncImageLoader.getBitmap(this, icon, iconPath, 2);
            if (null == cachedImage) {
                Utils.setViewBackground(mContext, icon, R.drawable.banner_default, 2);
            }
            TextView introduction = (TextView) subjectView.findViewById(R.id.subject_introduction);
            
            // Falls back to the page title when no introduction extra was given. The text is then
            // parsed as HTML.
            if (TextUtils.isEmpty(mSubject_introduction)) {
                mSubject_introduction = mTitle;
            }
            introduction.setText(Html.fromHtml(mSubject_introduction));
            Button downloadAllButton = (Button) subjectView.findViewById(R.id.download_all_button);
            downloadAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Download-all only acts when online and when no list page is loading. It
                    // starts every app that is idle or paused and either not installed or marked
                    // as updatable by UpdateAppManager.
                    if (isConnected) {
                        if (mIsSubjectDetail && !isAppDownloading) {
                            for (int i = 0; i < mAppList.size(); i++) {
                                App app = mAppList.get(i);
                                if (app != null) {
                                    if (app.getDownloadStatus() == Constant.DownloadConstants.PAUSE
                                            || app.getDownloadStatus() == Constant.DownloadConstants.NO) {
                                        if (app.getInstallStatus() != Constant.PackageInstallStatus.INSTALLED
                                                || UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
                                            String fromPageString;
                                            if (mPageType.equals("subject") || mPageType.equals("banner_subject")) {
                                                // Position is 1-based: the first app (i = 0) gives
                                                // "<come_from>,subject@1".
                                                fromPageString = mComeFrom + ",subject@" + (i + 1);
                                            } else {
                                                fromPageString = mComeFrom + ",activity@" + (i + 1);
                                            }
                                            mDownloadLoaderManager.startDownLoad(
                                                    mContext, app,
                                                    fromPageString);
                                        }
                                    }
                                }
                            }
                            // Redraws all rows so the new download states show at once rather than
                            // waiting for per-app messages.
                            if (mAppAdapter != null) {
                                mAppAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            mListviewApp.addHeaderView(subjectView);
        } else {
            View activeView = getLayoutInflater().inflate(R.layout.active_detail_list_header, null);
            BaseImageView iconBanner = (BaseImageView)activeView.findViewById(R.id.active_icon);
            iconBanner.setTag(mSubject_icon);
            IconPath iconPath = new IconPath();
            iconPath.setIconServerUrl(mSubject_icon);
            Bitmap cachedImage = mAsyncImageLoader.getBitmap(this, iconBanner, iconPath, 2);
            if (null == cachedImage) {
                Utils.setViewBackground(mContext, iconBanner,R.drawable.banner_default, 2);
            }
            // Kept in a field because the activity introduction only arrives later, in
            // handleDefaultAppList.
            mActiveIntroduction = (TextView)activeView.findViewById(R.id.action_introduction);
            mListviewApp.addHeaderView(activeView);
        }
    }

    private void initView() {
        mDownloadIconView = findViewById(R.id.download_image_icon);
    }

    
    private void initAppList() {
        // The layout holds both list views. Activity mode shows active_app_list and hides
        // subject_app_list.
        if (mIsSubjectDetail) {
            mListviewApp = (ListView)findViewById(R.id.subject_app_list);
        } else {
            mListviewApp = (ListView)findViewById(R.id.active_app_list);
            mListviewApp.setVisibility(View.VISIBLE);
            findViewById(R.id.subject_app_list).setVisibility(View.GONE);
        }
        // The adapter is given the same mAppList instance, so notifyDataSetChanged after the
        // handler appends to it is enough to show new rows.
        mAppAdapter = new SubjectAndActiveAppListAdapter(mContext,
                mAppList, mAppHandler, mAppDataRequester,mPageType,mComeFrom);
        mAppHandler.setHandlerAdapter(mAppAdapter);
        mAppHandler.setDataRequester(mAppDataRequester);
        addHeaderViewForAppList();
        mListviewApp.setAdapter(mAppAdapter);
        // Only subject mode gets the scroll listener, so only subject lists load further pages.
        // That listener also feeds the visible-row window used to throttle progress redraws.
        if (mIsSubjectDetail) {
            mListviewApp.setOnScrollListener(mSubjectListOnScrollListener);
        }
        
        mListviewApp.setOnItemClickListener(mListOnItemClickListener);
    }
    AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                int position, long id) {
            // position 0 is the header view
            if (position > 0) {
                // Converts a list position to an index in mAppList. For example, tapping position
                // 3 opens mAppList.get(2) with source "<come_from>,activity@3" in activity mode.
                position = position - 1;
                Intent intent = new Intent(mContext, AppDetailActivity.class);
                App app = mAppList.get(position);
                intent.putExtra("app", app);
                if (mPageType.equals("subject") || mPageType.equals("banner_subject")) {
                    intent.putExtra("come_from", mComeFrom + ",subject@" + (position+1));
                } else {
                    intent.putExtra("come_from", mComeFrom + ",activity@" + (position+1));
                }
                startActivity(intent);
            }
           
        }
    };

    private void loadData(String appurl) {
        // Requires a URL and page type, and no request in flight. The appurl argument is what is
        // actually requested; every caller passes mAppUrl.
        if (mAppUrl != null && mAppUrl.length() > 0 
                && mPageType != null && mPageType.length() > 0 && !isAppDownloading) {
            mLoadingNotNetView.setVisibility(View.GONE);
            // Page 1 shows the full-screen spinner; later pages show the smaller load-more
            // indicator instead.
            if (mPageNum > 1) {
                mProgressLoadingMoreApp.setVisibility(View.VISIBLE);
                mProgressLoadingApp.setVisibility(View.GONE);
            } else {
                mProgressLoadingMoreApp.setVisibility(View.GONE);
                mProgressLoadingApp.setVisibility(View.VISIBLE);
            }
            if (mIsSubjectDetail) {
                // Subject lists are paged by a "page" parameter merged with the common parameters
                // built from mComeFrom. Activity detail is a single request without paging.
                HashMap<String, String> paramsHashMap = new HashMap<String, String>();
                paramsHashMap.put("page",String.valueOf(mPageNum));
                mAppDataRequester.requestFeturedList(appurl, 
                        DataRequestManager.getParamHashMap(mContext, mComeFrom, paramsHashMap));
            } else {
                mAppDataRequester.requestActiveDetail(appurl);
            }
            // Set right after the request is issued so scroll events and retries arriving before
            // the reply do not send it again.
            isAppDownloading = true;
        }
    }
    AbsListView.OnScrollListener mSubjectListOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
      
            // Nothing to page or redraw before the first data arrives.
            if (mAppAdapter.getCount() == 0) {
                return;
            }
            // Stores the visible window so AppListHandler can skip progress redraws for rows far
            // off screen.
            mAppAdapter.setFirstItem(firstVisibleItem);
            mAppAdapter.setBottomItem(firstVisibleItem + visibleItemCount);

            // The bottom is reached when the last visible row is the last row. For example, first
            // 5 plus 6 visible equals 11 of 11 total.
            final int lastInScreen = firstVisibleItem + visibleItemCount;
            // Offline at the bottom: show the no-network toast once and set isToastNetworkInvalid
            // so it stays quiet until the next disconnect broadcast.
            if (totalItemCount != 0 && lastInScreen == totalItemCount && !isAppDownloading
                    && !isConnected && !isToastNetworkInvalid) { 
                isConnected = false;
                isToastNetworkInvalid = true;
                Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            } else if (totalItemCount != 0 && lastInScreen == totalItemCount 
                    && !isAppDownloading && !isLoadAll && isConnected) {
                // After pages 1 and 2, mPageNum is 3. With 3 total pages, 3 > 2 loads page 3.
                // After that mPageNum is 4, 3 > 3 fails, and the load-all toast is shown once.
                if (mListTotalPages > (mPageNum-1)) {
                    loadData(mAppUrl);
                } else {
                    Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
                    isLoadAll = true;
                }
            }
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The adapter is marked busy only while flinging, which also suppresses throttled
            // progress redraws in AppListHandler.
            if (scrollState == SCROLL_STATE_FLING) {
                mAppAdapter.setIsBusy(true);
            } else {
                mAppAdapter.setIsBusy(false);
            }
        }
   };
    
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
        // The connectivity receiver is registered through mContext, which is this activity, and is
        // unregistered the same way in onDestroy.
        mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
        IntentFilter filterNetwork = new IntentFilter();
        filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
    }
    @Override
    public void onDestroy() {
        // Each registration made in onCreate is undone here. This stops download-status messages
        // from reaching the handler and broadcasts from reaching the receivers after destruction.
        unRegisterDownladerManager();
        unRegisterBroadCastReceiver();
        // Frees the loader's bitmaps before the adapter is torn down.
        mAsyncImageLoader.recycleBitmap();
        if (mAppAdapter != null) {
            mAppAdapter.onDestroy();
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

    public void registerToDataInterface() {
        // Each screen gets its own requester, and replies are posted to mAppHandler.
        mAppDataRequester = new DataRequestManager(mContext);
        mAppDataRequester.register(mAppHandler);
    }

    public void registerDownloadLoaderManager() {
        // The download manager is a shared instance, so the handler must be unregistered in
        // onDestroy.
        mDownloadLoaderManager = DownloadLoaderManager.getInstance();
        mDownloadLoaderManager.registerForDownloadStuatus(mAppHandler);
    }

    /**
     * Created on the main thread in onCreate, so its messages run on the UI thread. That is why it
     * can touch views and the shared list without locking.
     */
    public class AppListHandler extends Handler {
        private ArrayList<App> mListApp;
        private int mCurrentPage;
        private SubjectAndActiveAppListAdapter mSubjectAppListAdapter;
        private DataRequestManager mDataRequester;
        /**
         * Time of the last progress redraw, shared by all apps, so at most one row is redrawn per
         * interval.
         */
        private Long mLastRefreshDownloadTime = 0L;
        private Long mCurrentRefreshDownloadTime;

        /**
         * Minimum gap in milliseconds between progress redraws.
         */
        private static final long SRefreshInterval = 500;

        public AppListHandler(ArrayList<App> listapp) {
            this.mListApp = listapp;
        }

        public AppListHandler(ArrayList<App> listapp,
                SubjectAndActiveAppListAdapter adapter,
                DataRequestManager dataRequester) {
            this.mListApp = listapp;
            this.mSubjectAppListAdapter = adapter;
            this.mDataRequester = dataRequester;
        }

        public void setHandlerAdapter(SubjectAndActiveAppListAdapter adapter) {
            this.mSubjectAppListAdapter = adapter;
        }

        public void setDataRequester(DataRequestManager dataRequester) {
            this.mDataRequester = dataRequester;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries an App for download-status messages, a list or ActiveDetail for data
            // replies, and nothing for the error codes.
            int type = msg.what;
            Bundle bundle = msg.getData();
            Context context = mContext;
            switch (type) {
            // Both subject pages and activity detail replies are handled by handleDefaultAppList,
            // which tells them apart by mIsSubjectDetail.
            case DataRequestManager.MESSAGE_FEATURED:
            case DataRequestManager.MESSAGE_ACTIVE_DETAIL:
                handleDefaultAppList(msg, bundle, context);
                break;
            case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
                refreshDownloadPersent(msg);
                break;
            // Each status case finds the first entry with the same package name, updates it and
            // redraws only that row. Later duplicates of the package are left unchanged.
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER: {
                App finishApp = (App) msg.obj;
                String finishAppPkgName = finishApp.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    App tempapp = mListApp.get(i);
                    if (finishAppPkgName.equals(tempapp.getPackageName())) {
                        tempapp.setDownloadStatus(Constant.DownloadConstants.DONE);
                        refreshItemDowloadState(finishApp, i);
                        break;
                    }
                }
                break;
            }
            // Cancelling returns the app to not-downloaded and clears its size and percent, so the
            // row starts from zero.
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL: {
                App cancelledApp = (App) msg.obj;
                String cancelledAppPkgName = cancelledApp.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    App tempapp = mListApp.get(i);
                    if (cancelledAppPkgName.equals(tempapp.getPackageName())) {
                        tempapp.setDownloadStatus(Constant.DownloadConstants.NO);
                        tempapp.setDownloadSize(0L);
                        tempapp.setDownLoadPercent(0);
                        refreshItemDowloadState(cancelledApp, i);
                        break;
                    }
                }
                break;
            }
            // A failed download is recorded as PAUSE, the same state a user pause gives.
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL: {
                App changedApp = (App) msg.obj;
                String changedAppPkgname = changedApp.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    App tempapp = mListApp.get(i);
                    if (changedAppPkgname.equals(tempapp.getPackageName())) {
                        tempapp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                        refreshItemDowloadState(changedApp, i);
                        break;
                    }
                }
                break;
            }
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_START: {
                App changedApp = (App) msg.obj;
                String changedAppPkgname = changedApp.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    App tempapp = mListApp.get(i);
                    if (changedAppPkgname.equals(tempapp.getPackageName())) {
                        tempapp.setDownloadStatus(Constant.DownloadConstants.START);
                        refreshItemDowloadState(changedApp, i);
                        break;
                    }
                }
                break;
            }
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE: {
                App changedApp = (App) msg.obj;
                String changedAppPkgname = changedApp.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    App tempapp = mListApp.get(i);
                    if (changedAppPkgname.equals(tempapp.getPackageName())) {
                        tempapp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                        refreshItemDowloadState(changedApp, i);
                        break;
                    }
                }
                break;
            }
            case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING: {
                App changedApp = (App) msg.obj;
                String changedAppPkgname = changedApp.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    App tempapp = mListApp.get(i);
                    if (changedAppPkgname.equals(tempapp.getPackageName())) {
                        // After download-all this message may be handled once the queued download
                        // has run: only an app not yet started becomes pending, so the download
                        // thread never stores a later state as pending again.
                        if (tempapp.getDownloadStatus() == Constant.DownloadConstants.PAUSE || tempapp.getDownloadStatus() == Constant.DownloadConstants.NO) {
                            tempapp.setDownloadStatus(Constant.DownloadConstants.PENDING);
                        }
                        refreshItemDowloadState(changedApp, i);
                        break;
                    }
                }
                break;
            }
            // These request errors clear the in-flight guard and hide only the main spinner.
            // Unlike hideProgressLoading, they leave the load-more indicator and the empty view as
            // they are.
            case DataRequestManager.MESSAGE_JSONPARSEORHTTP_EXCEPTION:
                isAppDownloading = false;
                mProgressLoadingApp.setVisibility(View.GONE);
                break;
            case DataRequestManager.REQUEST_JSON_EXCEPTION:
                isAppDownloading = false;
                mProgressLoadingApp.setVisibility(View.GONE);
                break;
            case DataRequestManager.REQUEST_SQL_EXCEPTION:
                isAppDownloading = false;
                mProgressLoadingApp.setVisibility(View.GONE);
                break;
            case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE: {
                // The app and its source string are captured so that the confirm button can
                // restart the download with the same origin; cancel only closes the dialog.
                final App reDownloadApp = (App) msg.obj;
                final String comeFrom = bundle.getString("come_from");
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SubjectAndActiveDetailActivity.this,
                        R.style.BgTransparentDialog);
                builder.setTitle(R.string.install_not_find_file_title);
                builder.setMessage(R.string.install_not_find_file_content);
                builder.setPositiveButton(R.string.button_define,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                DownloadLoaderManager.getInstance().reDownload(
                                        SubjectAndActiveDetailActivity.this,
                                        reDownloadApp, comeFrom);
                            }
                        });
                builder.setNegativeButton(R.string.button_cancle,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        });
                builder.show();
                break;
            }
            case DataRequestManager.REQUEST_FEATURED_ICON_EXCEPTION: {
                // "pos" indexes mAppList directly, so it must be an index into the list, not a
                // list view position.
                int position = bundle.getInt("pos");
                App app = mListApp.get(position);
                app.setIconDownloadStatus(false);
                break;
            }
            case DataRequestManager.MESSAGE_APK_INSTALLING: {
                App installApp = (App) msg.obj;
                // The only status case that tolerates a null App.
                if (installApp != null) {
                    String appPackageName = installApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App tempapp = mListApp.get(i);
                        if (appPackageName.equals(tempapp.getPackageName())) {
                            tempapp.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                            refreshItemDowloadState(installApp, i);
                            break;
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
        }

        
        private void refreshItemDowloadState(App app, int i) {
            // Ignores indexes outside the list and calls made before an adapter is set.
            if (i < 0 || i > mListApp.size() - 1) {
                return;
            }
            if (mSubjectAppListAdapter == null) {
                return;
            }
            // list rows are offset by one because of the header view
            int j = i + 1;
            if (j < mListviewApp.getCount()) {
                // Turns the list position into a child index among the views on screen. For
                // example, app 4 is at list position 5; with position 3 first visible it is child
                // 2. Rows off screen are not touched and show the new data when next bound.
                int position = j - mListviewApp.getFirstVisiblePosition();
                if (position >= 0 && position < mListviewApp.getChildCount()) {
                    mSubjectAppListAdapter.refreshItem(app, mListviewApp.getChildAt(position));
                }
            }
        }

        private void refreshDownloadPersent(Message msg) {
            App downLoadApp = (App) msg.obj;
            Bundle bundle = msg.getData();
            // Progress messages without data are ignored entirely.
            if (bundle == null) {
                return;
            }
            mCurrentRefreshDownloadTime = System.currentTimeMillis();
            String appPackageName = downLoadApp.getPackageName();
            for (int i = 0; i < mListApp.size(); i++) {
                App tempapp = mListApp.get(i);
                // A null entry ends the whole scan, so matches after it are not updated.
                if (tempapp == null) {
                    return;
                }
                if (appPackageName.equals(tempapp.getPackageName())) {
                    // Percent and size are copied on every message, while the row redraw is
                    // throttled, so a row scrolled into view later still shows current data.
                    tempapp.setDownLoadPercent(downLoadApp.getDownLoadPercent());
                    tempapp.setDownloadSize(downLoadApp.getDownloadSize());
                    // For example, with the last redraw at 1000 ms, a message at 1400 ms is
                    // skipped and one at 1600 ms redraws.
                    boolean refreshIntervalIsOK = (mCurrentRefreshDownloadTime
                            - mLastRefreshDownloadTime > SRefreshInterval) ? true
                            : false;
                    // Redraws only when not flinging and the index lies within one row of the
                    // visible window recorded by the scroll listener.
                    boolean scrollStateAvailable = (!mSubjectAppListAdapter
                            .getIsBusy()
                            && i >= mSubjectAppListAdapter.getFirstItem() - 1
                            && i <= mSubjectAppListAdapter.getBottomItem() + 1) ? true
                            : false;
                    if (refreshIntervalIsOK && scrollStateAvailable) {
                        refreshItemDowloadState(downLoadApp, i);
                        mLastRefreshDownloadTime = System.currentTimeMillis();
                    }
                }
            }
        }

        private void handleDefaultAppList(Message msg, Bundle bundle,
                Context context) {
            // A missing status reads as -100 and is only logged; 0 means success.
            int status = bundle.getInt("status", -100);
            switch (status) {
            case -100:
                Log.e(TAG,
                        "app featured status don't init:" + status);
                break;
            case 0:
                if (mIsSubjectDetail) {
                    // A non-empty page is appended, the total page count is taken from its first
                    // app, and mPageNum moves on. An empty reply means the end of the list after
                    // page 1, or no data at all on page 1.
                    ArrayList<App> list = (ArrayList<App>) msg.obj;
                    if (list.size() > 0) {
                        mListApp.addAll(list);
                        mListTotalPages = list.get(0).getPages();
                        mPageNum++;
                        hideProgressLoading();
                        mSubjectAppListAdapter.notifyDataSetChanged();
                    } else {
                        if (mPageNum > 1) {
                            Toast.makeText(mContext,
                                    R.string.download_applist_status_loadall,
                                    Toast.LENGTH_SHORT).show();
                            isLoadAll = true;
                        } else {
                            Toast.makeText(mContext,
                                    R.string.download_applist_status_no_data,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Activity replies carry an ActiveDetail, whose introduction fills the header
                    // and whose apps are appended in a single batch.
                    mActiveDetail = (ActiveDetail)msg.obj;
                    mActiveIntroduction.setText(mActiveDetail.getIntroduction());
                    if (mActiveDetail.getApps() != null && mActiveDetail.getApps().size() > 0) {
                        mListApp.addAll(mActiveDetail.getApps());
                        hideProgressLoading();
                        mSubjectAppListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(mContext,
                                R.string.download_applist_status_no_data,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                hideProgressLoading();
                break;
            default:
                Log.e(TAG,
                        "app featured error:" + status);
            }
            // Runs on every path, including errors and unknown status, so the guard is always
            // cleared and an empty list shows the empty view with a message.
            hideProgressLoading();
        }
    }

    class PackageInstallChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates every entry whose package matches a non-empty name. An app shown as
            // installing goes back to DONE once the new install status arrives.
            if (intent.getAction().equals(
                    Constant.Action.PACKAGE_CHANGE)) {
                String packageName = intent
                        .getStringExtra("package_name");
                int installStatus = intent.getIntExtra(
                        "status", 0);
                for (int i = 0; i < mAppList.size(); i++) {
                    App app = mAppList.get(i);
                    if (!StringUtils.isEmpty(packageName)
                            && packageName.equals(app.getPackageName())) {
                        app.setInstallStatus(installStatus);
                        if (app.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
                            app.setDownloadStatus(Constant.DownloadConstants.DONE);
                        }
                        // Once installed, the downloaded APK for that package is deleted.
                        if (installStatus == Constant.PackageInstallStatus.INSTALLED) {
                            AndroidUtil.deleteApkFileAfterInstall(context,
                                    packageName);
                        }
                    }
                }
                // Redraws the whole list even when no entry matched.
                mAppAdapter.notifyDataSetChanged();
            }
        }
    }

    public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
        private ConnectivityManager mConnectivityManager;
        private NetworkInfo mInfo;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mConnectivityManager = (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // getActiveNetworkInfo returns null when there is no active network, which counts
                // as disconnected.
                mInfo = mConnectivityManager.getActiveNetworkInfo();
                if(mInfo != null && mInfo.isAvailable()) {
                    isConnected = true;
                    // Reconnecting sets the toast flag, while disconnecting clears it so that the
                    // next time the user scrolls to the bottom one no-network toast appears.
                    isToastNetworkInvalid = true;
                    // Reloads only while the screen is in the foreground; a hidden screen reloads
                    // on its next onResume.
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

    private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
        if (mFirstLoad) {
            mFirstLoad = false;
            return;
        }
        // Reloads only when nothing has been loaded yet, such as after an offline start or a
        // failed first request. The spinner is shown before loadData runs.
        if (isConnected && mAppList.size() == 0 
                && mAppUrl != null && mAppUrl.length() > 0 
                && mPageType != null && mPageType.length() > 0 && !isAppDownloading) {
            mLoadingNotNetView.setVisibility(View.GONE);
            mProgressLoadingApp.setVisibility(View.VISIBLE);
            loadData(mAppUrl);
        }
    }

    private void hideProgressLoading() {
        // Clears the in-flight guard and both indicators. With an empty list it shows the retry
        // view, with a no-content message when online and a disconnect message when offline.
        isAppDownloading = false;
        mProgressLoadingApp.setVisibility(View.GONE);
        mProgressLoadingMoreApp.setVisibility(View.GONE);
        if (mAppList.size() == 0) {
            mLoadingNotNetView.setVisibility(View.VISIBLE);
            if (isConnected) {
                mLoadingErrorInfo.setText(R.string.loading_net_not_content_warn);
            } else {
                mLoadingErrorInfo.setText(R.string.loading_net_disconnect_warn);
            }
        }
    }
}
