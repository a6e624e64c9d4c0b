/*
 * Shows a paged list of recommended apps, two per row, under a header that combines banner
 * advertisements with featured entries. The lifecycle methods send requests through
 * DataRequestManager, and each result comes back as a Message to one RecommendHandler, which
 * updates the shared lists and the adapter. Download and install events update the matching App
 * entry and redraw only its on-screen cell. The flags isDownloading, mADLoading and
 * mFeatureListLoading stop a second request of the same kind while one is in flight, and only the
 * handler's result paths clear them. onCreate must register the handler and receivers before
 * onActivityCreated sends requests, and onDestroy undoes those registrations.
 */
package com.torvatix.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.adapter.RecommendAdapter;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Advertisement;
import com.torvatix.core.model.App;
import com.torvatix.core.model.FeaturedInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.Utils;
import com.torvatix.widget.AdvertisementView;
import com.torvatix.widget.AttachADListView;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendFragment extends Fragment {
    private Context mContext;

    public static final String TAG_ADDITION = "RecommendFragment";

    public static final String TAG = "torvaTix";

    private RecommendHandler mAppHandler;

    /**
     * Backing list for the adapter, which receives this same instance in onActivityCreated. Each
     * page is appended to it, and the handler searches it by package name for download and install
     * events.
     */
    private ArrayList<App> mListApp;

    /**
     * Replaced as a whole by each successful advertisement result; it is passed with the drawables
     * when the header is rebuilt.
     */
    private ArrayList<Advertisement> mListAD;

    /**
     * Holds one drawable per advertisement: the decoded banner, or the default banner when
     * decoding fails or there is no path. When it is empty, the default reload header is kept.
     */
    private ArrayList<Drawable> mListADDrawable;

    private RecommendAdapter mRecommendAdapter;

    private AttachADListView mAttachADListView;

    private DataRequestManager mDataRequester;

    private View mProgressLoadingApp;

    private View mFirstDownloadDataView;

    private View mNotNetworkView;

    private TextView mLoadingErrorInfo;

    private View mRefreshNetWorkButton;

    /**
     * Set in onScroll to first visible position plus visible count; when it equals
     * mTotalItemCount, the last row is on screen and the next page may load.
     */
    private int mLastInScreen;

    private int mTotalItemCount;

    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();

    /**
     * True while an app-list page request is outstanding. firstLoadSubject and loadData set it;
     * handleFeaturedList, hideProgressLoading and the exception cases clear it.
     */
    public boolean isDownloading = false;

    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;

    private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;

    private ArrayList<FeaturedInfo> mFeaturedInfos;

    private AdvertisementView mHeader;

    /**
     * Number of the next page to request. It starts at 1 and grows only when a non-empty page
     * arrives, so a failed page is requested again with the same number.
     */
    public int loadNumber = 1;

    /**
     * Stops paging at the list end. It is set by an empty page, a non-zero status or reaching
     * mListTotalPages, and the network receiver clears it when a connection returns.
     */
    private boolean isLoadAll = false;

    /**
     * Milliseconds, taken as the last advertisement's keep time times 1000; the header is rebuilt
     * only when this is above zero.
     */
    private int keepTime = 0;

    public boolean isConnected = true;

    /**
     * Allows the no-network toast at the list end only once per disconnection. The network
     * receiver clears it when the connection drops and sets it when the connection returns.
     */
    public boolean isToastNetworkInvalid = false;

    /**
     * Makes the first call of loadFirstDataIfNetworkAvailableAndListIsEmpty do nothing, because
     * onResume makes that call right after onActivityCreated has already sent all three requests.
     */
    private boolean mFirstLoad = true;

    private boolean mADLoading = false;

    private boolean mFeatureListLoading = false;

    /**
     * Total page count reported with the latest non-empty page; the scroll listener compares it
     * with loadNumber - 1.
     */
    private int mListTotalPages = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists are created before the handler is registered, so no message can arrive while
        // they are still null.
        mListApp = new ArrayList<App>();

        mListAD = new ArrayList<Advertisement>();
        mListADDrawable = new ArrayList<Drawable>();
        mFeaturedInfos = new ArrayList<FeaturedInfo>();

        mContext = getActivity();

        mAppHandler = new RecommendHandler();

        // Must run before onActivityCreated, which passes mDataRequester to the adapter and sends
        // requests through it.
        registerToDataInterface();

        // The same handler also receives download status and progress messages from the download
        // manager singleton.
        mDownloadLoaderManager.registerForDownloadStuatus(mAppHandler);

        registerBroadCastReveiver();
    }

    /**
     * Registers two receivers with the activity context; unRegisterBroadCastReceiver removes them
     * from that same context in onDestroy.
     */
    private void registerBroadCastReveiver() {
        mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.Action.PACKAGE_CHANGE);
        // On Android 13 and later, the package-change receiver is registered as not exported, so
        // broadcasts from other apps cannot reach it; earlier versions use the overload without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mPackageInstallChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mPackageInstallChangedReceiver, filter);
        }

        mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
        IntentFilter filterNetwork = new IntentFilter();
        filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recommend_page, container, false);
    }

    @Override
    public void onDestroy() {
        // Undoes every registration made in onCreate, so callbacks stop reaching a destroyed
        // fragment, then releases the adapter and header.
        mDownloadLoaderManager.unRegisterForDownloadStuatus(mAppHandler);
        unRegisterBroadCastReceiver();
        if (mRecommendAdapter != null) {
            mRecommendAdapter.destroy();
        }
        if (mHeader != null) {
            mHeader.destroy();
        }
        super.onDestroy();
    }

    private void unRegisterBroadCastReceiver() {
        mContext.unregisterReceiver(mPackageInstallChangedReceiver);
        mContext.unregisterReceiver(mNetworkListenerBroadcastReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity, not the fragment's own root, and are hidden until
        // a request starts.
        mProgressLoadingApp = getActivity().findViewById(R.id.loading);
        mProgressLoadingApp.setVisibility(View.GONE);

        mFirstDownloadDataView = getActivity().findViewById(R.id.first_download_pregress);
        mFirstDownloadDataView.setVisibility(View.GONE);

        mNotNetworkView = getActivity().findViewById(R.id.loading_not_net);
        mLoadingErrorInfo = (TextView)getActivity().findViewById(R.id.loading_error_info);
        mRefreshNetWorkButton = getActivity().findViewById(R.id.loading_refresh_network);
        // The retry button checks connectivity again. When connected, it requests each of the app
        // list, advertisements and feature list that is still empty and not already loading.
        mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkConnected(mContext)) {
                    isConnected = true;
                    loadFirstDataIfNetworkAvailableAndListIsEmpty();
                } else {
                    isConnected = false;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The adapter gets the shared list and the handler, so appending to mListApp and calling
        // notifyDataSetChanged is enough to show new rows.
        mRecommendAdapter = new RecommendAdapter(getActivity(), mListApp, mAppHandler, mDataRequester);
        mRecommendAdapter.setPageType("recommend_featured");

        mAttachADListView = (AttachADListView)getActivity().findViewById(R.id.attachAD_listview);
        mAttachADListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // no impl
            }
        });

        // The header takes list position 0, which is why refreshItemDowloadState adds one to the
        // row number.
        mHeader = new AdvertisementView(mContext);
        mAttachADListView.addHeaderView(mHeader);
        mAttachADListView.setAdapter(mRecommendAdapter);
        mAttachADListView.setOnScrollListener(mListOnScrollListener);
        mDownloadLoaderManager.checkRightDownloadStatus(mContext);

        // Three separate requests start here, and each one guards itself against running twice.
        // Without a network, only the no-network view and a toast are shown.
        if (Utils.isNetworkConnected(getActivity())) {
            isConnected = true;
            firstLoadSubject();
            loadAdvertisement();
            loadFeatureList();
        } else {
            isConnected = false;
            mFirstDownloadDataView.setVisibility(View.GONE);
            mNotNetworkView.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a request only when none is in flight and no banner drawables exist yet; handleAD
     * clears mADLoading when the result arrives. The header reload listener calls this too.
     */
    private void loadAdvertisement() {

        if (!mADLoading) {
            if (mListADDrawable.size() <= 0) {
                mADLoading = true;
                mDataRequester.requestAdvertisement("http://apps.store.example/m2/ads");
            }
        }
    }

    /**
     * Same guard as loadAdvertisement: no request in flight and an empty list. handleFeatureList
     * clears the flag.
     */
    private void loadFeatureList() {

        if (!mFeatureListLoading) {

            if (mFeaturedInfos.size() <= 0) {
                mFeatureListLoading = true;
                mDataRequester.requestFeatureList();
            }
        }
    }

    /**
     * Requests page loadNumber with the full-page progress view showing. loadData sends the same
     * request and shows the small loading indicator instead, so this one is for an empty list and
     * loadData is for the next pages.
     */
    private void firstLoadSubject() {
        if (mNotNetworkView.getVisibility() == View.VISIBLE) {
            mNotNetworkView.setVisibility(View.GONE);
        }

        if (!isDownloading) {
            isDownloading = true;
            mFirstDownloadDataView.setVisibility(View.VISIBLE);

            HashMap<String, String> paramsHashMap = new HashMap<String, String>();
            String appurl = "http://apps.store.example/m2/featured";

            // On the first call loadNumber is 1, so the request asks for page "1".
            paramsHashMap.put("page", String.valueOf(loadNumber));
            mDataRequester.requestFeturedList(appurl,
                    DataRequestManager.getParamHashMap(mContext, "recommend_featured", paramsHashMap));
        }
    }

    /**
     * Called from the scroll listener when the last row becomes visible; the isDownloading guard
     * keeps repeated idle scroll events from sending a second page request.
     */
    private void loadData() {

        if (!isDownloading) {
            isDownloading = true;
            mProgressLoadingApp.setVisibility(View.VISIBLE);

            HashMap<String, String> paramsHashMap = new HashMap<String, String>();
            String appurl = "http://apps.store.example/m2/featured";

            paramsHashMap.put("page", String.valueOf(loadNumber));
            mDataRequester.requestFeturedList(appurl,
                    DataRequestManager.getParamHashMap(mContext, "recommend_featured", paramsHashMap));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // Runs before super.onResume. After that, the adapter gets the current handler and
        // activity.
        loadFirstDataIfNetworkAvailableAndListIsEmpty();

        if (mRecommendAdapter != null) {
            mRecommendAdapter.updateHandle(mAppHandler, getActivity());
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void registerToDataInterface() {
        mDataRequester = new DataRequestManager(mContext);
        mDataRequester.register(mAppHandler);
    }

    /**
     * The first call only clears mFirstLoad. Each later call, while connected, requests each of
     * the three data sets that is empty and not already loading.
     */
    private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
        if (mFirstLoad) {
            mFirstLoad = false;
        } else {
            if (isConnected) {
                if ((mListApp.size() == 0) && (!isDownloading)) {// 当网络恢复时，首次刷新的条件为该app应用列表为空的时候
                    firstLoadSubject();
                }

                // Runs when either the advertisement list or its drawables are empty, so a result
                // whose banners all failed to add is requested again.
                if (((mListAD.size() == 0) || (mListADDrawable.size() == 0)) && !mADLoading) {
                    loadAdvertisement();
                }

                if (mFeaturedInfos.isEmpty() && !mFeatureListLoading) {
                    loadFeatureList();
                }

            }
        }
    }

    /**
     * Ends an app-list request. If the list holds apps, both overlays are hidden. Otherwise the
     * no-network view is shown, with a no-content message when connected and a disconnect message
     * when not.
     */
    private void hideProgressLoading() {
        mProgressLoadingApp.setVisibility(View.GONE);
        isDownloading = false;
        if (mAttachADListView != null && mAttachADListView.getCount() > 0 && mListApp.size() > 0) {
            mFirstDownloadDataView.setVisibility(View.GONE);
            mNotNetworkView.setVisibility(View.GONE);
        } else {
            mFirstDownloadDataView.setVisibility(View.GONE);
            mNotNetworkView.setVisibility(View.VISIBLE);
            if (isConnected) {
                mLoadingErrorInfo.setText(R.string.loading_net_not_content_warn);
            } else {
                mLoadingErrorInfo.setText(R.string.loading_net_disconnect_warn);
            }

        }
    }

    /**
     * Redraws one app cell if its row is laid out. For index 5, row = 5 / 2 + 1 = 3 and column =
     * 1. With first visible position 2, the child is 3 - 2 = 1, and its second child cell is
     * refreshed. Rows that are off screen are skipped.
     */
    private void refreshItemDowloadState(App app, int index) {
        if (index >= 0 && index <= mListApp.size() - 1) {
            if (mRecommendAdapter != null) {
                int itemIndex = index;
                // two apps per row; +1 skips the header view
                int row = itemIndex / 2 + 1;
                int column = itemIndex % 2;
                if (row < mAttachADListView.getCount()) {
                    // List positions count from the top of the data, while getChildAt counts only
                    // laid-out rows, so the first visible position is subtracted.
                    int childPositon = row - mAttachADListView.getFirstVisiblePosition();
                    if (childPositon >= 0 && childPositon < mAttachADListView.getChildCount()) {
                        mRecommendAdapter.refreshItem(app,
                                ((ViewGroup)mAttachADListView.getChildAt(childPositon)).getChildAt(column));
                    }
                }
            }
        }
    }

    /**
     * Created in onCreate on the main thread, so it uses that thread's Looper. Every callback
     * therefore runs on the UI thread and can change the lists and views directly.
     */
    private class RecommendHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            int type = msg.what;
            Bundle bundle = msg.getData();

            switch (type) {
                case DataRequestManager.MESSAGE_FEATURED:
                    handleFeaturedList(msg, bundle, mContext);
                    break;
                case DataRequestManager.MESSAGE_ADVERTISEMENT:
                    handleAD(bundle, mContext);
                    break;
                case DataRequestManager.MESSAGE_FEATURE_LIST:
                    handleFeatureList(bundle, mContext);
                    break;

                // A parse or HTTP failure ends the app-list request the same way as an empty
                // result.
                case DataRequestManager.MESSAGE_JSONPARSEORHTTP_EXCEPTION:
                    hideProgressLoading();
                    break;

                case DataRequestManager.MESSAGE_APK_DOWNLOAD_TOAST:
                    String toast = (String)msg.obj;
                    Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                    break;

                // The download-status cases all follow one pattern: find the first list entry with
                // the message app's package name, set its status, and redraw its cell. This case
                // sets it to paused and also shows a failure toast with the app's name.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
                    App downloadPrepareErrorApp = (App)msg.obj;
                    String downloadPrepareErrorAppPackagename = downloadPrepareErrorApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App app = mListApp.get(i);
                        if (downloadPrepareErrorAppPackagename.equals(app.getPackageName())) {
                            app.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            refreshItemDowloadState(downloadPrepareErrorApp, i);
                            break;
                        }
                    }
                    Toast.makeText(mContext,
                            mContext.getString(R.string.download_fail, downloadPrepareErrorApp.getName()),
                            Toast.LENGTH_SHORT).show();
                    break;

                // Marks the matching entry as started.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_START:
                    App downloadStartApp = (App)msg.obj;
                    String packageName = downloadStartApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App app = mListApp.get(i);
                        if (packageName.equals(app.getPackageName())) {
                            app.setDownloadStatus(Constant.DownloadConstants.START);
                            refreshItemDowloadState(downloadStartApp, i);
                            break;
                        }
                    }
                    break;

                // Marks the matching entry as done when the download finishes.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
                    App downSuccessApp = (App)msg.obj;
                    String downSuccessPackageName = downSuccessApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App app = mListApp.get(i);
                        if (downSuccessPackageName.equals(app.getPackageName())) {
                            app.setDownloadStatus(Constant.DownloadConstants.DONE);
                            refreshItemDowloadState(downSuccessApp, i);
                            break;
                        }
                    }
                    break;

                // Marks the matching entry as paused.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE:
                    App pauseApp = (App)msg.obj;
                    String pausePackageName = pauseApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App app = mListApp.get(i);
                        if (pausePackageName.equals(app.getPackageName())) {
                            app.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            refreshItemDowloadState(pauseApp, i);
                            break;
                        }
                    }
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL:
                    App cancelApp = (App)msg.obj;
                    String cancelPackageName = cancelApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App app = mListApp.get(i);
                        if (cancelPackageName.equals(app.getPackageName())) {
                            // Besides changing the status, a cancelled download resets the
                            // downloaded size and percent to zero.
                            app.setDownloadStatus(Constant.DownloadConstants.NO);
                            app.setDownloadSize(0L);
                            app.setDownLoadPercent(0);
                            refreshItemDowloadState(cancelApp, i);
                            break;
                        }
                    }
                    break;
                // Marks the matching entry as pending.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING:
                    App pendingApp = (App)msg.obj;
                    String pendingPackageName = pendingApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App app = mListApp.get(i);
                        if (pendingPackageName.equals(app.getPackageName())) {
                            app.setDownloadStatus(Constant.DownloadConstants.PENDING);
                            refreshItemDowloadState(pendingApp, i);
                            break;
                        }
                    }
                    break;
                // Marks the entry as installing; the package-change receiver later moves it to
                // done.
                case DataRequestManager.MESSAGE_APK_INSTALLING:
                    App beginInstallApp = (App)msg.obj;
                    String beginInstallPackageName = beginInstallApp.getPackageName();
                    for (int i = 0; i < mListApp.size(); i++) {
                        App app = mListApp.get(i);
                        if (beginInstallPackageName.equals(app.getPackageName())) {
                            app.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                            refreshItemDowloadState(beginInstallApp, i);
                            break;
                        }
                    }
                    break;
                // Progress updates have their own throttled handling in refreshDownloadPersent.
                case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
                    refreshDownloadPersent(msg);
                    break;
                // Clears the icon-downloaded flag of the app at the position carried in the
                // bundle.
                case DataRequestManager.REQUEST_FEATURED_ICON_EXCEPTION:
                    int pos = bundle.getInt("pos");
                    App tmpApp = mListApp.get(pos);
                    tmpApp.setIconDownloadStatus(false);
                    break;
                // The install file was not found. A dialog asks whether to download again, and
                // confirming passes the app and its origin string to reDownload. Any exception
                // while building or showing the dialog is printed and the message is dropped.
                case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE:
                    final App reDownloadApp = (App)msg.obj;
                    final String comeFrom = bundle.getString("come_from");
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
                        builder.setTitle(R.string.install_not_find_file_title);
                        builder.setMessage(R.string.install_not_find_file_content);
                        builder.setPositiveButton(R.string.button_define,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DownloadLoaderManager.getInstance().reDownload(mContext, reDownloadApp,
                                                comeFrom);
                                    }
                                });
                        builder.setNegativeButton(R.string.button_cancle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // No impl
                                    }
                                });
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // JSON and SQL errors end the page request like an empty result, leaving the flags
                // clear for a later retry.
                case DataRequestManager.REQUEST_JSON_EXCEPTION:
                    isDownloading = false;
                    hideProgressLoading();
                    break;

                case DataRequestManager.REQUEST_SQL_EXCEPTION:
                    isDownloading = false;
                    hideProgressLoading();
                    break;

                default:
                    break;
            }
        }

        /**
         * Minimum gap in milliseconds between two progress redraws.
         */
        private static final long SRefreshInterval = 500L;

        /**
         * Shared by all apps, so together they get at most one progress redraw per 500 ms.
         */
        private Long mLastRefreshDownloadTime = 0L;

        private Long mCurrentRefreshDownloadTime;

        /**
         * Always copies percent and size into the matching list entry, so the data stays current
         * even when no redraw happens. A redraw needs the interval passed, the list not flinging,
         * and the index inside a window around the visible rows. Scanning stops at the first null
         * entry.
         */
        private void refreshDownloadPersent(Message msg) {
            Bundle bundle = msg.getData();

            if (null != bundle) {
                mCurrentRefreshDownloadTime = System.currentTimeMillis();
                // need to refresh
                App app = (App)msg.obj;
                String packageName = app.getPackageName();
                for (int i = 0; i < mListApp.size(); i++) {
                    App item = mListApp.get(i);
                    if (null == item) {
                        return;
                    }

                    if (packageName.equals(item.getPackageName())) {
                        item.setDownLoadPercent(app.getDownLoadPercent());
                        item.setDownloadSize(app.getDownloadSize());

                        boolean refreshIntervalIsOK = (mCurrentRefreshDownloadTime - mLastRefreshDownloadTime) > SRefreshInterval;

                        // The window is built from adapter row positions converted to app indices,
                        // with a margin. For first item 3 and bottom item 8, it covers indices
                        // (3-1)*2-1 = 3 through (8+1)*2+1 = 19.
                        boolean itemIsInTheScreen = !mRecommendAdapter.getIsBusy()
                                && i >= ((mRecommendAdapter.getFirstItem() - 1)
                                        * 2 - 1)
                                && i <= ((mRecommendAdapter.getBottomItem() + 1)
                                        * 2 + 1);

                        if (refreshIntervalIsOK && itemIsInTheScreen) {
                            refreshItemDowloadState(app, i);
                            mLastRefreshDownloadTime = System.currentTimeMillis();
                        }
                    }
                }
            }

        }

        /**
         * A missing status reads as -100. For a page of 10 apps reporting 3 pages, loadNumber goes
         * from 1 to 2 and mListTotalPages becomes 3. An empty page sets isLoadAll and shows "all
         * loaded" after earlier pages, or "no data" when it was the first page.
         */
        private void handleFeaturedList(Message msg, Bundle bundle, Context context) {
            int status = bundle.getInt("status", -100);

            switch (status) {
                case 0: {
                    @SuppressWarnings("unchecked")
                    ArrayList<App> list = (ArrayList<App>)msg.obj;
                    if (list.size() > 0) {
                        loadNumber++;
                        mListApp.addAll(list);
                        // 得到服务器传过来的总的页数
                        mListTotalPages = list.get(0).getPages();
                        mRecommendAdapter.notifyDataSetChanged();

                        // Switches the header to its loading layout when no banner drawables exist
                        // yet.
                        if (mListADDrawable == null || mListADDrawable.size() <= 0) {
                            // 改变headview的布局为默认的加载布局
                            mAttachADListView.setLoadingHeaderView(mHeader);
                        }

                    } else {
                        isLoadAll = true;
                        if (loadNumber > 1) {
                            Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(mContext, R.string.download_applist_status_no_data, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    break;
                }
                // A missing status is only logged; isLoadAll stays unchanged, so scrolling can try
                // again.
                case -100:
                    Log.e(TAG, "app featured status don't init:" + status);
                    break;

                default:
                    isLoadAll = true;
                    break;
            }
            // Runs for every status, so the request is always marked finished.
            isDownloading = false;
            hideProgressLoading();
        }

        /**
         * Rebuilds the banner drawables from the new advertisement list. Each banner file is
         * decoded, and if decoding fails the file is deleted and the default banner is used. If
         * there is no path, the default is used too. The default is added only while the fragment
         * has an activity.
         */
        private void handleAD(Bundle bundle, Context context) {
            int status = bundle.getInt("status", -100);

            Advertisement ad;

            switch (status) {
                case 0:
                    mListAD = (ArrayList<Advertisement>)bundle.get("advertisementList");

                    if ((mListAD != null) && (mListAD.size() > 0)) {
                        mListADDrawable.clear();
                        for (int i = 0; i < mListAD.size(); i++) {
                            ad = mListAD.get(i);
                            // Overwritten for each advertisement, so the last one's keep time is
                            // used.
                            keepTime = ad.getKeepTime() * 1000;

                            if (ad != null && ad.getFeaturedIconPath() != null
                                    && ad.getFeaturedIconPath().length() > 0) {

                                Bitmap bitmap = AsyncImageLoader.tryToDecodeImageFile(ad.getFeaturedIconPath(), 2,
                                        true);
                                if (bitmap != null) {
                                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                                    mListADDrawable.add(d);
                                } else {
                                    // 对于存储发生错误的文件要删除文件
                                    Utils.deleteErrorFile(ad.getFeaturedIconPath());
                                    // 将本地默认的图片添加到集合中
                                    Context c = getActivity();
                                    if (c != null) {
                                        Drawable drawable = c.getResources().getDrawable(R.drawable.banner_default);
                                        mListADDrawable.add(drawable);
                                    }
                                }

                            } else {
                                Context c = getActivity();
                                if (c != null) {
                                    Drawable d = c.getResources().getDrawable(R.drawable.banner_default);
                                    mListADDrawable.add(d);
                                }
                            }

                            ImageView imageView = new ImageView(mContext);
                            if (i == 0) {
                                imageView.setBackgroundResource(R.drawable.banner_current);
                            } else {
                                imageView.setBackgroundResource(R.drawable.banner_other);
                            }
                        }

                        // The header is built only when the feature list is also present. If that
                        // list is still loading, handleFeatureList builds the header when it
                        // arrives, so whichever result comes second builds it.
                        if (mListADDrawable.size() > 0 && keepTime > 0) {
                            if (mFeaturedInfos.size() > 0) {

                                mAttachADListView.changeHeadView(mHeader, mListADDrawable, mListAD, keepTime,
                                        mFeaturedInfos);

                            }
                        }

                    } else {
                        Toast.makeText(context, R.string.load_ad_not_data, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case Constant.IconRequestException.FAILURE_BANNER_ICON:
                case -100:
                    break;
                default:
                    Log.e(TAG, "ad error:" + status);
                    break;
            }
            // 保持默认的布局
            if (mListADDrawable == null || mListADDrawable.size() <= 0) {
                // The default header carries mClickADReloadListener, so tapping it retries the
                // advertisement request.
                mAttachADListView.setDefaultHeaderView(mHeader, mClickADReloadListener);
            }
            // Cleared after every result, success or not, so a later reload can send a new
            // request.
            mADLoading = false;
            Log.i(TAG, ">>@@103:" + System.currentTimeMillis());
        }

        /**
         * Replaces the feature list and rebuilds the header only if banner drawables already
         * exist; otherwise handleAD does it later.
         */
        private void handleFeatureList(Bundle bundle, Context context) {
            int status = bundle.getInt("status", -100);

            switch (status) {
                case 0:
                    mFeaturedInfos.clear();
                    mFeaturedInfos = (ArrayList<FeaturedInfo>)bundle.get("featureList");
                    if (mFeaturedInfos != null && mFeaturedInfos.size() > 0) {
                        if (mAttachADListView != null) {
                            if (!mListADDrawable.isEmpty() && !mFeaturedInfos.isEmpty()) {
                                mAttachADListView.changeHeadView(mHeader, mListADDrawable, mListAD, keepTime,
                                        mFeaturedInfos);
                            }
                        }
                    } else {
                        Log.e(TAG, "get feature list : no data");
                        Toast.makeText(context, R.string.load_ad_not_data, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constant.IconRequestException.FAILURE_BANNER_ICON:
                    break;
                case -100:
                    Log.e(TAG, "feature list status don't init: " + status);
                    break;
                default:
                    Log.e(TAG, "ad error:" + status);
                    break;
            }
            // Cleared whatever the status, so loadFirstDataIfNetworkAvailableAndListIsEmpty can
            // retry an empty result.
            mFeatureListLoading = false;
        }
    }

    /**
     * Tracks the visible range for the adapter and for end-of-list detection. When scrolling
     * settles at the last row, it loads the next page or reports that everything is loaded.
     */
    AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mRecommendAdapter.setFirstItem(firstVisibleItem);
            mRecommendAdapter.setBottomItem(firstVisibleItem + visibleItemCount);

            mTotalItemCount = totalItemCount;
            // For first 10, visible 6 and total 16, mLastInScreen is 16, equal to the total, so
            // the end has been reached.
            mLastInScreen = firstVisibleItem + visibleItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Flinging marks the adapter busy, which also pauses progress redraws. Any other state
            // clears that flag and recycles bitmaps relative to the first visible position.
            if (scrollState == SCROLL_STATE_FLING) {
                mRecommendAdapter.setIsBusy(true);
            } else {
                mRecommendAdapter.setIsBusy(false);
                mRecommendAdapter.onRecycleBitmap(view.getFirstVisiblePosition());
            }

            if ((scrollState == SCROLL_STATE_IDLE)) {

                // At the list end while disconnected, the toast is shown once, and return skips
                // paging.
                if ((mTotalItemCount != 0) && (mLastInScreen == mTotalItemCount) && !isDownloading
                        && !isConnected && !isToastNetworkInvalid) {
                    isToastNetworkInvalid = true;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                    return;
                } else if ((mTotalItemCount != 0) && (mLastInScreen == mTotalItemCount) && !isLoadAll
                        && !isDownloading) {

                    // loadNumber - 1 pages are loaded. With 3 total pages and loadNumber 3, 3 > 2
                    // so page 3 loads. After it arrives, loadNumber is 4 and 3 > 3 fails, so
                    // paging stops.
                    if (mListTotalPages > (loadNumber - 1)) {
                        loadData();
                    } else {
                        Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
                        isLoadAll = true;
                    }
                }
            }
        }
    };

    /**
     * Attached to the default header. The retry does nothing while a request is in flight or
     * drawables already exist.
     */
    private View.OnClickListener mClickADReloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadAdvertisement();
            Toast.makeText(mContext, R.string.ad_no_data_and_reload, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Updates the install status of every entry whose package matches the broadcast, not just the
     * first. An entry in the installing state becomes done, and the APK file is deleted when the
     * status is installed. The adapter is notified once after the loop, even when nothing matched.
     */
    class PackageInstallChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)) {
                String packageName = intent.getStringExtra("package_name");
                int installStatus = intent.getIntExtra("status", 0);
                for (int i = 0; i < mListApp.size(); i++) {
                    App appItem = mListApp.get(i);
                    if (!StringUtils.isEmpty(packageName) && packageName.equals(appItem.getPackageName())) {
                        appItem.setInstallStatus(installStatus);

                        if (appItem.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
                            appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
                        }
                        // 删除apk文件
                        if (installStatus == Constant.PackageInstallStatus.INSTALLED) {
                            AndroidUtil.deleteApkFileAfterInstall(context, packageName);
                        }
                    }
                }
                mRecommendAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When a usable network appears, it clears isLoadAll so paging can resume, sets the toast
     * flag, and reloads empty data only while the home activity reports the recommend tab as
     * current and visible. When the network is lost, it re-arms the end-of-list toast.
     */
    public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
        private NetworkInfo mInfo;

        private ConnectivityManager mConnectivityManager;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mConnectivityManager = (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                mInfo = mConnectivityManager.getActiveNetworkInfo();

                if (mInfo != null && mInfo.isAvailable()) {// 有网络，重置loadall(false)
                    isLoadAll = false;
                    isConnected = true;
                    isToastNetworkInvalid = true;
                    boolean needLoad = MarketHomeActivity.getCurrentTab() == "recommend"
                            && MarketHomeActivity.isVisible();
                    if (needLoad) {
                        loadFirstDataIfNetworkAvailableAndListIsEmpty();
                    }
                } else {
                    isConnected = false;
                    isToastNetworkInvalid = false;// 当没有网络连接的时候，应该提示无网络
                }

            }
        }
    }

}
