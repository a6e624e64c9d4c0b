/*
 * Shows the signed-in user's starred apps in a list and keeps each row's download and install
 * state current. onCreate connects a DataRequestManager and the DownloadLoaderManager singleton to
 * one StarredAppHandler. The favourite-list reply, delete replies and every download event
 * therefore arrive as messages on the main thread and change entries of mListApp, the same list
 * the adapter draws. A local PackageInstallChangedReceiver applies install-status broadcasts to
 * matching rows. requestStarredApps runs from onCreate, onResume and the retry button, and does
 * nothing while isLoading is set. On finish, the number of listed apps becomes the result code.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.MyStarredAppAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

import java.util.ArrayList;

public class MyStarredAppActivity extends Activity  {
    private TclActionBar mActionBar; 
    private ListView mListview ;
    private View mNoNetworkView ;
    private View mLoadingProgress ;
    private View mRefreshNetWorkButton ;
    private View mNoFavoriteView ;
    private View mGoToHomeBtn;
    private View mDownloadIconView;
    /**
     * One handler receives both request replies and download-status events. It is registered with
     * two managers in onCreate and unregistered from the download manager in onDestroy.
     */
    private StarredAppHandler mStarredAppHandler;
    private Context mContext ;
    private DataRequestManager mDataRequester;
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance() ;
    private PackageInstallChangedReceiver      mPackageInstallChangedReceiver ;
    /**
     * Shared with the adapter as its data. Handler messages change its entries in place, and its
     * size becomes the result code on finish.
     */
    private ArrayList<App> mListApp = new ArrayList<App>();
    private MyStarredAppAdapter mAdapter; 
    private boolean mNetWorkIsAvailable = true ;
    /**
     * Set when a favourite-list request is sent and cleared in StarredAppHandler.handleMessage.
     * While it is set, requestStarredApps returns without doing anything.
     */
    private boolean  isLoading = false ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starred_app_activity);
        AndroidUtil.shieldSystemFont(this);
        setActionBar(); 
        mContext = this ;
        // Handler() binds to the looper of the calling thread. onCreate runs on the main thread,
        // so every message is handled on the thread that may touch views.
        mStarredAppHandler = new StarredAppHandler();
        mDataRequester = new DataRequestManager(this);
        mDataRequester.register(mStarredAppHandler);
        // Paired with unRegisterForDownloadStuatus in onDestroy.
        mDownloadLoaderManager.registerForDownloadStuatus(mStarredAppHandler) ;
        initView(); 
        mListview = (ListView)findViewById(R.id.list) ;
        mLoadingProgress = findViewById(R.id.first_download_pregress); 
        mNoFavoriteView = findViewById(R.id.no_favorite);
        mGoToHomeBtn = (Button)findViewById(R.id.go_to_home) ; 
        mGoToHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish runs first, so the overridden finish sets the result code. The static
                // flag on MarketHomeActivity is set before the intent is sent.
                finish();
                Intent intent = new Intent(mContext,MarketHomeActivity.class); 
                MarketHomeActivity.isEnterRecommendUI = true ; 
                startActivity(intent);
                
            }
        });
        mNoNetworkView = findViewById(R.id.app_loading_not_net);
        mRefreshNetWorkButton =  findViewById(R.id.loading_refresh_network) ;
        mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                // When online, requestStarredApps hides the no-network view if it proceeds. When
                // offline, only a toast is shown and the view stays.
                if(Utils.isNetworkConnected(mContext)){
                    mNetWorkIsAvailable = true ;
                    mLoadingProgress.setVisibility(View.VISIBLE);
                    requestStarredApps(); 
                }else{
                    mNetWorkIsAvailable = false ;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show(); 
                }
            }
        }) ;
        
        // The adapter gets the same list object, the handler and the requester, so the handler's
        // in-place changes to mListApp show on the next redraw.
        mAdapter = new MyStarredAppAdapter(this, mListApp,mStarredAppHandler, mDataRequester);
        mListview.setAdapter(mAdapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The bounds check ignores a click for a position outside the current list, for
                // example after the list was cleared by a new reply.
                if (position >=0 && position < mListApp.size()) {
                    Intent intent = new Intent(MyStarredAppActivity.this,
                            AppDetailActivity.class);
                    intent.putExtra("app", (Parcelable) mListApp.get(position));
                    // Positions are zero-based, so the first row is tagged favorite@1 and the
                    // third favorite@3.
                    String comeFrom = "favorite@" + (position + 1);
                    intent.putExtra("come_from", comeFrom);
                    startActivity(intent);
                }
            }
        });
        // Registered once here and unregistered in onDestroy.
        registerBroadCastReveiver();
        // When online, the progress view shows until the list reply hides it. When offline, only
        // the no-network view with its retry button is shown.
        if (Utils.isNetworkConnected(this)) {
            mNetWorkIsAvailable = true;
            mLoadingProgress.setVisibility(View.VISIBLE);
            requestStarredApps();
        } else {
            mNetWorkIsAvailable = false;
            mNoNetworkView.setVisibility(View.VISIBLE);
        }
    }
    
    private void initView() {
        mDownloadIconView = findViewById(R.id.download_image_icon) ;
    }

    @Override 
    public void onResume(){
        super.onResume() ;
        Utils.setDownloadAnimation(mContext,mDownloadLoaderManager,mDownloadIconView) ;
        // On first launch signed in, onCreate has already set isLoading, so this call does nothing
        // until the list reply arrives. Signed out, it checks the login again.
        if(Utils.isNetworkConnected(this)  ){
            requestStarredApps(); 
        }
    }
    
    private void setActionBar(){  
        mActionBar = new TclActionBar(this); 
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setActionBarTitle(R.string.title_app_starred); 
    }
    
    /**
     * Sends the list request only for a real login. A null name, an empty name or
     * Constant.LOGIN_NAME.NO_USER shows the empty-favourites view and a toast instead.
     */
    private void requestStarredApps() {  
        if(!isLoading){
            isLoading = true ; 
            String loginName = Utils.getLoginName(getApplicationContext()) ;
            mNoNetworkView.setVisibility(View.GONE);
            if((loginName != null) && !loginName.equals("") && !loginName.equals(Constant.LOGIN_NAME.NO_USER) ){
                mNoFavoriteView.setVisibility(View.GONE);
                // The reply arrives as MESSAGE_GET_FAVORITE_APP_LIST in StarredAppHandler, which
                // refills mListApp and clears isLoading.
                mDataRequester.requestFavoriteAppList(loginName);
            }
            else {
                // No request is pending, so a later resume may ask again.
                isLoading = false ;
                mLoadingProgress.setVisibility(View.GONE);
                mNoFavoriteView.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "没有登录，暂无收藏！",
                        Toast.LENGTH_SHORT).show();
            }
        } 

    } 
    private void registerBroadCastReveiver(){
        
        mPackageInstallChangedReceiver = new PackageInstallChangedReceiver() ;
         IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.Action.PACKAGE_CHANGE);  
        // The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
        // app-defined action, on which APK files are deleted, from being delivered by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPackageInstallChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED) ;
        } else {
            registerReceiver(mPackageInstallChangedReceiver, filter) ;
        }
    }
    @Override
    public void finish() {
        // Every exit through finish, including the go-home button, sets the result code before the
        // activity closes.
        setResultForSettingsActivity();
        super.finish();
    }

    /**
     * The result code is the count of listed apps. For example, three starred apps give 3, and an
     * empty list gives 0.
     */
    private void setResultForSettingsActivity() {
        int resultcode = 0;
        if (mListApp != null) {
            resultcode = mListApp.size();
        }
        setResult(resultcode);
    }


    @Override
    public void onDestroy(){ 
        // Both registrations made in onCreate are undone before super.onDestroy, and the adapter
        // gets its own cleanup call.
        mDownloadLoaderManager.unRegisterForDownloadStuatus(mStarredAppHandler) ;
        unregisterReceiver(mPackageInstallChangedReceiver) ;
        if(mAdapter != null){
            mAdapter.onDestroy();
        }
        super.onDestroy();
    }
  
   
    /**
     * Applies PACKAGE_CHANGE broadcasts to the list: each row whose package name equals the
     * broadcast's package_name takes its status extra as the new install status.
     */
    class   PackageInstallChangedReceiver  extends  BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)){
                String packageName = intent.getStringExtra("package_name");
                int installStatus = intent.getIntExtra("status", 0);
                // There is no break after a match, so every row with that package name is updated.
                // The whole list is then redrawn once with notifyDataSetChanged, even when nothing
                // matched or package_name was empty.
                for(int i = 0 ;i <  mAdapter.getCount() ; i++){
                    App appItem = (App)mAdapter.getItem(i); 
                    if(!StringUtils.isEmpty(packageName)&&packageName.equals(appItem.getPackageName())){
                        appItem.setInstallStatus(installStatus);
                        // A row still in the installing state is moved to done once an
                        // install-status broadcast for it arrives.
                        if(appItem.getDownloadStatus() == Constant.DownloadConstants.INSTALL){
                            appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
                        }
                        if(installStatus == Constant.PackageInstallStatus.INSTALLED){
                            // The downloaded APK is removed only when the broadcast status reports
                            // the package as installed.
                            AndroidUtil.deleteApkFileAfterInstall(context, packageName);
                        }
                        
                    } 
                } 
                mAdapter.notifyDataSetChanged();
                
            }
            
        }
        
    }

    /**
     * Dispatches on msg.what. List replies rebuild mListApp, and download events change one
     * matching App's status and redraw only its row. Progress messages are throttled so a row is
     * redrawn at most once per SRefreshInterval.
     */
    private class StarredAppHandler extends Handler {
        /**
         * Minimum gap, in milliseconds, between row redraws caused by progress messages.
         */
        private final static long SRefreshInterval = 500;
        /**
         * Starts at zero, so the first progress message always redraws its row.
         */
        private Long mLastRefreshDownloadTime = 0L ;
        private Long mCurrentRefreshDownloadTime ;
        public StarredAppHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Bundle bundle = msg.getData() ;
            switch (type) {
                case DataRequestManager.MESSAGE_DELETE_FAVORITE:
                    Bundle data = msg.getData();
                    Resources res = MyStarredAppActivity.this.getResources();
                    // A status of 0 means the delete succeeded. Any other value puts the reply's
                    // msg text into the failure toast.
                    boolean isSuccess = (data.getInt("status") == 0);
                    long appId = 0;
                    String message = null;
                    if (isSuccess) {
                        appId = data.getLong("app_id", 0);
                        message = res.getString(R.string.delete_favorite_success);
                        if(mAdapter != null){
                            // updateList is given the deleted app_id, which is 0 when the bundle
                            // lacks it.
                            mAdapter.updateList(appId);
                        }
                    } else {
                        message = res.getString(R.string.delete_favorite_failed, data.getString("msg"));
                    }
                    Toast.makeText(MyStarredAppActivity.this ,message, Toast.LENGTH_SHORT).show();
                    break;
                case DataRequestManager.MESSAGE_GET_FAVORITE_APP_LIST:

                    mLoadingProgress.setVisibility(View.GONE);
                    mNoNetworkView.setVisibility(View.GONE);  
                    // The list is cleared before it is refilled, so a reply replaces the old
                    // favourites instead of adding to them. A null or empty reply leaves the list
                    // empty and shows the no-favourite view.
                    mListApp.clear() ;
                    @SuppressWarnings("unchecked")
                    ArrayList<App> list = (ArrayList<App>)msg.obj ;
                    if (list != null && list.size() > 0) {
                        mListApp.addAll(list);  
                        mAdapter.setData(mListApp); 
                    } else {
                        mNoFavoriteView.setVisibility(View.VISIBLE);
                    }
                    // Clearing the flag lets the next onResume or retry send a fresh request.
                    isLoading = false ;
                    mAdapter.notifyDataSetChanged();
                    break;
                case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE:
                    // These are final so the positive-button listener can capture them. The
                    // re-download reuses the come_from tag that the message carried.
                    final App reDownloadApp = (App) msg.obj; 
                    final String comeFrom = bundle.getString("come_from"); 
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyStarredAppActivity.this,
                            R.style.BgTransparentDialog);
                    builder.setTitle(R.string.install_not_find_file_title);
                    builder.setMessage(R.string.install_not_find_file_content);
                    builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadLoaderManager.getInstance().reDownload(MyStarredAppActivity.this, reDownloadApp, comeFrom); 
                        }
                    });
                    // The cancel button does nothing beyond the dialog's own dismissal.
                    builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }); 
                    builder.show();
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
                    String packageName =   ((App)msg.obj).getPackageName() ;
                    // Download fail, over, start and pause all follow one pattern. Each finds the
                    // first adapter row with the event's package name, sets its status, redraws
                    // only that row and stops.
                    for(int i = 0 ;i < mAdapter.getCount() ; i++){
                        App appItem = (App)mAdapter.getItem(i) ; 
                        if(packageName.equals(appItem.getPackageName())){ 
                            // A failed download is shown as paused, the same state the pause
                            // message sets.
                            appItem.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            refreshItemDowloadState(appItem, i) ;
                            break;
                        }
                    }
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
                    App app = (App)msg.obj ; 
                    packageName =   app.getPackageName() ;
                    for(int i = 0 ;i <  mAdapter.getCount() ; i++){
                        App appItem = (App)mAdapter.getItem(i); 
                        if(packageName.equals(appItem.getPackageName())){
                            appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
                            refreshItemDowloadState(appItem, i) ;
                            break;
                        } 
                    } 
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_START:
                    app = (App)msg.obj ;
                    packageName = app.getPackageName();
                    for(int i = 0 ;i <  mAdapter.getCount() ; i++){
                        App appItem = (App)mAdapter.getItem(i) ;
                        if(packageName.equals(appItem.getPackageName())){
                            appItem.setDownloadStatus(Constant.DownloadConstants.START) ;
                            refreshItemDowloadState(appItem, i) ;
                            break;
                        }
                    } 
                    break; 
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE: 
                    packageName =   ((App)msg.obj).getPackageName() ;
                    for(int i = 0 ;i <  mAdapter.getCount() ; i++){
                        App appItem = (App)mAdapter.getItem(i); 
                        if(packageName.equals(appItem.getPackageName())){
                            appItem.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            refreshItemDowloadState(appItem, i)  ;
                            break;
                        } 
                    } 
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_TOAST:
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL:
                    packageName = ((App)msg.obj).getPackageName();
                    // Cancel scans mListApp directly and also sets size and percent to zero, so
                    // the row shows no download at all.
                    for(int i = 0 ;i <  mListApp.size() ; i++){
                        App appItem = mListApp.get(i); 
                        if(packageName.equals(appItem.getPackageName())){
                            appItem.setDownloadStatus(Constant.DownloadConstants.NO) ; 
                            appItem.setDownloadSize(0);
                            appItem.setDownLoadPercent(0);
                            refreshItemDowloadState(appItem, i) ;
                            break;
                        }
                    } 
                    break;  
                case DataRequestManager.MESSAGE_APK_INSTALLING:
                    app = (App)msg.obj ;
                    if(app != null && !TextUtils.isEmpty(app.getPackageName())){
                        packageName = app.getPackageName();
                        for(int i = 0 ;i <  mAdapter.getCount() ; i++){
                            App appItem = (App)mAdapter.getItem(i);
                            if(packageName.equals(appItem.getPackageName())){
                                appItem.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                                refreshItemDowloadState(appItem, i) ;
                                break;
                            }
                        }
                        break;
                    }
                    // no package to match: leave without resetting the loading flag
                    return;
                case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
                    refreshDownloadPersent(msg);
                    break; 
                case DataRequestManager.REQUEST_FEATURED_ICON_EXCEPTION: 
                    // pos is the list index of the app whose icon failed to load, and that app is
                    // marked as having no downloaded icon.
                    int location = bundle.getInt("pos") ;
                    ((App)mListApp.get(location)).setIconDownloadStatus(false) ;
                    break;
                default:
                    isLoading = false ;
                    break;
            }
            // Every case that breaks reaches this line, so any handled message, not only the list
            // reply, clears isLoading.
            isLoading = false ;
        }
        

        /**
         * Redraws a row only when it is on screen. The list index minus the first visible position
         * gives the child view index: item 7 with item 5 first visible is child 2. Rows off screen
         * keep the new state in their App object for their next draw.
         */
        private void refreshItemDowloadState(App app, int i) { 
            if (((i >= 0) || (i <= mListApp.size() - 1)) && mAdapter != null && i < mAdapter.getCount()) {
                // only a row currently shown in the list is redrawn
                int childPositon = i - mListview.getFirstVisiblePosition();
                if((childPositon >= 0)&&(childPositon < mListview.getChildCount())){
                    mAdapter.refreshItem(app,mListview.getChildAt(childPositon)) ;
                }
            }
        }

        /**
         * Stores the new percent and size on every matching row each time, but redraws at most
         * once per SRefreshInterval. With the last redraw at 1000 ms, a message at 1300 ms only
         * stores data, while one at 1600 ms (600 > 500) redraws the row.
         */
        private void refreshDownloadPersent(Message msg) {
            
            App app = (App) msg.obj;
            mCurrentRefreshDownloadTime = System.currentTimeMillis(); 
            String packageName = app.getPackageName();
            for (int i = 0; i < mListApp.size(); i++) {
                App appItem = mListApp.get(i);
                // Scanning stops at the first null entry, so rows after it are not updated.
                if (appItem == null) {
                    break;
                }
                if (packageName.equals(appItem.getPackageName())) {
                    appItem.setDownLoadPercent(app.getDownLoadPercent());
                    appItem.setDownloadSize(app.getDownloadSize());
                    boolean needRefresh = ((mCurrentRefreshDownloadTime - mLastRefreshDownloadTime) > SRefreshInterval)? true : false; 
                    if(needRefresh){
                        refreshItemDowloadState(appItem, i);
                        mLastRefreshDownloadTime = System.currentTimeMillis();
                    }
                };
            }
        }
    }
    
    /**
     * Reports the visible range to the adapter: first visible 3 with 5 rows visible gives a bottom
     * of 8, one past the last visible row. A fling marks the adapter busy, and any other scroll
     * state clears it.
     */
    AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            mAdapter.setFirstItem(firstVisibleItem);
            mAdapter.setBottomItem(firstVisibleItem + visibleItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mAdapter.setIsBusy(true);
            } else {
                mAdapter.setIsBusy(false);
            }

        }
    }; 
    

    
}
