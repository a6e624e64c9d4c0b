/*
 * Shows the user's app downloads as two groups, in progress and finished, and keeps them current.
 * onCreate registers ManageDownloadHandler with a DataRequestManager and with the
 * DownloadLoaderManager singleton, registers a receiver for package changes and builds the
 * adapter. It then starts LoadDataTask to fetch the list off the main thread. After that, download
 * status messages and package broadcasts edit the master list mDownlodList in place, matching
 * entries by package name. Each edit re-sorts the master list into the two lists the adapter
 * shows, and onDestroy undoes the registrations.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.DownloadTaskListAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.CurrentAppsInstallData;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.UpdateAppManager;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class DownloadTaskListActivity extends Activity {
	public static final int MANAGE_DOWNLOAD_PAGE = 0;
	public static final int MANAGE_UPDATE_PAGE = 1;
	public static final String TAG = "torvaTix";
	public static final String TAG_ADDITION = "CategoryActivity";

	private PackageInstallChangedReceiver mPackageInstallChangedReceiver;
	/**
	 * Master list of download entries. loadData replaces it wholesale; after that the handler and
	 * the receiver change it in place, and the two lists below are derived from it.
	 */
	private ArrayList<App> mDownlodList = new ArrayList<App>();
	/**
	 * In-progress and finished entries handed to the adapter's constructor. They are cleared and
	 * refilled, never reassigned, so those same objects remain the ones being updated.
	 */
	private ArrayList<App> mDownlodInProgressList = new ArrayList<App>();
	private ArrayList<App> mDownlodOverList = new ArrayList<App>();
	private ListView mDownloadListview;
	private Context mContext;
	private DownloadLoaderManager mDownloadLoaderManager;
	private DataRequestManager mDownloadDataRequester;
	private DownloadTaskListAdapter mDownloadAdapter;
	private View mLoading;
	private boolean isClickFromPageSelected = false;
    private boolean isFirstFetchDownloadList = true;
	/**
	 * Time of the last throttled refresh; starting at 0 lets the first progress message refresh at
	 * once.
	 */
	private Long mLastRefreshDownloadTime = 0L;
	private Long mCurrentRefreshDownloadTime;
	private boolean canRefreshPage = true;
	/**
	 * Minimum gap in milliseconds between refreshes triggered by progress messages.
	 */
	private static final long SRefreshInterval = 500;
	

	public int loadAppNumber = 1;
	public int loadGameNumber = 1;

	private View mEmptyView;
	private Button mGoToHomeBtn;

	private TclActionBar mActionBar;

	private ManageDownloadHandler mManageDownloadHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.download_task_list_activity);
		AndroidUtil.shieldSystemFont(this);
		setActionBar();
		// Order matters here. The handler must exist before it is registered with both sources and
		// passed to the adapter. The data requester must exist before initListView hands it to the
		// adapter.
		initHandler();
		registerToDataInterface(); // download request from server
		registerDownloadLoaderManager(); // download status from downloading
											// engine
		registerBroadCastReveiver();
		initListView();

		// The flag starts true on every new instance, so the initial load runs once per onCreate.
		if (isFirstFetchDownloadList) {
			isFirstFetchDownloadList = false;
			getDataByAsyncTask();
		}
	}

	private void setActionBar() {
		mActionBar = new TclActionBar(this);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayMenu(true);
		mActionBar.setActionBarTitle(R.string.manage_download_tab);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Creates the handler that receives the download status messages. */
	private void initHandler() {
		mManageDownloadHandler = new ManageDownloadHandler();
	}

	private void initListView() {
		mLoading = findViewById(R.id.app_loading);
		mLoading.setVisibility(View.VISIBLE);
		mEmptyView = findViewById(R.id.empty);
		mGoToHomeBtn = (Button)findViewById(R.id.go_to_home);
		mGoToHomeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes this screen and opens the home screen with its recommendation-view flag
				// set.
				finish();
				Intent intent = new Intent(mContext, MarketHomeActivity.class);
				MarketHomeActivity.isEnterRecommendUI = true;
				startActivity(intent);
			}

		});
		
		mDownloadListview = (ListView) findViewById(R.id.download_list);
		mDownloadAdapter = new DownloadTaskListAdapter(mContext,
				mDownlodInProgressList, mDownlodOverList, mManageDownloadHandler, mDownloadDataRequester);
		// Because the handler is an inner class without its own adapter field, this assigns the
		// activity's mDownloadAdapter again.
		mManageDownloadHandler.setDownloadAdapter(mDownloadAdapter);
		mDownloadAdapter.setClickScrollListener(new DownloadTaskListAdapter.ClickScrollListener() {
			
			@Override
			public void onScrollToPosition(int position) {
				// Only a request for the last row scrolls the list; other positions are ignored.
				if(null != mDownloadListview && position == (mDownloadAdapter.getCount() - 1)){
					mDownloadListview.setSelection(position);
				}
				
			}
		});
		mDownloadListview.setAdapter(mDownloadAdapter);

	}

	private void loadData() {
		// Runs on the background thread and replaces the list reference. A failed query gives
		// null, which is kept as an empty list for the handler and the receiver.
		mDownlodList = mDownloadDataRequester.requestDownloadList();
		if (mDownlodList == null) {
			mDownlodList = new ArrayList<App>();
		}

	}

	private void registerBroadCastReveiver() {
		mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter
				.addAction(Constant.Action.PACKAGE_CHANGE);
		filter
				.addAction(Constant.Action.PACKAGE_REPLACED);
		// The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
		// app-defined action, on which APK files are deleted, from being delivered by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPackageInstallChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPackageInstallChangedReceiver,
					filter);
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters from the loader and from broadcasts before tearing down the adapter, pairing
		// each registration made in onCreate.
		unRegisterDownladerManager();
		unRegisterBroadCastReceiver();

		if (mDownloadAdapter != null) {
			mDownloadAdapter.onDestroy();
		}

		super.onDestroy();
	}

	private void unRegisterBroadCastReceiver() {
		unregisterReceiver(mPackageInstallChangedReceiver);
	}

	/**
	 * Unregister a download Loader for listening to download's change
	 */
	private void unRegisterDownladerManager() {
		mDownloadLoaderManager
				.unRegisterForDownloadStuatus(mManageDownloadHandler);
	}

	/** Register download/update info from server */
	public void registerToDataInterface() {
		mDownloadDataRequester = new DataRequestManager(mContext);
		mDownloadDataRequester.register(mManageDownloadHandler);
	}

	public void registerDownloadLoaderManager() {
		mDownloadLoaderManager = DownloadLoaderManager.getInstance();
		mDownloadLoaderManager.registerForDownloadStuatus(mManageDownloadHandler);
	}

	/**
	 * Drops refreshes that come within 500 ms of the last one. Example: a refresh at t=1000 sets
	 * the last time to 1000. A message at 1300 (gap 300) is skipped, and one at 1600 (gap 600)
	 * refreshes. Skipped messages still store their progress in the App, so the next refresh shows
	 * it.
	 */
	private void refreshDownloadPageMayIgnore() {
		mCurrentRefreshDownloadTime = System.currentTimeMillis();
		boolean canRefresh = (mCurrentRefreshDownloadTime
				- mLastRefreshDownloadTime > DownloadTaskListActivity.SRefreshInterval) ? true
				: false;

		if (canRefreshPage) {
			if (canRefresh) {
				assignDownloadList();
				mDownloadAdapter.notifyDataSetChanged();

				mLastRefreshDownloadTime = System.currentTimeMillis();
			}
		}
	}

	private void refreshDownloadPage() {
		// The empty view follows the master list even when canRefreshPage is false; the lists and
		// spinner change only when it is true.
		if (mDownlodList != null && mDownlodList.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}
		if (canRefreshPage) {
			assignDownloadList();
			mLoading.setVisibility(View.GONE);
			mDownloadAdapter.notifyDataSetChanged();
		}
	}

	private void assignDownloadList() {
		// Clears both derived lists, then puts each master entry into exactly one of them. An
		// entry is finished when its download is done or installing, or when it is installed with
		// no pending update; otherwise it is in progress.
		if (mDownlodInProgressList.size() > 0) {
			mDownlodInProgressList.clear();
		}
		if (mDownlodOverList.size() > 0) {
			mDownlodOverList.clear();
		}
		if (mDownlodList != null && mDownlodList.size() > 0) {
			for (int i = 0; i < mDownlodList.size(); i++) {
				App app = mDownlodList.get(i);
				// Download status 4 or 5, or installed without a pending update: finished list
				if (app.getDownloadStatus() == Constant.DownloadConstants.DONE
						|| app.getDownloadStatus() == Constant.DownloadConstants.INSTALL 
						|| (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName()))) {
					mDownlodOverList.add(app);
				} else {
					mDownlodInProgressList.add(app);
				}

			}
		}
	}

	/**
	 * This class receives different messages with the update/download info from
	 * the server
	 */
	public class ManageDownloadHandler extends Handler {
		private DataRequestManager mDataRequester;

		public void setDownloadAdapter(DownloadTaskListAdapter downloadAdapter) {
			mDownloadAdapter = downloadAdapter;
		}

		public void setDataRequester(DataRequestManager dataRequester) {
			this.mDataRequester = dataRequester;
		}

		@Override
		public void handleMessage(Message msg) {
			// Each status case finds the master entry with the same package name as the message's
			// App and stops at the first match.
			int type = msg.what;
			Bundle bundle = msg.getData();
			switch (type) {
			// A failure marks the entry paused and appends the failed App when no entry has its
			// package. START and PENDING below follow the same pattern with their own statuses.
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL: {
				App failedApp = (App) msg.obj;
				String failedPackageName = failedApp.getPackageName();
				boolean isContainedInDownloadList = false;
				for (int i = 0; i < mDownlodList.size(); i++) {
					App app = mDownlodList.get(i);
					if (failedPackageName.equals(app.getPackageName())) {
						app.setDownloadStatus(Constant.DownloadConstants.PAUSE);
						isContainedInDownloadList = true;
						break;
					}
				}
				if (!isContainedInDownloadList) {
					mDownlodList.add(failedApp);
				}
				refreshDownloadPage();
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_START: {
				App startedApp = (App) msg.obj;
				String startedPackageName = startedApp.getPackageName();
				boolean isContainedInList = false;
				for (int i = 0; i < mDownlodList.size(); i++) {
					App app = mDownlodList.get(i);
					if (startedPackageName.equals(app.getPackageName())) {
						app.setDownloadStatus(Constant.DownloadConstants.START);
						isContainedInList = true;
						break;
					}
				}
				if (!isContainedInList) {
					mDownlodList.add(startedApp);
				}
				refreshDownloadPage();
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING: {
				App pendingApp = (App) msg.obj;
				String pendingPackageName = pendingApp.getPackageName();
				boolean isContainedInAppList = false;
				for (int i = 0; i < mDownlodList.size(); i++) {
					App app = mDownlodList.get(i);
					if (pendingPackageName.equals(app.getPackageName())) {
						app.setDownloadStatus(Constant.DownloadConstants.PENDING);
						isContainedInAppList = true;
						break;
					}
				}

				if (!isContainedInAppList) {
					mDownlodList.add(pendingApp);
				}
				refreshDownloadPage();
				break;
			}
			// Progress only updates an entry that already exists and never adds one. It goes
			// through the throttled refresh, so a burst of progress messages redraws the list at
			// most once per 500 ms.
			case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS: {
				App downloadingApp = (App) msg.obj;
				String downloadingPackageName = downloadingApp
						.getPackageName();
				for (int i = 0; i < mDownlodList.size(); i++) {
					App app = mDownlodList.get(i);
					if (downloadingPackageName.equals(app.getPackageName())) {
						app.setDownLoadPercent(downloadingApp
								.getDownLoadPercent());
						app.setDownloadSize(downloadingApp.getDownloadSize());
						break;
					}
				}
				refreshDownloadPageMayIgnore();
				break;
			}
			// Marking the entry DONE moves it to the finished group on the next sort.
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER: {
				App app = (App) msg.obj;
				String downloadSuccessPackageName = app.getPackageName();
				for (int i = 0; i < mDownlodList.size(); i++) {
					App appDownLoad = mDownlodList.get(i);
					if (downloadSuccessPackageName.equals(appDownLoad
							.getPackageName())) {
						appDownLoad.setDownloadStatus(Constant.DownloadConstants.DONE);
						break;
					}
				}
				refreshDownloadPage();
				break;
			}
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE: {
				App appDownloadPause = (App) msg.obj;
				String downloadPauseedPakcageName = appDownloadPause
						.getPackageName();
				for (int i = 0; i < mDownlodList.size(); i++) {
					App appDownload = mDownlodList.get(i);
					if (downloadPauseedPakcageName
							.equals(appDownload.getPackageName())) {
						appDownload
								.setDownloadStatus(Constant.DownloadConstants.PAUSE);
						break;
					}
				}

				refreshDownloadPage();
				break;
			}
			// Removes the first entry with that package; the break right after the removal stops
			// the loop before it continues over the shifted list.
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL: {
				App appDownloadCancle = (App) msg.obj;
				String downloadCanclePakcage = appDownloadCancle
						.getPackageName();
				for (int i = 0; i < mDownlodList.size(); i++) {
					App appDownload = mDownlodList.get(i);
					if (downloadCanclePakcage.equals(appDownload
							.getPackageName())) {
						mDownlodList.remove(appDownload);
						break;
					}
				}
				refreshDownloadPage();
				break;
			}
			// Asks whether to download again when the APK to install is missing. The come_from
			// value from the message bundle is passed on to reDownload, and Cancel only closes the
			// dialog.
			case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE: {
				final App missingApkApp = (App) msg.obj;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
				builder.setTitle(R.string.install_not_find_file_title);
				builder.setMessage(R.string.install_not_find_file_content);
				final String comeFrom = bundle
						.getString("come_from");
				builder.setPositiveButton(R.string.button_define,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// start download again.
								DownloadLoaderManager.getInstance().reDownload(
										mContext, missingApkApp, comeFrom);
							}
						});
				builder.setNegativeButton(R.string.button_cancle,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				builder.show();
			}
				break;
			case DataRequestManager.MESSAGE_APK_INSTALLING: {
				App appInstalling = (App) msg.obj;
				// Unlike the other cases, this one checks for a null App or empty package name;
				// without a usable name nothing is changed or refreshed.
				if (appInstalling != null
						&& !TextUtils.isEmpty(appInstalling.getPackageName())) {
					String installingPackageName = appInstalling
							.getPackageName();
					for (int i = 0; i < mDownlodList.size(); i++) {
						App app = mDownlodList.get(i);
						if (installingPackageName
								.equals(app.getPackageName())) {
							app.setDownloadStatus(Constant.DownloadConstants.INSTALL);
							break;
						}
					}
					refreshDownloadPage();
				}
			}

				break;
			default:
				break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports the menu key as handled here, so it is not passed on to the default Activity
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void getDataByAsyncTask() {
			try{
			    // The task runs on the shared thread pool. If the pool rejects it, the error is
			    // logged and the spinner stays visible until a status message refreshes the page.
			    new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null,null });
		}catch(RejectedExecutionException  e){
			  Log.e(TAG, "getDataByAsyncTask exception " + e.getMessage());
			e.printStackTrace();
		}
	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		public LoadDataTask() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread; onPostExecute then reads the list it assigned, back on
			// the main thread.
			loadData();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (mDownlodList != null && mDownlodList.size() > 0) {
				if (mDownlodInProgressList.size() > 0) {
					mDownlodInProgressList.clear();
				}
				if (mDownlodOverList.size() > 0) {
					mDownlodOverList.clear();
				}
				for (int i = 0; i < mDownlodList.size(); i++) {
					App app = mDownlodList.get(i);
					// A value of 1 from CurrentAppsInstallData marks the entry installed; any
					// other value marks it not installed.
					if(1 == CurrentAppsInstallData.getInstance(mContext).getInstallStatus(app.getPackageName())){
						app.setInstallStatus(Constant.PackageInstallStatus.INSTALLED);
					}else{
						app.setInstallStatus(Constant.PackageInstallStatus.NOT_INSTALLED);
					}
					// Same grouping rule as assignDownloadList, applied after the install status
					// has been refreshed.
					if (app.getDownloadStatus() == Constant.DownloadConstants.DONE
							|| app.getDownloadStatus() == Constant.DownloadConstants.INSTALL 
							|| (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName()))) {
						mDownlodOverList.add(app);
					} else {
						mDownlodInProgressList.add(app);
					}

				}
				mLoading.setVisibility(View.GONE);
				mDownloadAdapter.notifyDataSetChanged();
			} else {
				// With no entries, the spinner is replaced by the empty view; the toast appears
				// only when isClickFromPageSelected is set.
				mLoading.setVisibility(View.GONE);
				if (mDownlodList != null && mDownlodList.size() > 0) {
					mEmptyView.setVisibility(View.GONE);
				} else {
					mEmptyView.setVisibility(View.VISIBLE);
				}
				if(isClickFromPageSelected){
					Toast.makeText(mContext, R.string.manage_no_download_app,
							Toast.LENGTH_SHORT).show();
				}
	
			}
		}

	}

	class PackageInstallChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only PACKAGE_CHANGE is acted on; any other action the filter delivers, such as
			// PACKAGE_REPLACED, falls through with no change.
			if (intent.getAction().equals(
					Constant.Action.PACKAGE_CHANGE)) {

				String packageName = intent
						.getStringExtra("package_name");
				int status = intent.getIntExtra("status", 0);
				// An installed report for a package that PackageManager cannot find is dropped, so
				// no entry is marked installed and no APK is deleted for it.
				if (status == Constant.PackageInstallStatus.INSTALLED && !isPackageInstalled(context, packageName)) {
					return;
				}
				// There is no break, so every entry with that package is updated. An entry that
				// was installing becomes DONE, and a confirmed install deletes that package's APK
				// file.
				for (int index = 0; index < mDownlodList.size(); index++) {
					App appItem = mDownlodList.get(index);
					if (!StringUtils.isEmpty(packageName)
							&& packageName.equals(appItem.getPackageName())) {
						appItem.setInstallStatus(status);
						if(appItem.getDownloadStatus() == Constant.DownloadConstants.INSTALL){
							appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
						}
						if(status == Constant.PackageInstallStatus.INSTALLED) {
							AndroidUtil.deleteApkFileAfterInstall(context, packageName);
						}
					}
				}
					// The page refreshes even when no entry matched the package.
					refreshDownloadPage();

					}
			}

		/**
		 * An empty name and a name PackageManager does not know both count as not installed.
		 */
		private boolean isPackageInstalled(Context context, String packageName) {
			if (StringUtils.isEmpty(packageName)) {
				return false;
			}
			try {
				context.getPackageManager().getPackageInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
	

}
