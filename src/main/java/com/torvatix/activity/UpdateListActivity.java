/*
 * Shows the apps that have updates, split into rows the user still wants and rows the user chose
 * to ignore, and keeps each row's download state current. onCreate wires one ManageUpdateHandler
 * to both the data requester and the download manager, registers two receivers, builds the adapter
 * over two sublists and starts a LoadDataTask that reads the full update list off the main thread.
 * Handler messages patch entries in mUpdateList by package name and then call refreshUpdatePage,
 * which re-splits that list into the adapter's sublists and redraws; progress messages use a
 * throttled refresh instead. The flags isFirstFetchUpdateList, isUpateInfoFetching and
 * isLoadingUpdate coordinate the first load, the server version check and later reloads.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.UpdateTaskListAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.UpdateAppManager;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class UpdateListActivity extends Activity {

    public static final String TAG = "torvaTix";
    public static final String TAG_ADDITION = "CategoryActivity";
    private Context mContext;
    private UpdateAppManager mUpdateAppManager = UpdateAppManager.getInstance();
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();
    private TclActionBar mActionBar;

    public static final int MANAGE_DOWNLOAD_PAGE = 0;
    public static final int MANAGE_UPDATE_PAGE = 1;
    /**
     * Master list of every update entry, ignored or not; loadData replaces the whole reference,
     * and the adapter never reads it directly.
     */
    private ArrayList<AppUpdateInfo> mUpdateList = new ArrayList<AppUpdateInfo>();
    /**
     * This list and the next are the very instances handed to the adapter, so assignUpdateList
     * clears and refills them in place; assigning new lists here would leave the adapter showing
     * the old ones.
     */
    private ArrayList<AppUpdateInfo> mNeedUpdateList = new ArrayList<AppUpdateInfo>();
    private ArrayList<AppUpdateInfo> mIgnoreUpdateList = new ArrayList<AppUpdateInfo>();

    /**
     * 标示列表项是否点击的方式切换的page
     */
    private boolean isClickFromPageSelected = false;

    private boolean canRefreshPage = true;
    private ListView mUpdateListview;
    private ManageUpdateHandler mManageUpdateHandler;
    private UpdateTaskListAdapter mUpdateAdapter;
    private DataRequestManager mUpdateDataRequester;

    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;
    /**
     * Minimum gap in milliseconds between throttled refreshes: with the last refresh at 700, a
     * progress message at 1000 (gap 300) is dropped and one at 1201 (gap 501) redraws.
     */
    private static final long SRefreshInterval = 500;
    private Long mCurrentRefreshUpdateTime;
    /**
     * Starts at 0, so the first throttled refresh always passes, because the current time is far
     * more than 500 past it.
     */
    private Long mLastRefreshUpdateTime = 0l;

    /**
     * Set by fetchAppUpdateInfo and cleared only by hideProgressLoading, so a second version check
     * cannot start while one is outstanding.
     */
    public boolean isUpateInfoFetching = false;
    /**
     * Set by loadData and cleared in onPostExecute, so a reload that arrives while a load is
     * running reads nothing new.
     */
    public boolean isLoadingUpdate = false;

    public int loadAppNumber = 1;
    public int loadGameNumber = 1;

    /**
     * True from onCreate until the first LoadDataTask finishes; while true the loading view stays
     * up and refreshes skip the throttle.
     */
    private boolean isFirstFetchUpdateList;
    private View mEmptyView;
    private Button mGoToHomeBtn;
    private View mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the handler must exist before it is registered, the requester
        // must exist before initListView hands it to the adapter and handler, and
        // isFirstFetchUpdateList must be set before getDataByAsyncTask because the task's
        // constructor reads it.
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.update_task_list_activity);
        AndroidUtil.shieldSystemFont(this);
        setActionBar();
        initHandler();
        registerToDataInterface();
        registerDownloadLoaderManager();
        registerBroadCastReveiver();
        initListView();
        isFirstFetchUpdateList = true;
        getDataByAsyncTask();
        //更新页内容变化时重新读取更新列表信息
        IntentFilter intentFilter = new IntentFilter(MarketHomeActivity.UPDATE_TAB_CONTENT_CHANGED);
        // Registered after the first load is started; each broadcast then starts another
        // LoadDataTask.
        registerReceiver(mUpdateTabChangedBroadcastReceiver, intentFilter);
    }

    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(true);
        mActionBar.setActionBarTitle(R.string.manage_update_tab);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initHandler() {
        mManageUpdateHandler = new ManageUpdateHandler();
    }

    private void initListView() {
        mLoading = findViewById(R.id.app_loading);
        mEmptyView = findViewById(R.id.empty);
        mGoToHomeBtn = (Button) findViewById(R.id.go_to_home);
        // Closes this screen and opens the home screen, setting the static isEnterRecommendUI flag
        // before the launch so the home screen can read it.
        mGoToHomeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UpdateListActivity.this.finish();
                Intent intent = new Intent(mContext, MarketHomeActivity.class);
                MarketHomeActivity.isEnterRecommendUI = true;
                startActivity(intent);
            }
        });

        mUpdateListview = (ListView) findViewById(R.id.update_list);
        // 初始化适配器
        mUpdateAdapter = new UpdateTaskListAdapter(mContext, mNeedUpdateList, mIgnoreUpdateList, mManageUpdateHandler,
                mUpdateDataRequester);
        mUpdateAdapter.setClickScrollListener(new UpdateTaskListAdapter.ClickScrollListener() {

            @Override
            public void onScrollToPosition(int position) {
                // Scrolls only when the reported position is the last row: with 5 rows, position 4
                // is selected and position 3 leaves the list where it is.
                if (UpdateListActivity.this.mUpdateListview != null
                        && position == UpdateListActivity.this.mUpdateAdapter.getCount() - 1) {
                    UpdateListActivity.this.mUpdateListview.setSelection(position);
                }
            }
        });
        // The handler redraws through this same adapter, so both the activity and the handler act
        // on one instance.
        mManageUpdateHandler.setUpdateAdapter(mUpdateAdapter);
        mManageUpdateHandler.setDataRequester(mUpdateDataRequester);
        mUpdateListview.setAdapter(mUpdateAdapter);
    }

    private void fetchAppUpdateInfo() {
        // The answer comes back to the handler as MESSAGE_APP_VER_CHECK; the flag stays set until
        // hideProgressLoading clears it.
        if (!isUpateInfoFetching) {
            mUpdateDataRequester.requestAppUpdateVersion();
            isUpateInfoFetching = true;
        }
    }

    private void loadData() {
        // Runs on a worker thread from doInBackground; the requester's result may be null or
        // empty, and every reader of mUpdateList checks for that.
        if (!isLoadingUpdate) {
            isLoadingUpdate = true;
            mUpdateList = mUpdateDataRequester.requestUpdateList();
        }
    }

    private void registerBroadCastReveiver() {
        // Listens for both package actions, though the receiver acts only on the change action.
        mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.Action.PACKAGE_CHANGE);
        filter.addAction(Constant.Action.PACKAGE_REPLACED);
        registerReceiver(mPackageInstallChangedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Undoes the download-manager and receiver registrations made in onCreate and lets the
        // adapter release its own resources before the activity is torn down.
        unRegisterDownladerManager();
        unRegisterBroadCastReceiver();
        if (mUpdateAdapter != null) {
            mUpdateAdapter.onDestroy();
        }
        super.onDestroy();
    }

    private void unRegisterBroadCastReceiver() {
        unregisterReceiver(mPackageInstallChangedReceiver);
        unregisterReceiver(mUpdateTabChangedBroadcastReceiver);
    }

    private void unRegisterDownladerManager() {
        mDownloadLoaderManager.unRegisterForDownloadStuatus(mManageUpdateHandler);
    }

    public void registerToDataInterface() {
        mUpdateDataRequester = new DataRequestManager(mContext);
        mUpdateDataRequester.register(mManageUpdateHandler);
    }

    public void registerDownloadLoaderManager() {
        mDownloadLoaderManager.registerForDownloadStuatus(mManageUpdateHandler);
    }

    private void hideProgressLoading() {
        // Always clears the fetch flag, but hides the loading view only after the first load has
        // finished, so during that load the view stays until onPostExecute.
        isUpateInfoFetching = false;
        if(mUpdateListview != null) {
            if(mLoading != null && !isFirstFetchUpdateList)
            {
                mLoading.setVisibility(View.GONE);
            }
        }
    }

    private void refreshUpdatePageMayIgnore() {
        // Throttled redraw for frequent progress messages; the condition reads as
        // isFirstFetchUpdateList OR (canRefreshPage AND gap over 500 ms), and the timestamp moves
        // only when a redraw happens, so dropped calls do not push the window back.
        mCurrentRefreshUpdateTime = System.currentTimeMillis();
        boolean canRefresh = (mCurrentRefreshUpdateTime - mLastRefreshUpdateTime) > SRefreshInterval;
        // 更新页面刷新只有在符合刷新间隔条件下进行刷新。
        if (isFirstFetchUpdateList || canRefreshPage && canRefresh) {
            assignUpdateList();
            mUpdateAdapter.notifyDataSetChanged();
            mLastRefreshUpdateTime = System.currentTimeMillis();
        }
    }

    private void refreshUpdatePage() {
        // Hides the loading view unconditionally and shows the empty view from the master list's
        // size, so a list holding only ignored entries still counts as non-empty.
        mLoading.setVisibility(View.GONE);
        if(mUpdateList != null && mUpdateList.size() > 0)
        {
            mEmptyView.setVisibility(View.GONE);
        }
        else
        {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        
        if (isFirstFetchUpdateList || canRefreshPage) {
            assignUpdateList();
            mUpdateAdapter.notifyDataSetChanged();
        }
    }

    private void assignUpdateList() {
        // Partitions in list order: entries equal to NOT_IGNORED go to the wanted list and any
        // other value to the ignored list, so [A not ignored, B ignored, C not ignored] yields
        // wanted [A, C] and ignored [B].
        if (mNeedUpdateList.size() > 0) {
            mNeedUpdateList.clear();
        }
        if (mIgnoreUpdateList.size() > 0) {
            mIgnoreUpdateList.clear();
        }
        if (mUpdateList != null && mUpdateList.size() > 0) {
            for (int i = 0; i < mUpdateList.size(); i++) {
                AppUpdateInfo appItem = mUpdateList.get(i);
                // 没有被忽略的更新
                if (appItem.getIsIgnored() == Constant.UpdateAppIgnored.NOT_IGNORED) {
                    mNeedUpdateList.add(appItem);
                } else {
                    mIgnoreUpdateList.add(appItem);
                }
            }
        }
    }

    class PackageInstallChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the package.change action is handled, and a missing status extra reads as 0.
            // Status 1 marks the named package's entry installed, so its row offers to open it.
            // Status 0 resets every entry in status 5 to 4, and the download for the named
            // package, if one matches, is cancelled.
            if (intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)) {
                String packageName = intent.getStringExtra("package_name");
                int installStatus = intent.getIntExtra("status", 0);

                if (installStatus == Constant.PackageInstallStatus.INSTALLED) {
                    // Every entry whose package name matches is marked, not only the first; a null
                    // package name matches nothing, because equals on a non-null name returns
                    // false for null.
                    for (AppUpdateInfo appItem : mUpdateList) {
                        if (appItem.getPackageName().equals(packageName)) {
                            appItem.setInstallStatus(Constant.PackageInstallStatus.INSTALLED);
                        }
                    }
                    // Only the adapter is notified, because the sublists hold the same entry
                    // objects as mUpdateList and no re-split is needed.
                    mUpdateAdapter.notifyDataSetChanged();
                } else if (installStatus == Constant.PackageInstallStatus.NOT_INSTALLED) {
                    for (int i = 0; i < mUpdateList.size(); i++) {
                        AppUpdateInfo appItem = mUpdateList.get(i);
                        if (appItem.getUpdateStatus() == Constant.DownloadConstants.INSTALL) {
                            appItem.setUpdateStatus(Constant.DownloadConstants.DONE);
                        }
                        // A null or empty package name skips cancellation, while the status reset
                        // above still runs for every entry.
                        if (!StringUtils.isEmpty(packageName)
                                && packageName.equals(appItem.getPackageName())) {
                            mDownloadLoaderManager.cancelDownload(context, appItem, false, false);
                        }
                    }
                }
            }
        }
    }

    /** 处理来自基础数据的请求数据完成后消息 */
    public class ManageUpdateHandler extends Handler {
        /** 当前请求的page页面编码 */
        private int mCurrentPage = MANAGE_UPDATE_PAGE;
        private DataRequestManager mDataRequester;

        public void setUpdateAdapter(UpdateTaskListAdapter adapter) {
            // Assigns the activity's own adapter field, which is the one refreshUpdatePage
            // notifies.
            mUpdateAdapter = adapter;
        }

        public void setDataRequester(DataRequestManager dataRequester) {
            mDataRequester = dataRequester;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the handler, the main thread here, so it may touch
            // views and the lists directly; getData returns an empty Bundle rather than null when
            // none was set.
            int type = msg.what;
            Bundle bundle = msg.getData();
            Context context = mContext;
            boolean isContainedInUpdateList;
            switch (type) {
                // Marks the first entry with this package as paused, or appends the message's
                // entry when none matches so the failed app still shows, then shows a toast naming
                // the app and redraws.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        String packageName = app.getPackageName();
                        isContainedInUpdateList = false;
                        for (int i = 0; i < mUpdateList.size(); i++) {
                            AppUpdateInfo appItem = mUpdateList.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                appItem.setUpdateStatus(Constant.DownloadConstants.PAUSE);
                                isContainedInUpdateList = true;
                                break;
                            }
                        }
                        if (!isContainedInUpdateList) {
                            mUpdateList.add(app);
                        }
                        Toast.makeText(context, context.getString(R.string.update_fail, app.getName()), Toast.LENGTH_SHORT)
                                .show();
                        refreshUpdatePage();
                    }
                    break;
                // Same pattern as a failure but with START: the first match is updated or the
                // entry is appended, then the page redraws.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_START:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        String packageName = app.getPackageName();
                        isContainedInUpdateList = false;
                        for (int i = 0; i < mUpdateList.size(); i++) {
                            AppUpdateInfo appItem = mUpdateList.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                appItem.setUpdateStatus(Constant.DownloadConstants.START);
                                isContainedInUpdateList = true;
                                break;
                            }
                        }
                        if (!isContainedInUpdateList) {
                            mUpdateList.add(app);
                        }
                        refreshUpdatePage();
                    }
                    break;
                // Unlike start, failure and pending, a finished download never appends a missing
                // entry; only an existing match is marked done.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        String packageName = app.getPackageName();

                        for (int i = 0; i < mUpdateList.size(); i++) {
                            AppUpdateInfo appItem = mUpdateList.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                appItem.setUpdateStatus(Constant.DownloadConstants.DONE);
                                break;
                            }
                        }
                        refreshUpdatePage();
                    }
                    break;
                // Only an existing match is paused; unknown packages are ignored apart from the
                // redraw.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        String packageName = app.getPackageName();
                        for (int i = 0; i < mUpdateList.size(); i++) {
                            AppUpdateInfo appItem = mUpdateList.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                appItem.setUpdateStatus(Constant.DownloadConstants.PAUSE);
                                break;
                            }
                        }
                        refreshUpdatePage();
                    }
                    break;

                // Marks the match pending, or appends the entry so a queued download appears in
                // the list at once.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        String packageName = app.getPackageName();

                        isContainedInUpdateList = false;
                        for (int i = 0; i < mUpdateList.size(); i++) {
                            AppUpdateInfo appItem = mUpdateList.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                appItem.setUpdateStatus(Constant.DownloadConstants.PENDING);
                                isContainedInUpdateList = true;
                                break;
                            }
                        }
                        if (!isContainedInUpdateList) {
                            mUpdateList.add(app);
                        }
                        refreshUpdatePage();
                    }
                    break;

                // Removes matching entries from the master list; the redraw re-splits the sublists
                // and shows the empty view if nothing remains.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        String packageName = app.getPackageName();
                        for (int i = 0; i < mUpdateList.size(); i++) {
                            AppUpdateInfo appItem = mUpdateList.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                mUpdateList.remove(appItem);
                            }
                        }
                        refreshUpdatePage();
                    }
                    break;

                case DataRequestManager.MESSAGE_APP_VER_CHECK:
                    handleAppVersionCheck(msg, bundle, context);
                    break;
                // Copies the ignored flag from the message onto the first match, and the redraw
                // then moves that entry between the wanted and ignored sublists.
                case DataRequestManager.MESSAGE_APK_UPDATE_IGNORE: {
                    AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                    String packageName = app.getPackageName();
                    for (int i = 0; i < mUpdateList.size(); i++) {
                        AppUpdateInfo appItem = mUpdateList.get(i);
                        if (packageName.equals(appItem.getPackageName())) {
                            appItem.setIsIgnored(app.getIsIgnored());
                            break;
                        }
                    }
                    refreshUpdatePage();
                    break;
                }
                case DataRequestManager.MESSAGE_APK_INSTALLING:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        if (app != null) {
                            String packageName = app.getPackageName();
                            for (int i = 0; i < mUpdateList.size(); i++) {
                                AppUpdateInfo appItem = mUpdateList.get(i);
                                if (packageName.equals(appItem.getPackageName())) {
                                    // The first match is marked as installing; a later
                                    // package-change broadcast with the not-installed status moves
                                    // entries in this state back to done.
                                    appItem.setUpdateStatus(Constant.DownloadConstants.INSTALL);
                                    break;
                                }
                            }
                            refreshUpdatePage();
                        }
                    }
                    break;
                case DataRequestManager.MESSAGE_JSONPARSEORHTTP_EXCEPTION:
                    // The three failure messages below all do only this: clear the fetch flag and,
                    // once the first load is over, hide the loading view.
                    hideProgressLoading();
                    break;
                case DataRequestManager.REQUEST_JSON_EXCEPTION:
                    hideProgressLoading();
                    break;
                case DataRequestManager.REQUEST_SQL_EXCEPTION:
                    hideProgressLoading();
                    break;
                case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE:
                    if (msg.obj instanceof AppUpdateInfo) {
                        final App reDownloadApp = (App) msg.obj;
                        final String comeFrom = bundle.getString("come_from");
                        // The dialog's confirm button asks the download manager to fetch the same
                        // entry again, passing the come_from value from the bundle; the cancel
                        // button only closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateListActivity.this.mContext,
                                R.style.BgTransparentDialog);
                        builder.setTitle(R.string.install_not_find_file_title);
                        builder.setMessage(R.string.install_not_find_file_content);
                        builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DownloadLoaderManager.getInstance().reDownload(UpdateListActivity.this.mContext,
                                        (AppUpdateInfo) reDownloadApp, comeFrom);
                            }
                        });

                        builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_TOAST:
                    String toast = (String) msg.obj;
                    // The message object is shown as the toast text exactly as it was sent.
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                    break;
                case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
                    if (msg.obj instanceof AppUpdateInfo) {
                        AppUpdateInfo app = (AppUpdateInfo) msg.obj;
                        String packageName = app.getPackageName();
                        for (int i = 0; i < mUpdateList.size(); i++) {
                            AppUpdateInfo appItem = mUpdateList.get(i);
                            if (packageName.equals(appItem.getPackageName())) {
                                // Copies percent and size onto every matching entry, since the
                                // loop has no break, then uses the throttled redraw because these
                                // messages can arrive many times a second.
                                appItem.setUpdatePercent(app.getUpdatePercent());
                                appItem.setUpdateSize(app.getUpdateSize());
                            }
                        }
                        refreshUpdatePageMayIgnore();
                    }
                    break;
                default:
                    break;
            }
        }

        private void handleAppVersionCheck(Message msg, Bundle bundle, Context context) {
            // A missing status reads as -100, which is logged and treated like any other failure.
            int status = bundle.getInt("status", -100);
            switch (status) {
                case -100:
                    Log.e(TAG, "app featured status don't init:" + status);
                    hideProgressLoading();
                    break;
                case 0:
                    ArrayList<AppUpdateInfo> list = (ArrayList<AppUpdateInfo>) msg.obj;
                    // The fresh list always goes to the update manager first, whatever happens to
                    // the UI afterwards.
                    mUpdateAppManager.deleteAndAddObsoleteAppUpdateInfo(context, list);

                    // Reads as (non-empty AND size differs from the master list) OR not on the
                    // update page: a server list of 3 against 2 shown returns early, leaving the
                    // fetch flag and the loading view as they are, while an empty server list
                    // falls through and hides the loading view.
                    if (list.size() > 0 && list.size() != mUpdateList.size() || mCurrentPage != MANAGE_UPDATE_PAGE) {
                        // 升级列表的数据与UI的数据不一致时忽略，等待获取本地数据之后再刷新。
                        return;
                    }
                    hideProgressLoading();
                    break;
                default:
                    hideProgressLoading();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the menu key so it has no effect here; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 更新页内容变化通知broadcast
    BroadcastReceiver mUpdateTabChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && MarketHomeActivity.UPDATE_TAB_CONTENT_CHANGED.equals(intent.getAction())) {
                // By now isFirstFetchUpdateList is normally false, so this reload shows no loading
                // view and starts no version check.
                getDataByAsyncTask();
            }
        }
    };

    private void getDataByAsyncTask() {
        try {
            // Each call runs on AsyncTask's shared pool. doInBackground ignores the two null
            // arguments.
            new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Void[] {
                            null, null
                    });
        } catch (RejectedExecutionException e) {
            // On rejection no load runs; this is only logged, and no flag is changed here.
            Log.e(TAG, "getDataByAsyncTask exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** 获取更新列表数据的异步任务 */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        public LoadDataTask() {
            // The constructor runs on the caller's main thread, so it may touch the view; only the
            // first load shows the spinner and starts the server version check alongside the local
            // read.
            if(isFirstFetchUpdateList)
            {
                mLoading.setVisibility(View.VISIBLE);
                fetchAppUpdateInfo();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadData();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The first-load flag is cleared before hideProgressLoading so that call actually
            // hides the loading view, and isLoadingUpdate is cleared so the next reload can read
            // again.
            isFirstFetchUpdateList = false;
            isLoadingUpdate = false;
            hideProgressLoading();
            // A non-empty list goes through the normal redraw; otherwise the loading view is
            // hidden, the empty view shown, and a toast appears only when isClickFromPageSelected
            // is set.
            if ((mUpdateList != null && mUpdateList.size() > 0)) {
                refreshUpdatePage();
            } else {
                mLoading.setVisibility(View.GONE);
                if(mUpdateList != null && mUpdateList.size() > 0)
                {
                    mEmptyView.setVisibility(View.GONE);
                }
                else
                {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                if (isClickFromPageSelected) {
                    Toast.makeText(mContext, R.string.manage_no_update_app, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
