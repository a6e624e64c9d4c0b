/*
 * Hosts the market's five bottom tabs in an ActivityGroup, swapping each tab's icon between its
 * normal and focused drawable as the selection changes. The recommend tab is a view from this
 * layout; the category, ranking, subject and manager tabs run child activities. The activity also
 * drives the market's own update. A version check is requested at start, by a daily alarm, and
 * when the network first comes up. Its result returns through ManageUpdateHandler, which looks for
 * the entry whose package is com.torvatix and then posts a notification, shows a dialog or starts
 * a download. Download progress, failure, install and finish messages for that package drive a
 * progress dialog, and the manager tab badge shows a count of local app updates worked out off the
 * UI thread.
 */
package com.torvatix.activity;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.CustomActionBar;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.MyNotificationManager;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class MarketHomeActivity extends ActivityGroup {
	private static final String TAG = "MarketHomeActivity";
	public static final String UPDATE_TAB_CONTENT_CHANGED = "update_tab_content_changed";
	public static final String TAB_TAG_RECOMMEND = "recommend";
	public static final String TAB_TAG_CATEGORY = "category";
	public static final String TAB_TAG_RANKING = "ranking";
	public static final String TAB_TAG_SUBJECT = "subject";
	public static final String TAB_TAG_MANAGER = "manager";

	/**
	 * Static, so the selected tab outlives any one instance and can be read through
	 * getCurrentTab(); onCreate resets it and onTabChanged keeps it and TAB_TAG_PREV in step.
	 */
	private static String TAB_TAG_CURRENT = TAB_TAG_RECOMMEND;
	private static String TAB_TAG_PREV = "";
	private Context mContext;
	private TabHost tabHost;
	private UpdateAppManager mUpdateAppManager = UpdateAppManager.getInstance();
	private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();
	private DataRequestManager mDataRequester;
	private ManageUpdateHandler mHandler;
	private BroadcastReceiver mUpdateTabChangedBroadcastReceiver;
	/**
	 * Set when the activity opens on the recommend tab and cleared on leaving it; onResume uses it
	 * to switch back to tab 0.
	 */
	public static boolean isEnterRecommendUI = false;
	/**
	 * Maps a tab tag to its child index in the TabWidget; the indexes must follow the order of the
	 * addTab calls, because onTabChanged finds icon views with getChildAt.
	 */
	private HashMap<String, Integer> mTabMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mTabIconMap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mTabFocusIconMap = new HashMap<String, Integer>();
	private AlertDialog.Builder updataProgressBuild;
	private Dialog mUpdataDialog;
	private Dialog updataProgressDialog;
	private ProgressBar mUpdataProgressBar;
	private TextView mManagerUpdateAppNumTipsView;
	private TextView mDownloadPercent;
	private View mDownloadIconView;
	private AppUpdateInfo mCheckUpdateApp;
	/**
	 * Keeps updateManagerTips from starting a second count while one is running; it is cleared on
	 * the UI thread once the count is shown.
	 */
	private boolean isUpdatingTips = false;
	private static boolean mHomeActivityIsVisible = false;
	/**
	 * Static and shared by the tab statistics and the back key: while online, only the first of
	 * these actions after onCreate submits a statistics record.
	 */
	public static boolean isFirstOperate = true;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	/**
	 * Set when the market's own update finishes downloading; onResume then finishes and kills the
	 * process.
	 */
	private boolean isCompulsoryFinishActivity = false;
	private AlarmManager mAlarmManager = null;
	private Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
	// 查询更新来源标志
	private boolean isAlarmUPdateNotification = false;
	// 网络状态相关变量
	private boolean isNetworkConnect = false;
	/**
	 * Kept so that a new update-info dialog can dismiss the previous one first.
	 */
	private Dialog mUpdateInfoDialog;
	// 定时器启动的时间（小时）
	private int mAlarmTime = 9;
	/**
	 * 网络恢复时应用是否处于后台
	 */
	private boolean isApplicationInBg = false;

	/**
	 * Builds the tabs and picks the starting tab, then wires data and receivers. mContext is set
	 * before initDataAndRegister, which hands it to DataRequestManager and registerReceiver. The
	 * first version check is requested only after the handler has been registered.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_home);
		AndroidUtil.shieldSystemFont(this);
		CustomActionBar.initCustomActionBar(this);
		isFirstOperate = true;
		mTabMap.put(TAB_TAG_RECOMMEND, 0);
		mTabIconMap.put(TAB_TAG_RECOMMEND, R.drawable.ico_recommend);
		mTabFocusIconMap.put(TAB_TAG_RECOMMEND, R.drawable.ico_recommendhover);
		mTabMap.put(TAB_TAG_CATEGORY, 1);
		mTabIconMap.put(TAB_TAG_CATEGORY, R.drawable.ico_classify);
		mTabFocusIconMap.put(TAB_TAG_CATEGORY, R.drawable.ico_classifyhover);
		mTabMap.put(TAB_TAG_RANKING, 2);
		mTabIconMap.put(TAB_TAG_RANKING, R.drawable.ico_rank);
		mTabFocusIconMap.put(TAB_TAG_RANKING, R.drawable.ico_rankhover);
		mTabMap.put(TAB_TAG_SUBJECT, 3);
		mTabIconMap.put(TAB_TAG_SUBJECT, R.drawable.ico_topic);
		mTabFocusIconMap.put(TAB_TAG_SUBJECT, R.drawable.ico_topichover);
		mTabMap.put(TAB_TAG_MANAGER, 4);
		mTabIconMap.put(TAB_TAG_MANAGER, R.drawable.ico_manage);
		mTabFocusIconMap.put(TAB_TAG_MANAGER, R.drawable.ico_managehover);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		// Setting up with the local activity manager lets the intent-based tabs below run their
		// child activities inside this group.
		tabHost.setup(this.getLocalActivityManager());
		// 以下，分别设置每个标签
		// 推荐
		tabHost.addTab(tabHost.newTabSpec(TAB_TAG_RECOMMEND).setIndicator(getCustomTabView(getResources().getDrawable(R.drawable.ico_recommend), getResources().getString(R.string.tab_recommend))).setContent(
				R.id.tab_recommend));

		// 分类
		Intent intent = new Intent().setClass(this, CategoryActivity.class);
		tabHost.addTab(tabHost.newTabSpec(TAB_TAG_CATEGORY).setIndicator(getCustomTabView(getResources().getDrawable(R.drawable.ico_classify), getResources().getString(R.string.tab_category))).setContent(intent));

		// 排行
		intent = new Intent().setClass(this, RankActivity.class);
		tabHost.addTab(tabHost.newTabSpec(TAB_TAG_RANKING).setIndicator(getCustomTabView(getResources().getDrawable(R.drawable.ico_rank), getResources().getString(R.string.tab_ranking))).setContent(intent));

		// 专题
		intent = new Intent().setClass(this, SubjectActivity.class);
		tabHost.addTab(tabHost.newTabSpec(TAB_TAG_SUBJECT).setIndicator(getCustomTabView(getResources().getDrawable(R.drawable.ico_topic), getResources().getString(R.string.tab_subject))).setContent(intent));

		// 管理
		intent = new Intent().setClass(this, ManageActivity.class);
		tabHost.addTab(tabHost.newTabSpec(TAB_TAG_MANAGER).setIndicator(getCustomTabView(getResources().getDrawable(R.drawable.ico_manage), getResources().getString(R.string.tab_manager))).setContent(intent));

		final TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		Intent startIntent = getIntent();
		// A missing current_host extra reads as 0 and opens the recommend tab; any other value
		// opens the manager tab at index 4. The listener is attached only after this, so this
		// first switch runs none of its logic.
		if (startIntent != null && startIntent.getIntExtra("current_host", 0) == 0) {
			isEnterRecommendUI = true;
			TAB_TAG_CURRENT = TAB_TAG_RECOMMEND;
			// Tab 0 is selected by default and fires no change event, so its focused icon is set
			// by hand here.
			ImageView imageView = (ImageView) tabWidget.getChildAt(0).findViewById(R.id.icon);
			imageView.setImageDrawable(getResources().getDrawable(mTabFocusIconMap.get(TAB_TAG_RECOMMEND)));
		} else {
			isEnterRecommendUI = false;
			TAB_TAG_CURRENT = TAB_TAG_MANAGER;
			tabHost.setCurrentTab(4);
		}
		// 注册Tab监听
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Restores the normal icon of the tab being left before TAB_TAG_CURRENT moves on.
				// For example, going from ranking to subject resets child 2 here and gives child 3
				// its focus icon at the end.
				ImageView imageView = (ImageView) tabWidget.getChildAt(mTabMap.get(TAB_TAG_CURRENT)).findViewById(R.id.icon);
				imageView.setImageDrawable(getResources().getDrawable(mTabIconMap.get(TAB_TAG_CURRENT)));
				TAB_TAG_PREV = TAB_TAG_CURRENT;
				TAB_TAG_CURRENT = tabId;
				if (!TAB_TAG_CURRENT.equals(TAB_TAG_RECOMMEND)) {
					isEnterRecommendUI = false;
					if (TAB_TAG_CURRENT.equals(TAB_TAG_RANKING)) {
						// Checks the class name of the hosted activity before casting, so the cast
						// runs only when the current child is the expected activity.
						if (getCurrentActivity().getComponentName().getClassName().contains("RankActivity")) {
							((RankActivity) getCurrentActivity()).setDownloadAnimation();
						}
					} else if (TAB_TAG_CURRENT.equals(TAB_TAG_MANAGER) && TAB_TAG_PREV.equals(TAB_TAG_RECOMMEND)) {
						if (getCurrentActivity().getComponentName().getClassName().contains("ManageActivity")) {
							((ManageActivity) getCurrentActivity()).updateData();
						}
					}
					// Only the first tab switch or back press records a statistic, and only while
					// online; an offline switch leaves isFirstOperate set for the next action.
					if (TAB_TAG_CURRENT.equals(TAB_TAG_CATEGORY) && Utils.isNetworkConnected(mContext) && isFirstOperate) {
						DataRequestManager.submitStatistics(mContext, -1L, "category", null, -1, 1);
						isFirstOperate = false;
					} else if (TAB_TAG_CURRENT.equals(TAB_TAG_RANKING) && Utils.isNetworkConnected(mContext) && isFirstOperate) {
						DataRequestManager.submitStatistics(mContext, -1L, "ranking", null, -1, 1);
						isFirstOperate = false;
					} else if (TAB_TAG_CURRENT.equals(TAB_TAG_SUBJECT) && Utils.isNetworkConnected(mContext) && isFirstOperate) {
						DataRequestManager.submitStatistics(mContext, -1L, "subject", null, -1, 1);
						isFirstOperate = false;
					} else if (TAB_TAG_CURRENT.equals(TAB_TAG_MANAGER) && Utils.isNetworkConnected(mContext) && isFirstOperate) {
						DataRequestManager.submitStatistics(mContext, -1L, "manage", null, -1, 1);
						isFirstOperate = false;
					}
				} else {
					// The recommend tab is a plain view in this layout, so its download icon is
					// looked up again and its animation refreshed.
					initView();
					Utils.setDownloadAnimation(mContext, DownloadLoaderManager.getInstance(), mDownloadIconView);
				}
				imageView = (ImageView) tabWidget.getChildAt(mTabMap.get(TAB_TAG_CURRENT)).findViewById(R.id.icon);
				imageView.setImageDrawable(getResources().getDrawable(mTabFocusIconMap.get(TAB_TAG_CURRENT)));
			}
		});
		mContext = this;
		if (Utils.isNetworkConnected(mContext)) {
			isNetworkConnect = true;
		}
		initView();
		initDataAndRegister();
		firstUpdateManagerTips();
		timingCheckUpdateMarket();
	}

	/**
	 * Finds the download icon that Utils.setDownloadAnimation updates in onResume and on return to
	 * the recommend tab.
	 */
	private void initView() {
		mDownloadIconView = findViewById(R.id.download_image_icon);
	}

	/**
	 * 数据初始化和Receiver的注册<br>
	 * 注册（Controler，UI）关系
	 */
	public void initDataAndRegister() {
		// One handler takes both the version-check results from mDataRequester and the download
		// status from the download manager; ManageUpdateHandler tells them apart by msg.what.
		mHandler = new ManageUpdateHandler();
		mDataRequester = new DataRequestManager(mContext);
		mUpdateTabChangedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any broadcast of UPDATE_TAB_CONTENT_CHANGED makes the manager badge recount.
				if (intent != null && UPDATE_TAB_CONTENT_CHANGED.equals(intent.getAction())) {
					updateManagerTips();
				}
			}
		};
		// 注册handler
		mDataRequester.register(mHandler);
		mDownloadLoaderManager.registerForDownloadStuatus(mHandler);
		// 注册广播接收器
		IntentFilter intentFilter = new IntentFilter(UPDATE_TAB_CONTENT_CHANGED);
		registerReceiver(mUpdateTabChangedBroadcastReceiver, intentFilter);

		// 闹钟接收器
		mAlarmListenerBroadcastReceiver = new AlarmListenerBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.Action.ACTION_NINE_ALARM);
		// Receives the daily alarm that timingCheckUpdateMarket schedules.
		mContext.registerReceiver(mAlarmListenerBroadcastReceiver, filter);

		// 网络状态广播接收器
		mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
		IntentFilter filterNetwork = new IntentFilter();
		filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity changes start a version check the first time the network comes up.
		mContext.registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
	}

	/**
	 * 取消Handler和Receiver的注册
	 */
	private void unRegister() {
		// Undoes the registrations made in initDataAndRegister for the download manager and the
		// three receivers; unregisterReceiver throws on a receiver that is not registered, so this
		// must run once for each registration.
		mDownloadLoaderManager.unRegisterForDownloadStuatus(mHandler);
		unregisterReceiver(mUpdateTabChangedBroadcastReceiver);
		unregisterReceiver(mAlarmListenerBroadcastReceiver);
		unregisterReceiver(mNetworkListenerBroadcastReceiver);
	}

	public void onDestroy() {
		// Unregisters before super.onDestroy so that no broadcast or download message reaches a
		// destroyed activity.
		unRegister();
		super.onDestroy();
	};

	/**
	 * 设置“管理”标签右上角的提示
	 */
	public void firstUpdateManagerTips() {
		// Relies on mManagerUpdateAppNumTipsView, which getCustomTabView has already set, and on
		// mDataRequester, which initDataAndRegister creates.
		updateManagerTips();
		// 版本升级检查
		mDataRequester.requestAppUpdateVersion();
	}

	/**
	 * 更新“管理”标签右上角的提示数字
	 */
	private void updateManagerTips() {
		if (!isUpdatingTips) {
			isUpdatingTips = true;
			new AsyncTask<Void, Void, Integer>() {
				// 正在执行更新的应用数量
				@Override
				protected Integer doInBackground(Void... params) {
					// Counted on a background thread; onPostExecute then applies the result on the
					// UI thread.
					return mUpdateAppManager.getLocalAppUpdateNum(mContext);
				}

				@Override
				protected void onPostExecute(Integer result) {
					setManagerTips(result);
					isUpdatingTips = false;
				}
			}.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}

	/**
	 * 设置标签提示
	 */
	public void setManagerTips(int updateNum) {
		// Zero or a negative count hides the badge, and any count above 99 shows 99+ (150 gives
		// 99+). Other counts show the number itself, so 7 shows 7.
		if (updateNum <= 0)
			mManagerUpdateAppNumTipsView.setVisibility(View.GONE);
		else if (updateNum > 99) {
			mManagerUpdateAppNumTipsView.setText("99+");
			mManagerUpdateAppNumTipsView.setVisibility(View.VISIBLE);
		} else {
			mManagerUpdateAppNumTipsView.setText("" + updateNum);
			mManagerUpdateAppNumTipsView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 升级检查后处理
	 * 
	 * @param msg
	 * @param bundle
	 * @param context
	 */
	private void handleAppVersionCheck(Message msg, Bundle bundle, Context context) {
		// -100 is the default when the bundle carries no status; it is logged and then handled
		// like any other non-zero status.
		int status = bundle.getInt("status", -100);
		boolean checkUpdateMarket = bundle.getBoolean("check_update_market", false);
		switch (status) {
		// No break, so this case falls into default and an unset status still reaches the alarm
		// re-check.
		case -100:
			Log.e(TAG, "app featured status don't init:" + status);
		default:
			/**
			 * 定时检查升级
			 */
			if (isAlarmUPdateNotification && checkUpdateMarket) {
				mDataRequester.checkNewVersion();
			}
			break;
		// Status 0 carries the update list in msg.obj.
		case 0:
			// 程序更新检测结束
			ArrayList<AppUpdateInfo> list = (ArrayList<AppUpdateInfo>) msg.obj;
			// 删除已经升级的APP信息
			if (!checkUpdateMarket) {
				mUpdateAppManager.deleteAndAddObsoleteAppUpdateInfo(context, list);
			}
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					AppUpdateInfo appItem = list.get(i);
					if (appItem != null && "com.torvatix".equals(appItem.getPackageName())) {
						// Set only from a list entry whose package is "com.torvatix" and not
						// cleared here. Once found, every later version-check result repeats the
						// prompt or download below.
						mCheckUpdateApp = appItem;
						break;
					}
				}
			}
			if (!checkUpdateMarket) {
				updateManagerTips();
			}
			break;
		}
		/**
		 * 自动更新市场
		 */
		if (mCheckUpdateApp != null && Utils.isNetworkConnected(context)) {
			if (isAlarmUPdateNotification || isApplicationInBg) {
				// 发出Notification
				notificationMarketUpdate(mCheckUpdateApp);
			}
			if (Constant.IS_FORCE_UPDATE) {
				// 强制升级
				showUpdataDialog();
			} else {
				if (Utils.getAutoCheckUpdateMode(mContext) && Utils.isWifiConnected(mContext)) {
					// 开启自动升级模式且连接WiFi时直接下载
					String comeFrom = "manage_update";
					mDownloadLoaderManager.startDownLoad(mContext, mCheckUpdateApp, comeFrom);
				} else {
					showUpdateInfoDialog(mCheckUpdateApp);
				}
			}
		}
		// Cleared after every result, so only the result that follows the alarm's own check counts
		// as alarm-triggered.
		isAlarmUPdateNotification = false;
	}

	/**
	 * Shows the version and the size with the text after the full-width colon highlighted; if the
	 * format has no such colon, indexOf returns -1 and the whole text is colored.
	 */
	private void showUpdateInfoDialog(final AppUpdateInfo appInfo) {
		try {
			if (mUpdateInfoDialog != null) {
				mUpdateInfoDialog.dismiss();
			}
			View view = LayoutInflater.from(mContext).inflate(R.layout.market_update_version_info, null);
			TextView versionTextVew = (TextView) view.findViewById(R.id.new_version_name);
			String version = getResources().getString(R.string.settings_dialog_new_version_default_name);
			version = String.format(version, appInfo.getVersionName());
			Utils.setColorForPartText(versionTextVew, version, version.indexOf("：") + 1, version.length(), getResources().getColor(R.color.argb_ffff9900));
			TextView sizeTextVew = (TextView) view.findViewById(R.id.new_version_size);
			String size = getResources().getString(R.string.settings_dialog_check_update_size);
			// Divides getSize() by 1024 twice and keeps two decimals, so 5242880 shows as 5.00 MB.
			size = String.format(size, String.format("%.2f MB", appInfo.getSize() / 1024.0F / 1024.0F));
			Utils.setColorForPartText(sizeTextVew, size, size.indexOf("：") + 1, size.length(), getResources().getColor(R.color.argb_ffff9900));
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
			// Not cancelable, so only the two buttons close the dialog.
			builder.setCancelable(false);
			builder.setIcon(R.drawable.ic_dialog_warning);
			builder.setTitle(R.string.settings_update_title);
			builder.setView(view);
			builder.setPositiveButton(R.string.define, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 下载新版本
					String comeFrom = "manage_update";
					mDownloadLoaderManager.startDownLoad(mContext, appInfo, comeFrom);
					Toast.makeText(mContext, R.string.settings_forwardto_management, Toast.LENGTH_LONG).show();
				}
			});

			builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			mUpdateInfoDialog = builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getCurrentTab() {
		return TAB_TAG_CURRENT;
	}

	public static boolean isVisible() {
		return mHomeActivityIsVisible;
	}

	protected void onPause() {
		// isVisible() is true only between onResume and onPause.
		mHomeActivityIsVisible = false;
		super.onPause();
	}

	protected void onResume() {
		// Once the market update has finished downloading, returning to the foreground ends the
		// activity and the whole process.
		if (isCompulsoryFinishActivity) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		Utils.setDownloadAnimation(mContext, DownloadLoaderManager.getInstance(), mDownloadIconView);
		mHomeActivityIsVisible = true;
		// Goes back to the recommend tab when the app was entered there but another tab is now
		// showing.
		if (tabHost != null && isEnterRecommendUI && !TAB_TAG_CURRENT.equals(TAB_TAG_RECOMMEND)) {
			tabHost.setCurrentTab(0);
		}
		super.onResume();
	}

	// 处理更新和下载过程中即时通知进度
	public class ManageUpdateHandler extends Handler {
		/**
		 * Runs on the UI thread, because the handler is created in onCreate and binds to that
		 * thread's looper.
		 */
		public void handleMessage(Message msg) {
			int type = msg.what;
			Bundle bundle = msg.getData();
			Context context = mContext;
			switch (type) {
			case DataRequestManager.MESSAGE_APP_VER_CHECK: {
				handleAppVersionCheck(msg, bundle, context);
			}
				break;
			case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
				if (msg.obj instanceof AppUpdateInfo) {
					AppUpdateInfo app = (AppUpdateInfo) msg.obj;
					// Progress is shown only when the download dialog exists and the message is
					// about the same package as mCheckUpdateApp, so downloads of other apps do not
					// move this bar.
					if (updataProgressBuild != null && mUpdataProgressBar != null && mDownloadPercent != null && mCheckUpdateApp != null && mCheckUpdateApp.getPackageName().equals(app.getPackageName())) {
						mUpdataProgressBar.setProgress(app.getUpdatePercent());
						mDownloadPercent.setText(app.getUpdatePercent() + "%");
					}
				}
				break;
			// When installing starts, the progress dialog is replaced by an indeterminate
			// installing dialog.
			case DataRequestManager.MESSAGE_APK_INSTALLING:
				if (msg.obj instanceof AppUpdateInfo) {
					AppUpdateInfo app = (AppUpdateInfo) msg.obj;
					if (updataProgressBuild != null && mUpdataProgressBar != null && mDownloadPercent != null && mCheckUpdateApp != null && mCheckUpdateApp.getPackageName().equals(app.getPackageName())) {
						mUpdataProgressBar.setProgress(100);
						mDownloadPercent.setText("100%");
						updataProgressDialog.dismiss();
						// 显示更新的对话框
						showProgressDialog();
					}
				}
				break;
			// A failed download reopens the progress dialog in retry mode, starting from the last
			// percent reached.
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
				if (msg.obj instanceof AppUpdateInfo) {
					AppUpdateInfo app = (AppUpdateInfo) msg.obj;
					if (updataProgressBuild != null && mUpdataProgressBar != null && mDownloadPercent != null && mCheckUpdateApp != null && mCheckUpdateApp.getPackageName().equals(app.getPackageName())) {
						updataProgressDialog.dismiss();
						showUpdataProgressDialog(true, app);
					}
				}
				break;
			case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
				if (msg.obj instanceof AppUpdateInfo) {
					AppUpdateInfo app = (AppUpdateInfo) msg.obj;
					if (updataProgressBuild != null && mUpdataProgressBar != null && mDownloadPercent != null && mCheckUpdateApp != null && mCheckUpdateApp.getPackageName().equals(app.getPackageName())) {
						// The next onResume ends the process.
						isCompulsoryFinishActivity = true;
						mUpdataProgressBar.setProgress(100);
						mDownloadPercent.setText("100%");
					}
				}
				break;
			}
		}
	}

	// 自定义TAB样式
	private View getCustomTabView(Drawable drawable, String label) {
		// Inflates one tab indicator with its icon and label.
		View view = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		ImageView image = (ImageView) view.findViewById(R.id.icon);
		TextView text = (TextView) view.findViewById(R.id.text);
		// 如果是管理标签则保存升级提示控件
		if (label != null && label.equals(getResources().getString(R.string.tab_manager))) {
			mManagerUpdateAppNumTipsView = (TextView) view.findViewById(R.id.manager_update_app_tips);
		}
		image.setImageDrawable(drawable);
		text.setText(label);
		return view;
	}

	// 处理底层按键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long curTime = System.currentTimeMillis();
			// Two back presses within 2000 ms exit. A press at t shows the toast and stores t;
			// another at t+1500 removes notifications and kills the process, while one at t+2500
			// only shows the toast again.
			if ((curTime - mExitTime) > (2 * 1000)) {
				if (Utils.isNetworkConnected(mContext) && isFirstOperate) {
					DataRequestManager.submitStatistics(mContext, -1L, "exit", null, -1, 1);
					isFirstOperate = false;
				}
				Toast.makeText(this, R.string.twice_touch_finish, Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				MyNotificationManager.getMyNotificationManager().removeNotify(this);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			// Keys other than back get the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	};

	/**
	 * Forced-update dialog: it cannot be cancelled, OK starts the download behind a progress
	 * dialog, and Quit kills the process.
	 */
	private void showUpdataDialog() {

		if (mUpdataDialog != null) {
			mUpdataDialog.dismiss();
		}

		View view = LayoutInflater.from(mContext).inflate(R.layout.net_traffic_prompt_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
		// The shared layout is switched to its market-update section.
		view.findViewById(R.id.market_updata_layout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.net_traffic_prompt_layout).setVisibility(View.GONE);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_dialog_warning);
		builder.setTitle(R.string.remind_updata_market);
		builder.setView(view);
		builder.setPositiveButton(R.string.define, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Utils.isNetworkConnected(mContext)) {
					try {
						// A no-network press set mShowing to false; restore it so dismiss() closes the dialog.
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
					// 显示升级下载进度对话框
					showUpdataProgressDialog(false, null);
					// App信息来源
					String comeFrom = "manage_update";
					mDownloadLoaderManager.startDownLoad(mContext, mCheckUpdateApp, comeFrom);
				} else {
					Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
					// Marking the dialog as not showing makes the automatic dismiss after a button
					// click do nothing, so the dialog stays open while there is no network.
					try {
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						// 将mShowing变量设为false，表示对话框已关闭
						field.set(dialog, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		// Kept so that a later call can dismiss this dialog before it shows a new one.
		mUpdataDialog = builder.show();
	}

	/**
	 * 显示市场升级下载进度
	 * 
	 * @param isShowRetry
	 */
	private void showUpdataProgressDialog(boolean isShowRetry, AppUpdateInfo app) {
		// Each call builds a new view, so the progress bar and percent fields always point at the
		// newest dialog, which is the one the handler updates.
		View view = LayoutInflater.from(mContext).inflate(R.layout.market_updata_dialog, null);
		mUpdataProgressBar = (ProgressBar) view.findViewById(R.id.app_downloading_prog_bar);
		mDownloadPercent = (TextView) view.findViewById(R.id.app_downloading_text);
		// app is passed on retry to show the percent reached before the failure; null keeps the
		// layout's starting values.
		if (app != null) {
			mUpdataProgressBar.setProgress(app.getUpdatePercent());
			mDownloadPercent.setText(app.getUpdatePercent() + "%");
		}
		updataProgressBuild = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
		updataProgressBuild.setCancelable(false);
		updataProgressBuild.setIcon(R.drawable.ic_dialog_warning);
		if (isShowRetry) {
			updataProgressBuild.setTitle(R.string.remind_updata_download_fail);
		} else {
			updataProgressBuild.setTitle(R.string.remind_updata_market_download_progress);
		}
		updataProgressBuild.setView(view);
		// Only the retry variant has buttons; the plain progress dialog cannot be cancelled and
		// closes only when the handler dismisses it.
		if (isShowRetry) {
			updataProgressBuild.setPositiveButton(R.string.remind_updata_retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (Utils.isNetworkConnected(mContext)) {
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为true，使对话框能够正常关闭
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 显示升级下载进度对话框
						showUpdataProgressDialog(false, null);
						// App信息来源
						String comeFrom = "manage_update";
						mDownloadLoaderManager.startDownLoad(mContext, mCheckUpdateApp, comeFrom);
					} else {
						Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为false，表示对话框已关闭
							field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			updataProgressBuild.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}
		updataProgressDialog = updataProgressBuild.show();
	}

	/**
	 * 通知市场开始升级
	 */
	private void showProgressDialog() {
		// Indeterminate and not cancelable, with its number and percent text blanked; no reference
		// is kept, so nothing in this class dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(MarketHomeActivity.this, R.style.BgTransparentDialog);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.download_status_installing);
		progressDialog.setIcon(R.drawable.ic_dialog_warning);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressNumberFormat("");
		progressDialog.setProgressPercentFormat(null);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * 定时检测是否有市场更新
	 */
	private AlarmListenerBroadcastReceiver mAlarmListenerBroadcastReceiver;

	/**
	 * Schedules a daily RTC_WAKEUP broadcast at mAlarmTime o'clock. At 14:30 today's 9:00 has
	 * passed, so the first alarm is tomorrow at 9:00; at 8:00 it is today. On the last day of the
	 * year, adding one to DAY_OF_YEAR rolls into the next year, because Calendar is lenient by
	 * default.
	 */
	private void timingCheckUpdateMarket() {
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.set(Calendar.HOUR_OF_DAY, mAlarmTime);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		if (System.currentTimeMillis() > mCalendar.getTimeInMillis()) {
			mCalendar.set(Calendar.DAY_OF_YEAR, mCalendar.get(Calendar.DAY_OF_YEAR) + 1);
		}
		Intent intent = new Intent(Constant.Action.ACTION_NINE_ALARM);
		// The action and request code are the same on every call, so the PendingIntent matches the
		// earlier one and setRepeating replaces the existing alarm rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;

	/**
	 * 按时广播接收器
	 */
	public class AlarmListenerBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constant.Action.ACTION_NINE_ALARM)) {
				Log.e(TAG, "AlarmListenerBroadcastReceiver is Execution");
				// Marks the next version-check result as alarm-triggered, which makes
				// handleAppVersionCheck post a notification.
				isAlarmUPdateNotification = true;
				mDataRequester.checkNewVersion();
			}
		}
	}

	/**
	 * 通知栏通知市场升级
	 * 
	 * @param app
	 */
	private void notificationMarketUpdate(AppUpdateInfo app) {
		// Posts a notification that opens MarketHomeActivity when tapped and clears itself through
		// FLAG_AUTO_CANCEL.
		String appName = mContext.getResources().getString(R.string.app_name);
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel((int) app.getId());
		Notification n = new Notification(R.drawable.torvatix_icon, appName + "更新提醒", System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		// 此处为点击一定动作转到指定页面
		Intent itClick = new Intent(mContext, MarketHomeActivity.class);
		PendingIntent pengingIntent = PendingIntent.getActivity(mContext, (int) app.getAppId(), itClick, 0);
		n.setLatestEventInfo(mContext, appName, appName + "检测到有新版本，请及时更新", pengingIntent);
		nm.notify((int) app.getAppId(), n);
	}

	/**
	 * 检查网络状态广播接收器
	 */
	public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
		private static final String TAG = "NetworkListenerBroadcastReceiver";
		private ConnectivityManager mConnectivityManager;
		private NetworkInfo mInfo;

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.i(TAG, "network status changed");
				mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				mInfo = mConnectivityManager.getActiveNetworkInfo();
				// In this class isNetworkConnect is only ever set to true, so the check runs only
				// for the first connection seen after onCreate started offline.
				if (mInfo != null && mInfo.isAvailable() && !isNetworkConnect) {
					// 网络连接操作
					mDataRequester.checkNewVersion();
					isNetworkConnect = true;
					// 检测当前应用是否处于后台，然后决定是否通知用户市场是否已经升级
					isApplicationInBg = isApplicationBroughtToBackground(mContext);
				}
			}
		}
	}

	/**
	 * 检测当前应用是否已进入后台
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		// Looks only at the top task: returns true when its top activity belongs to another
		// package, and false when it belongs to this app or no task is returned.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

}
