/*
 * Shows a management screen with a login area and a grid whose first two cells display a
 * download-task count and an update count. onCreate builds the views and reads the stored login
 * name to pick between the logged-out layout and a masked welcome name. It also registers a logout
 * receiver and starts LoadDataTask. That task counts lists from DataRequestManager on a pool
 * thread, then passes the counts through mNumList to mHandler, which refreshes the grid. Login
 * goes through AppSDK, whose callback stores the name and posts REQUEST_LOGIN to mHandler. The
 * flags isLoadingData and isFromOnResume allow only one load at a time and trigger a reload on
 * later resumes.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltaro.AppSDK;
import com.zaltaro.Icallback;
import com.torvatix.R;
import com.torvatix.adapter.ManageGridViewAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.core.userlogin.UserLogoutBroadcastReceiver;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.CurrentAppsInstallData;
import com.torvatix.utils.MyNotificationManager;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.GridViewWithoutScrollbar;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class ManageActivity extends Activity implements Icallback , View.OnClickListener{

	public static final String TAG = "ManageActivity";
	/**
	 * Serves both as the message code posted to mHandler from callback and as a request code
	 * checked in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 0;
	private static final int REQUEST_REGISTER = 1;
	/**
	 * Message code sent to mHandler once LoadDataTask has put both counts into mNumList.
	 */
	private static final int UPDATA_OVER = 2;
	
	private Context mContext;
	private DataRequestManager mDownloadDataRequester = null;
	
	private String mUserName;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	
	private View mLoginLayoutView;
	private ImageButton mLoginOrLogoutButton;
	private View mRegisterClickFeild;
	private TextView mWelcomeUserTextView;
	private Button mExitButton;
	private GridViewWithoutScrollbar gridView;
	/**
	 * After a load, index 0 holds the download count and index 1 the update count; each new
	 * LoadDataTask clears it.
	 */
	private ArrayList<Integer> mNumList;
	private ManageGridViewAdapter mManageGridViewAdapter;
	private String mManageType[];
	
	// Defines initialization variables
	private AppSDK mAppSDK;
	private Icallback mIcallback;
	private LogoutBroadcastReceiver mLogoutBroadcastReceiver;

	/**
	 * True while the logged-out layout is shown; startLoginOrLogout uses it to choose between
	 * login and logout.
	 */
	private boolean isNeedLogin;
	private int mDownloadTaskNum = 0;
	private int mUpdateTaskNum = 0;
	/**
	 * Stays false until the first load finishes, so the onResume right after onCreate does not
	 * start a second load.
	 */
	private boolean isFromOnResume = false;
	/**
	 * Set before a load starts and cleared by mHandler on UPDATA_OVER, so at most one LoadDataTask
	 * runs at a time.
	 */
	private boolean isLoadingData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_activity);
		AndroidUtil.shieldSystemFont(this);
		
		mContext = ManageActivity.this;
		
		// initView must come first, because initData ends in initLoginData, which changes the
		// views found here.
		initView();
		initData();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UserLogoutBroadcastReceiver.INTENT_LOGOUT);
		// The receiver object is created in initData, so registration has to follow it.
		registerReceiver(mLogoutBroadcastReceiver, intentFilter);
		
		// The requester must exist before LoadDataTask runs, because doInBackground reads both
		// lists from it.
		registerToDataInterface();
		if (!isLoadingData) {
			isLoadingData = true;
			getDataByAsyncTask();
		}
	}

	private void initView() {
		
		mLoginLayoutView = findViewById(R.id.login_layout);
		mLoginOrLogoutButton = (ImageButton) findViewById(R.id.login);
		mRegisterClickFeild = findViewById(R.id.register_click_feild);
		mWelcomeUserTextView = (TextView) findViewById(R.id.user_name);
		mExitButton = (Button) findViewById(R.id.collection_button);
		
		mExitButton.setOnClickListener(this);
		mLoginOrLogoutButton.setOnClickListener(this);
		mRegisterClickFeild.setOnClickListener(this);
		mNumList = new ArrayList<Integer>();
		mManageType = getResources().getStringArray(R.array.manage_type);
		mManageGridViewAdapter = new ManageGridViewAdapter((mContext));
		mManageGridViewAdapter.setManageTextList(mManageType);
		gridView = (GridViewWithoutScrollbar)findViewById(R.id.grid_view);
		
		gridView.setAdapter(mManageGridViewAdapter);
	}

	private void initData() {
		
		isNeedLogin = true;
		mUserName = Constant.LOGIN_NAME.NO_USER;
		mIcallback = this;
		mAppSDK = new AppSDK(this.getParent(), mIcallback);
		mLogoutBroadcastReceiver = new LogoutBroadcastReceiver();
		
		initLoginData();
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.login:
			case R.id.collection_button:
				startLoginOrLogout();
				break;
			case R.id.register_click_feild:
				startRegisterActivity();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Names shorter than 11 characters, or containing "@", come back unchanged and without the
	 * welcome prefix. Otherwise the five characters ending three from the end are replaced. For
	 * example, "abcdefghijk" has substring(3, 8) = "defgh", giving "abc*****ijk" after the welcome
	 * text.
	 */
	private String maskUserName(String userName) {
		
		if (userName.length() >= 11 && userName.indexOf("@") == -1) {
			int length = userName.length();
			String hiddenPart = userName.substring(length - 8, length - 3);
			String maskedName = userName.replace(hiddenPart, "*****");
			userName = mContext.getResources().getString(R.string.manager_welcome_user)	+ maskedName;
		}
		return userName;
	}
	
	private boolean isLogin() {
		// Copies a valid stored name into mUserName; null, empty and NO_USER all count as logged
		// out.
		String userName = Utils.getLoginName(mContext);
		if (userName != null && !userName.equals("") && !userName.equals(Constant.LOGIN_NAME.NO_USER)) {
			mUserName = userName;
			return true;
		}
		return false;
	}
	
	private void initLoginData() {
		
		if(isLogin()){
			updateViewForLoginOrRegisterSuccess();
		}else {
			updateViewForLogoutSuccess();
		}
		
		
	}
	
	private void updateViewForLoginOrRegisterSuccess(){
		isNeedLogin = false;
		mLoginLayoutView.setVisibility(View.GONE);
		mLoginOrLogoutButton.setVisibility(View.GONE);
		mWelcomeUserTextView.setVisibility(View.VISIBLE);
		mExitButton.setVisibility(View.VISIBLE);
		mWelcomeUserTextView.setText(maskUserName(mUserName));
		
	}
	
	private void updateViewForLogoutSuccess(){
		isNeedLogin = true;
		mLoginLayoutView.setVisibility(View.VISIBLE);
		mLoginOrLogoutButton.setVisibility(View.VISIBLE);
		mWelcomeUserTextView.setVisibility(View.GONE);
		mExitButton.setVisibility(View.GONE);
		
	}
	
	private void startLoginOrLogout(){
		
		// Login is attempted only when the logged-out layout is showing and no real name is held;
		// every other case logs out.
		if(isNeedLogin && (TextUtils.isEmpty(mUserName) || mUserName.equals(Constant.LOGIN_NAME.NO_USER))){
			
			try{
				mAppSDK.login();
			}catch(Exception ex){
				Log.e(TAG, "appSDK.login() error:"+ex);
				Toast.makeText(mContext, R.string.settings_exception_login, Toast.LENGTH_SHORT).show();
			}
			
		}else if(logout()){
			updateViewForLogoutSuccess();
		}else{
			Toast.makeText(mContext, R.string.settings_logout_failed, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Returns false only if storing NO_USER throws; mUserName is reset in the same try.
	 */
	private boolean logout(){
		boolean logoutResult = false;
		
		try{
			Utils.setLoginName(mContext, Constant.LOGIN_NAME.NO_USER);
			mUserName = Constant.LOGIN_NAME.NO_USER;
			logoutResult = true;
		}catch(Exception ex){
			Log.e(TAG, "@logout error:"+ex);
		}
		
		return logoutResult;
	}
	
	private void startRegisterActivity(){
		try{
			mAppSDK.login();
		}catch(Exception ex){
			Log.e(TAG, "appSDK.Register() error:"+ex);
			Toast.makeText(mContext, R.string.settings_exception_register, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void callback(String userName) {
		// The view change is posted to mHandler so it runs on the thread that created the handler,
		// not inside the SDK call.
		if ((userName != null) && !userName.equals("")) {
			Utils.setLoginName(mContext, userName);
			mUserName = userName;
			mHandler.sendEmptyMessage(REQUEST_LOGIN);
		} else {
			Toast.makeText(mContext, R.string.settings_login_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled or failed results leave the layout unchanged.
		if(resultCode != RESULT_OK){
			return;
		}
		
		switch(requestCode){
			case REQUEST_LOGIN:
			case REQUEST_REGISTER:
				updateViewForLoginOrRegisterSuccess();
				break;
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Also registered with mDownloadDataRequester; message codes other than the two cases are
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REQUEST_LOGIN:
				updateViewForLoginOrRegisterSuccess();
				break;
			case UPDATA_OVER:
				// Cells not yet laid out (null children) are skipped and keep their old counts.
				for(int i = 0;i<mNumList.size();i++){
					if(gridView.getChildAt(i) != null){
						mManageGridViewAdapter.refreshItem(i,mNumList.get(i),gridView.getChildAt(i));
					}
				}
				// Later resumes reload the counts, and clearing isLoadingData allows the next load
				// to start.
				isFromOnResume = true;
				isLoadingData = false;
				break;
			}
		}
	};
	
	public void updateData() {
		if (!isLoadingData) {
			isLoadingData = true;
			getDataByAsyncTask();
		}
	}
	
	@Override
	protected void onResume() {
		
		// Reloads counts only after the first load has finished; the login view is refreshed on
		// every resume.
		if (isFromOnResume) {
			updateData();
		}
		initLoginData();
		super.onResume();
	}
	

	@Override
	protected void onDestroy() {
		
		unregisterReceiver(mLogoutBroadcastReceiver);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A press more than 2000 ms after the last toast shows the toast again; a second press
			// within 2000 ms clears the notification, finishes the activity and kills the process.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(this, R.string.twice_touch_finish,
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();

			} else {
				MyNotificationManager.getMyNotificationManager().removeNotify(this);
				finish();
				// 根据进程ID结束当前进程, 回收内存
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The pool executor lets this task run alongside other AsyncTasks; a rejection is only logged.
	 */
	private void getDataByAsyncTask() {
		try {
			new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] { null, null });
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "getDataByAsyncTask exception "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on the calling thread before doInBackground, resetting the shared counters and list
		 * that onPostExecute fills.
		 */
		public LoadDataTask() {
			mDownloadTaskNum = 0;
			mUpdateTaskNum = 0;
			mNumList.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A null list leaves the count at 0.
			ArrayList<App> downloadList = mDownloadDataRequester.requestDownloadList();
			if (downloadList != null) {
				mDownloadTaskNum = downloadList.size();
				for (App app : downloadList) {
					if (1 == CurrentAppsInstallData
									.getInstance(mContext).getInstallStatus(app.getPackageName())) {
						app.setInstallStatus(Constant.PackageInstallStatus.INSTALLED);
					} else {
						app.setInstallStatus(Constant.PackageInstallStatus.NOT_INSTALLED);
					}
					
					// Not counted: downloads in status 4, 5 or 6, and installed apps without a pending update
					if ((app.getDownloadStatus() == Constant.DownloadConstants.DONE)
							|| (app.getDownloadStatus() == Constant.DownloadConstants.INSTALL)
							|| (app.getDownloadStatus() == Constant.DownloadConstants.NO)
							|| (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED 
							    && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName()))
									) {
						// Starting from the list size, one is subtracted for each excluded entry.
						// For example, 5 downloads with 2 DONE and 1 installed without a pending
						// update leave 2.
						mDownloadTaskNum--;
					}
				}	
			}
			
			ArrayList<AppUpdateInfo> updateList = mDownloadDataRequester.requestUpdateList();
			if(updateList != null){
				// For example, 3 updates with 1 ignored give a count of 2.
				mUpdateTaskNum = updateList.size();
				for (AppUpdateInfo appUpdate : updateList) {
					if(appUpdate.getIsIgnored() == Constant.UpdateAppIgnored.IGNORED) {
						mUpdateTaskNum--;
					}
				}
			}
			// Broadcast from the background thread after both counts are computed.
			notifyUpdateAppChanged(mContext);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Download count goes first and update count second, matching grid cells 0 and 1 in
			// mHandler.
			mNumList.add(mDownloadTaskNum);
			mNumList.add(mUpdateTaskNum);
			mHandler.sendEmptyMessage(UPDATA_OVER);
			
		}
	}
	private void registerToDataInterface() {
		mDownloadDataRequester = new DataRequestManager(mContext);
		mDownloadDataRequester.register(mHandler);
	}
	
	public void notifyUpdateAppChanged(Context context) {
		Intent intentCounts = new Intent(MarketHomeActivity.UPDATE_TAB_CONTENT_CHANGED);
		context.sendBroadcast(intentCounts);
	}
	
	/**
	 * Listens for "com.torvatix.user.logout". It is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private class LogoutBroadcastReceiver extends BroadcastReceiver{

		/**
		 * Clears the stored name, then switches to the logged-out layout.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			logout();
			updateViewForLogoutSuccess();
		}
		
	}

}
