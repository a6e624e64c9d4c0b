/*
 * Shows one paged list of market apps, either a ranking (game, application, ebook) or a featured
 * list (hot, new), chosen by the "num" argument, and requests the next page when the user scrolls
 * to the bottom. Requests go through DataRequestManager, and replies arrive as messages on the
 * inner RankHandler, which appends each page to the shared mList, advances loadNumber and hides
 * the loading views. The same handler receives download status and progress from
 * DownloadLoaderManager and redraws only the matching row. Two receivers track install changes and
 * connectivity. onCreate must run before onActivityCreated, because initRankList needs the handler
 * and requester built there, and onDestroy undoes every registration.
 */
package com.torvatix.fragment;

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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.activity.AppDetailActivity;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.adapter.GeneralAppListAdapter;
import com.torvatix.adapter.RankBookAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class GeneralAppListFragment extends Fragment{
	public static final String TAG = "RankFragment";
	private ListView mListview;
	private View mProgressLoadingApp;
	private View mRefreshNetWorkButton;
	/**
	 * Set once the first request is sent from onActivityCreated or setUserVisibleHint, so that
	 * becoming visible again does not repeat the initial load; it stays false after an offline
	 * attempt, so a later visibility change retries.
	 */
	private boolean mIsLoadData = false;
	private GeneralAppListAdapter mAdapter;
	private Context mContext;
	private DataRequestManager mDataRequester;
	//对该消息的获取通过handler
	private RankHandler mHandler;
	//网络是否可用
	private boolean mNetWorkIsAvailable = true;
	//存储的list
	private ArrayList<App> mList = new ArrayList<App>(); 
	//相应的layout指针
	private View view;
	private DownloadLoaderManager mDownloadLoaderManager;
	private View mFirstDownloadDataView;
	private View mNotNetworkView;
	private PackageInstallChangedReceiver mPackageInstallChangedReceiver;
	/**
	 * True from sending a page request until hideProgressLoading runs on a reply or an error;
	 * loadData and the scroll listener check it so only one page request is in flight at a time.
	 */
	public boolean isDownloading = false; // 是否正在读取数据
	/**
	 * Next page to request; starts at 1 and handleRankingList increments it only after a non-empty
	 * page is appended, so an empty or failed reply leaves it unchanged and the same page is
	 * requested again.
	 */
	public int loadNumber = 1; // 加载第几页
	/**
	 * Set on an empty page, an error status, or when the known page count is reached; it stops
	 * scroll-triggered loads until a connectivity broadcast clears it.
	 */
	private boolean isLoadAll = false; // 是否全部加载完成
	public boolean isConnected = true;
	/**
	 * Limits the "no network" toast at the bottom of the list to once per outage; the network
	 * receiver sets it false when the connection drops and true when it returns.
	 */
	public boolean isToastNetworkInvalid = false;
	/**
	 * The first "available" broadcast only clears this flag and does not load, since the initial
	 * load is done by onActivityCreated or setUserVisibleHint; a "not available" broadcast also
	 * clears it, so the next reconnect can reload.
	 */
	private boolean mFirstLoad = true;
	/**
	 * Passed to the adapter constructor; initRankList sets it false only for the NEW list.
	 */
	private boolean mNumberViewFlag = true;
	/**
	 * Read from the first App of each page; the scroll listener compares it with loadNumber - 1,
	 * the number of pages already loaded. With 3 pages, after pages 1 and 2 loadNumber is 3 and 3
	 * > 2 requests page 3; after page 3 loadNumber is 4, 3 > 3 fails and the "all loaded" toast
	 * shows.
	 */
	private int mListTotalPages = 0;// 总的分页数
	/**
	 * The position is stored under "num" and later read as a GENERAL_APP_LIST_ACTIVITY_TYPE
	 * constant by initRankList, both load methods and the click listener.
	 */
	public static GeneralAppListFragment newInstance (int position) {
        GeneralAppListFragment mRankFragment = new GeneralAppListFragment();

        Bundle args = new Bundle();
        args.putInt("num", position);
        mRankFragment.setArguments(args);

        return mRankFragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers registered in onCreate use this context, and onDestroy unregisters them on
		// the same one.
		mContext = getActivity();
		// The handler gets mList before any view exists; its adapter is attached later in
		// initRankList. It must be created before the two register calls below pass it on.
		mHandler = new RankHandler(mList);
		registerToDataInterface();
		registerDownloadLoaderManager();
		registerBroadCastReveiver();
	}	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.general_app_list_page, container, false);
		mListview = (ListView) view.findViewById(R.id.rank_list);
		mFirstDownloadDataView = view.findViewById(R.id.first_download_pregress);
		mNotNetworkView = view.findViewById(R.id.loading_not_net);
		mWarnInfo = (TextView) view.findViewById(R.id.loading_error_info);
		mRefreshNetWorkButton = view.findViewById(R.id.loading_refresh_network);
		// Retries the first load only when a connection is present; otherwise it records the
		// outage and shows a toast.
		mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isNetworkConnected(mContext)) {
					mNetWorkIsAvailable = true;
					loadFirstData();
				} else {
					mNetWorkIsAvailable = false;
					Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Also the footer progress view for later pages; setUserVisibleHint treats a non-null
		// value as proof that the view has been created.
		mProgressLoadingApp = view.findViewById(R.id.loading);
		mListview = (ListView) view.findViewById(R.id.rank_list);
		return view;
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Builds the adapter before any request is sent, so replies handled by RankHandler always
		// find an adapter to notify.
		initRankList();
		// Only a page that is visible loads at once; the others load when setUserVisibleHint(true)
		// arrives later.
		if (getUserVisibleHint())
		{
			if (Utils.isNetworkConnected(mContext)) {
				isConnected = true;
				loadFirstData();
				mIsLoadData = true;
				mNetWorkIsAvailable = true;
			} else {
				isConnected = false;
				mNetWorkIsAvailable = false;
				mFirstDownloadDataView.setVisibility(View.GONE);
				mNotNetworkView.setVisibility(View.VISIBLE);
			}
			
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView, so the null check on mProgressLoadingApp skips
		// loading until the views exist.
		if (isVisibleToUser && !mIsLoadData &&  mProgressLoadingApp != null)
		{
			if (Utils.isNetworkConnected(mContext)) {
				isConnected = true;
				loadFirstData();
				mIsLoadData = true;
				mNetWorkIsAvailable = true;
			} else {
				isConnected = false;
				mNetWorkIsAvailable = false;
				mFirstDownloadDataView.setVisibility(View.GONE);
				mNotNetworkView.setVisibility(View.VISIBLE);
			}
		}
	}

	
	private void registerBroadCastReveiver() {
		mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.Action.PACKAGE_CHANGE);
		// The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
		// app-defined action, on which APK files are deleted, from being delivered by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mPackageInstallChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mPackageInstallChangedReceiver, filter);
		}
		
		mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
		IntentFilter filterNetwork = new IntentFilter();
		// Connectivity is a system broadcast, so this receiver is registered without the export
		// flags used above.
		filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
	}
	@Override
	public void onDestroy() {
		// Removes the handler from the download manager and both receivers first, so no further
		// status messages or broadcasts reach this fragment, then lets the adapter release its own
		// resources.
		unRegisterDownladerManager();
		unRegisterBroadCastReceiver();
		if(mAdapter!=null){
			mAdapter.onDestroy();
		}
		super.onDestroy();
	}
	private void unRegisterBroadCastReceiver() {
		mContext.unregisterReceiver(mPackageInstallChangedReceiver);
		mContext.unregisterReceiver(mNetworkListenerBroadcastReceiver);
	}
	
	/*
     * attention:取消注册下载对象
     */
	private void unRegisterDownladerManager() {
		mDownloadLoaderManager.unRegisterForDownloadStuatus(mHandler);
	}
	
	/**
	 * 注册到DataRequestManager上
	 */
	public void registerToDataInterface() {
		// Each fragment owns its own requester; registering the handler makes every reply arrive
		// as a message in RankHandler.handleMessage.
		mDataRequester = new DataRequestManager(mContext);
		mDataRequester.register(mHandler);
	}
	public void registerDownloadLoaderManager() {
		// The manager is a shared instance, so this handler receives status for every download;
		// rows are matched by package name.
		mDownloadLoaderManager = DownloadLoaderManager.getInstance();
		mDownloadLoaderManager.registerForDownloadStuatus(mHandler);
	}
	
	private void initRankList(){
		// Used when the fragment has no arguments.
		int mRankType = Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_APPLICATION;
		if (getArguments() != null) {
			mRankType = getArguments().getInt("num");
		}
		// Every type builds an adapter over the shared mList; RANK_BOOK uses RankBookAdapter
		// without a page type, the others set the page type string the adapter reports with. A
		// type with no case leaves mAdapter unset.
		switch(mRankType){
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_GAME:
			mNumberViewFlag = true;
			mAdapter = new GeneralAppListAdapter(mContext,mList,mHandler,mDataRequester,mNumberViewFlag);
			mAdapter.setPageType("game_ranking");
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_APPLICATION:
			mNumberViewFlag = true;
			mAdapter = new GeneralAppListAdapter(mContext,mList,mHandler,mDataRequester,mNumberViewFlag);
			mAdapter.setPageType("app_ranking");
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_BOOK:
			mNumberViewFlag = true;
			mAdapter = new RankBookAdapter(mContext,mList,mHandler,mDataRequester);
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.HOT:
			mNumberViewFlag = true;
			mAdapter = new GeneralAppListAdapter(mContext,mList,mHandler,mDataRequester,mNumberViewFlag);
			mAdapter.setPageType("hot_featured");
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.NEW:
			mNumberViewFlag = false;
			mAdapter = new GeneralAppListAdapter(mContext,mList,mHandler,mDataRequester,mNumberViewFlag);
			mAdapter.setPageType("new_featured");
			break;
		default:
			break;
		}
		// The handler needs the adapter to notify after appending a page and to read the visible
		// range and busy state when throttling progress redraws.
		mHandler.setHandlerAdapter(mAdapter);
		mHandler.setDataRequester(mDataRequester);
		mListview.setAdapter(mAdapter);
		//为list设置OnItemClickListener
		mListview.setOnItemClickListener(mListOnItemClickListener);	
		// 为listView设置OnScrollListener
		mListview.setOnScrollListener(mAppListOnScrollListener);
	}
	/**
	 * 获取界面第一次数据
	 */
	private void loadFirstData(){
		// The full-screen progress view is shown only while the list is empty, so reloading after
		// a reconnect keeps existing rows on screen.
		if (mNotNetworkView.isShown()) {
			mNotNetworkView.setVisibility(View.GONE);
		}
		if (mList.isEmpty()) {
			mFirstDownloadDataView.setVisibility(View.VISIBLE);
		}
		int mRankType = Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_APPLICATION;
		if (getArguments() != null) {
			mRankType = getArguments().getInt("num");
		}
		// Rankings send a category name and the page number; featured lists send remark "hot" or
		// "new" plus the page through getParamHashMap with the page type.
		switch(mRankType){
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_GAME:
			mDataRequester.requestRankingList("game",loadNumber);
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_APPLICATION:
			mDataRequester.requestRankingList("application",loadNumber);
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_BOOK:
			mDataRequester.requestRankingList("ebook",loadNumber);
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.HOT:
			HashMap<String, String> paramHotHashMap = new HashMap<String, String>();
			String appurl = "http://apps.market.example/m2/featured";// 应用专题hot类型
			paramHotHashMap.put("remark", "hot");
			paramHotHashMap.put("page", String.valueOf(loadNumber));
			mDataRequester.requestFeturedList(appurl, DataRequestManager.getParamHashMap(mContext, "hot_featured" , paramHotHashMap));
			break;
		case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.NEW:
			HashMap<String, String> paramHashMap = new HashMap<String, String>();
			String appurl_new = "http://apps.market.example/m2/featured";// 应用专题new类型
			paramHashMap.put("remark", "new");
			paramHashMap.put("page", String.valueOf(loadNumber));
			mDataRequester.requestFeturedList(appurl_new, DataRequestManager.getParamHashMap(mContext, "new_featured" , paramHashMap));
			break;
		default:
			break;
		}
		// Set after the request is dispatched, with no guard, so the callers check isDownloading
		// or an empty list before calling.
		isDownloading = true;
	}
	private void loadData(){
		// onScroll fires repeatedly while the last row is on screen; this flag lets only the first
		// call send a request for the page.
		if (!isDownloading) {
			isDownloading = true;
			// Later pages show the footer progress view instead of the full-screen one.
			mProgressLoadingApp.setVisibility(View.VISIBLE);
			int mRankType = Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_APPLICATION;
			if (getArguments() != null) {
				mRankType = getArguments().getInt("num");
			}
			switch(mRankType){
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_GAME:
				mDataRequester.requestRankingList("game",loadNumber);
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_APPLICATION:
				mDataRequester.requestRankingList("application",loadNumber);
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_BOOK:
				mDataRequester.requestRankingList("ebook",loadNumber);
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.HOT:
				HashMap<String, String> paramHotHashMap = new HashMap<String, String>();
				paramHotHashMap.put("remark", "hot");
				paramHotHashMap.put("page", String.valueOf(loadNumber));
				mDataRequester.requestFeturedList("http://apps.market.example/m2/featured", DataRequestManager.getParamHashMap(mContext, "hot_featured" , paramHotHashMap));
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.NEW:
				HashMap<String, String> paramHashMap = new HashMap<String, String>();
				paramHashMap.put("remark", "new");
				paramHashMap.put("page", String.valueOf(loadNumber));
				mDataRequester.requestFeturedList("http://apps.market.example/m2/featured", DataRequestManager.getParamHashMap(mContext, "new_featured" , paramHashMap));
				break;
			default:
				break;
			}
		
		}
	}	
	class PackageInstallChangedReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every row with the same package is updated, since the loop has no break; a row in
			// the installing state moves to DONE, and the APK file is deleted once the status is
			// INSTALLED.
			if(intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)){//安装状态改变
				String packageName = intent.getStringExtra("package_name");
				int installStatus = intent.getIntExtra("status", 0);
				for(int i = 0; i < mList.size(); i++){
					App appItem = mList.get(i);
					if(!StringUtils.isEmpty(packageName) && packageName.equals(appItem.getPackageName())){
						appItem.setInstallStatus(installStatus);
						if(appItem.getDownloadStatus() == Constant.DownloadConstants.INSTALL){
							appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
						}
						if(installStatus == Constant.PackageInstallStatus.INSTALLED){
							AndroidUtil.deleteApkFileAfterInstall(context, packageName);
						}
					}
				}
				// Redraws the whole list after any package-change broadcast, whether or not a row
				// matched.
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Created in onCreate with no looper argument, so it runs on the main thread, which lets it
	 * change mList and views directly.
	 */
	public class RankHandler extends Handler{
		private ArrayList<App> mListApp;
		private GeneralAppListAdapter mHandlerAdapter;
		/**
		 * Minimum gap between progress redraws, checked in refreshDownloadPersent.
		 */
		private static final long SRefreshInterval = 500; //刷新界面的最小间隔(毫秒)
		/**
		 * Starts at 0 so the first progress message always passes the interval check.
		 */
		private Long mLastRefreshDownloadTime = 0L;
		private Long mCurrentRefreshDownloadTime;
		public RankHandler(ArrayList<App> listapp){
			mListApp = listapp;
		}
		public void setHandlerAdapter(GeneralAppListAdapter adapter){
			mHandlerAdapter = adapter;
		}
		/**
		 * Assigns the outer fragment's field, the same instance registerToDataInterface already
		 * stored.
		 */
		public void setDataRequester(DataRequestManager dataRequester){
			mDataRequester = dataRequester;
		}
			
		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			Bundle bundle = msg.getData();
			Context context = mContext;
			switch(type){
			// Featured and ranking replies share one parsing path, since both carry a status and a
			// list of App.
			case DataRequestManager.MESSAGE_FEATURED:
			case DataRequestManager.MESSAGE_RANKING_LIST:
				  handleRankingList(msg,bundle,context);
				break;
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL: {
				// Each download status case finds the first row with the same package, sets its
				// status, redraws that row only if it is on screen, and stops searching.
				App app = (App)msg.obj;
				String packageName = app.getPackageName();
				for(int i = 0; i < mListApp.size(); i++){
					App appItem = mListApp.get(i);
					if(packageName.equals(appItem.getPackageName())){
						appItem.setDownloadStatus(Constant.DownloadConstants.PAUSE);
						refreshItemDowloadState(app,i);
						break;
					}
				}
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_START: {
				App app = (App)msg.obj;
				String packageName = app.getPackageName();
				for(int i = 0; i < mListApp.size(); i++){
					App appItem = mListApp.get(i);
					if(packageName.equals(appItem.getPackageName())){
						appItem.setDownloadStatus(Constant.DownloadConstants.START);
						refreshItemDowloadState(app,i);
						break;
					}
				}
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER: {
				App app = (App)msg.obj;
				String packageName = app.getPackageName();
				for(int i = 0; i < mListApp.size(); i++){
					App appItem = mListApp.get(i);
					if(packageName.equals(appItem.getPackageName())){
						appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
						refreshItemDowloadState(app,i);
						break;
					}
				}
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE: {
				App app = (App)msg.obj;
				String packageName = app.getPackageName();
				for(int i = 0; i < mListApp.size(); i++){
					App appItem = mListApp.get(i);
					if(packageName.equals(appItem.getPackageName())){
						appItem.setDownloadStatus(Constant.DownloadConstants.PAUSE);
						refreshItemDowloadState(app,i);
						break;
					}
				}
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL: {
				App app = (App)msg.obj;
				String packageName = app.getPackageName();
				for(int i = 0; i < mListApp.size(); i++){
					App appItem = mListApp.get(i);
					if(packageName.equals(appItem.getPackageName())){
						// Cancel also zeroes size and percent so the row shows as not downloaded.
						appItem.setDownloadStatus(Constant.DownloadConstants.NO);
						appItem.setDownloadSize(0);
						appItem.setDownLoadPercent(0);
						refreshItemDowloadState(app,i);
						break;
					}
				}
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING: {
				App app = (App)msg.obj;
				String packageName = app.getPackageName();
				for(int i = 0; i < mListApp.size(); i++){
					App appItem = mListApp.get(i);
					if(packageName.equals(appItem.getPackageName())){
						appItem.setDownloadStatus(Constant.DownloadConstants.PENDING);
						refreshItemDowloadState(app,i);
						break;
					}
				}
				break;
			}
			// Request errors only hide the loading views and clear isDownloading; loadNumber is
			// not advanced, so the next scroll to the bottom requests the same page.
			case DataRequestManager.MESSAGE_JSONPARSEORHTTP_EXCEPTION:
				hideProgressLoading();
				break;
			case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE: {
				final App mApp = (App)msg.obj;
				// The origin tag from the message is passed back to reDownload when the user
				// confirms.
				final String comeFrom = bundle.getString("come_from");
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.BgTransparentDialog);
				builder.setTitle(R.string.install_not_find_file_title);
				builder.setMessage(R.string.install_not_find_file_content);
				builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadLoaderManager.getInstance().reDownload(mContext, mApp, comeFrom);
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
	            // Only this case checks msg.obj for null before matching rows.
	            if(app != null){
	            	String packageName = app.getPackageName();
	    			for(int i = 0; i < mListApp.size(); i++){
	    				App appItem = mListApp.get(i);
	    				if(packageName.equals(appItem.getPackageName())){
	    					appItem.setDownloadStatus(Constant.DownloadConstants.INSTALL);
	    					refreshItemDowloadState(app,i);
	    					break;
	    				}
	    			}
	            }
				break;
			}
			case DataRequestManager.REQUEST_JSON_EXCEPTION:
				hideProgressLoading();
				break;
			case DataRequestManager.REQUEST_FEATURED_ICON_EXCEPTION: {
				// "pos" is an index into the list; the icon flag is cleared without a redraw, so
				// the row shows the change only the next time the adapter binds it.
				int location = bundle.getInt("pos");
				App appItem = mListApp.get(location);
				appItem.setIconDownloadStatus(false);
				break;
			}
			case DataRequestManager.REQUEST_SQL_EXCEPTION:
				hideProgressLoading();
				break;
			case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
				refreshDownloadPersent(msg);
				break;
			default:
				break;
			}
		}
		/**
		 * Copies percent and size into every row with the same package, but redraws only when more
		 * than 500 ms passed since the last redraw, the list is not flinging, and the row lies
		 * within one position of the visible range. With first item 10 and bottom item 17, rows 9
		 * to 18 qualify. The timestamp is shared by all apps, so with several downloads at most
		 * one row redraws per window, and the loop returns at the first null row.
		 */
		private void refreshDownloadPersent(Message msg) {
			App app;
			app = (App)msg.obj;
			Bundle bundle = msg.getData();
			if(bundle != null){
				mCurrentRefreshDownloadTime = System.currentTimeMillis(); 
				String packageName = app.getPackageName();
				for(int i = 0; i < mListApp.size(); i++){
					App appItem = mListApp.get(i);
					if(appItem == null)return;
					if(packageName.equals(appItem.getPackageName())){
						appItem.setDownLoadPercent(app.getDownLoadPercent());
						appItem.setDownloadSize(app.getDownloadSize());
						boolean refreshIntervalIsOK = (mCurrentRefreshDownloadTime - mLastRefreshDownloadTime > SRefreshInterval) ? true : false;
						boolean inVisibleRange = (!mHandlerAdapter.getIsBusy() 
								                 && i >= mHandlerAdapter.getFirstItem() - 1
								                 && i <= mHandlerAdapter.getBottomItem() + 1) ? true : false;
						if(refreshIntervalIsOK && inVisibleRange){
				    			refreshItemDowloadState(app,i);
				    			mLastRefreshDownloadTime = System.currentTimeMillis(); 
						}
					}
				}
			}
		}
		
		/**
		 * Reads "status" from the bundle, defaulting to -100 when absent. Status 0 with items
		 * advances loadNumber, appends the page, stores the page count and notifies; for example,
		 * with loadNumber 1 a 20-item reply makes it 2 before appending. Status 0 with no items
		 * marks the list complete, toasting "all loaded" past page 1 or "no data" on page 1. Any
		 * other status marks it complete and sets the warning text. Progress is hidden in every
		 * case.
		 */
		private void handleRankingList(Message msg,Bundle bundle,Context context){
			ArrayList<App> list;
			int status = bundle.getInt("status", -100);
			switch (status) {
			case 0:
				list = (ArrayList<App>) msg.obj;
				if (list.size() > 0) {
					addNumberForPage();
					mListApp.addAll(list);
					// Each page's first item carries the total page count the scroll listener
					// compares against.
					mListTotalPages = list.get(0).getPages();
					mHandlerAdapter.notifyDataSetChanged();
				} else {
					isLoadAll = true;
					if (loadNumber>1) {
						Toast.makeText(context, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.download_applist_status_no_data, Toast.LENGTH_SHORT).show();
						mWarnInfo.setText(R.string.loading_net_not_content_warn);
					}
					
				}
				break;
			// A reply without a status changes nothing here except hiding progress below.
			case -100:
				break;
			default:
				isLoadAll = true;
				mWarnInfo.setText(R.string.loading_net_not_content_warn);
				break;
			}
			hideProgressLoading();
		}
	}
	
	/**
	 * 若只有第一次加载时网络不可用 > 网络恢复，加载一次
	 */
	private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
		if(mFirstLoad)
			mFirstLoad = false;
		else if(isConnected && mNetWorkIsAvailable && mList.size()==0 && !isDownloading) {
		    loadFirstData();
		}
	}
	private void addNumberForPage () {
		loadNumber++;
	}
	/**
	 * Clears isDownloading so scrolling can request again; when the list has no rows it replaces
	 * the full-screen progress view with the no-network panel and its retry button, including
	 * after an empty or failed reply.
	 */
	private void hideProgressLoading () {
		mProgressLoadingApp.setVisibility(View.GONE);
		isDownloading = false;
		if (mListview != null && mListview.getCount() > 0) {
			mFirstDownloadDataView.setVisibility(View.GONE);
		} else {
			mFirstDownloadDataView.setVisibility(View.GONE);
			mNotNetworkView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Turns a list index into a child view by subtracting the first visible position: with
	 * position 12 first on screen, index 15 is child 3. Rows off screen are skipped and take their
	 * state from the App model when next bound.
	 */
	private void refreshItemDowloadState(App app, int index){
		if((index<0 && index>mList.size()) || mAdapter == null || index >= mListview.getCount()){
			return;
		}
		int childPositon = index - mListview.getFirstVisiblePosition();
		if(childPositon >= 0 && childPositon < mListview.getChildCount()){
			mAdapter.refreshItem(app, mListview.getChildAt(childPositon));
		}
	}
	
	/**
	 * Opens the detail screen with the App and a come_from tag of page type and 1-based position,
	 * so the third row of the game ranking gives "game_ranking@3"; without arguments the type here
	 * falls back to RANK_GAME.
	 */
	AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			Intent intent = new Intent(mContext, AppDetailActivity.class);
			App app = mList.get(position);
			intent.putExtra("app", app);
			String comeFrom = "";
			int mRankType = Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_GAME;
			if (getArguments() != null) {
				mRankType = getArguments().getInt("num");
			}
			switch (mRankType) {
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_GAME:
				comeFrom = "game_ranking"+"@"+(position+1);
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_APPLICATION:
				comeFrom = "app_ranking"+"@"+(position+1);
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.RANK_BOOK:
				comeFrom = "ebook_ranking"+"@"+(position+1);
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.NEW:
				comeFrom = "new_featured"+"@"+(position+1);
				break;
			case Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.HOT:
				comeFrom = "hot_featured"+"@"+(position+1);
				break;
			default:
				break;
			}
			intent.putExtra("come_from", comeFrom);
			startActivity(intent);
		}
	};

	AbsListView.OnScrollListener mAppListOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Keeps the adapter's visible range current, which refreshDownloadPersent uses to
			// decide which rows may redraw.
			mAdapter.setFirstItem(firstVisibleItem);
			mAdapter.setBottomItem(firstVisibleItem + visibleItemCount);
			// Equals totalItemCount exactly when the last row is on screen.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// At the bottom while offline and idle, shows the no-network toast once.
			if (totalItemCount != 0
					&& lastInScreen == totalItemCount
					&& (!isDownloading && !isConnected && !isToastNetworkInvalid)) {
				isToastNetworkInvalid = true;
				Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
			} else if (totalItemCount != 0 // 有内容，防止第一次未获取到数据时就执行
					&& lastInScreen == totalItemCount && (!isLoadAll) && !isDownloading // 达到最底部
					&&  visibleItemCount != totalItemCount) {
				// The branch needs the list to be longer than the screen, so a single short page
				// does not trigger a load; it then loads while fewer pages than mListTotalPages
				// have been fetched, or else announces that everything is loaded.
				if (mListTotalPages > (loadNumber-1)) {
					loadData();
				} else {
					Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
					isLoadAll = true;
				}
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Flinging marks the adapter busy, which also suppresses progress redraws; when
			// scrolling settles the adapter recycles bitmaps relative to the first visible
			// position.
			if (scrollState == SCROLL_STATE_FLING) {
				mAdapter.setIsBusy(true);
			} else {
				mAdapter.setIsBusy(false);
				mAdapter.onRecycleBitmap(view.getFirstVisiblePosition());
			}
		}
	};
	
	public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
		
		private ConnectivityManager mConnectivityManager;
		private NetworkInfo mInfo;
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a usable network it clears isLoadAll so scrolling can resume paging and reloads
			// an empty list only when the home activity reports the "ranking" tab as current and
			// visible.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				mInfo = mConnectivityManager.getActiveNetworkInfo();
								
				if (mInfo != null && mInfo.isAvailable()) {
					isLoadAll = false;
					isConnected = true;
					mNetWorkIsAvailable = true;
					isToastNetworkInvalid = true;
					// 仅在排行页可见时重新加载
					if (MarketHomeActivity.getCurrentTab() == "ranking" && MarketHomeActivity.isVisible()) {
						loadFirstDataIfNetworkAvailableAndListIsEmpty();
					}
				}
				else {
					// On loss it clears mFirstLoad as well, so the next "available" broadcast goes
					// through the reload check instead of being skipped.
					mNetWorkIsAvailable = false;
					isConnected = false;
					isToastNetworkInvalid = false;
					mFirstLoad = false;
				}
			}
		}

	}
	/**
	 * Registered in registerBroadCastReveiver and unregistered in unRegisterBroadCastReceiver
	 * together with the package receiver.
	 */
	private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;
	/**
	 * Text of the empty-list panel; handleRankingList sets it to the no-content warning on an
	 * empty first page or an error status.
	 */
	private TextView mWarnInfo;
	
}
