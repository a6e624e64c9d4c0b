/*
 * Scans shared storage for APK files and lists them in two groups: those whose package is
 * installed at the same version, and all others. A background scan thread and a background delete
 * thread never touch the two lists directly. They post each ApkInfo to mHandler, which adds or
 * removes it on the main thread and notifies the adapter that shares those lists. Both threads end
 * with DATA_SCAN_FINISH, which hides the progress view and shows the empty view when both lists
 * are empty. isScaning keeps scans from overlapping, and isStopScaning lets a running scan quit
 * early.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.torvatix.R;
import com.torvatix.adapter.ApkScanListAdapter;
import com.torvatix.core.model.ApkInfo;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.MyNotificationManager;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkScanListActivity extends Activity implements
View.OnClickListener {

	public static final String TAG = "ApkScanListActivity";

	private Context mContext;
	private TclActionBar mActionBar;
	private ListView mListView;
	private Button mRefreshBtn;
	private Button mDeleteAllBtn;

	private View mEmptyView;
	private Button mGoToHomeBtn;

	private PackageInstallChangedReceiver mPackageInstallChangedReceiver;

	/**
	 * True from scanAllApk until DATA_SCAN_FINISH is handled; refreshPage and scanAllApk do
	 * nothing while it is set.
	 */
	private boolean isScaning;

	/**
	 * Checked on every row of the cursor loop in findFile, so setting it from back or onDestroy
	 * ends the scan at the next row.
	 */
	private boolean isStopScaning;

	/**
	 * Deletes every listed APK file off the main thread, then posts one removal message per file
	 * and a final DATA_SCAN_FINISH.
	 */
	class DeleteThread extends Thread implements Runnable {
		List<ApkInfo> hasInstallApkInfoListTemp = new ArrayList<ApkInfo>();
		List<ApkInfo> noInstallApkInfoListTemp = new ArrayList<ApkInfo>();

		public DeleteThread(List<ApkInfo> hasInstallApkInfoList,
				List<ApkInfo> noInstallApkInfoList) {
			// The lists are copied here, on the calling thread, so run iterates its own snapshot
			// while the handler removes entries from the shared lists.
			hasInstallApkInfoListTemp.addAll(hasInstallApkInfoList);
			noInstallApkInfoListTemp.addAll(noInstallApkInfoList);
		}

		public void run() {
			for (ApkInfo apkinfo : hasInstallApkInfoListTemp) {
				if (apkinfo != null) {
					deleteApkFile(apkinfo);
					Message message = new Message();
					message.obj = apkinfo;
					message.what = DELETE_DATA_AND_REFRESH;
					mHandler.sendMessage(message);
				}
			}

			for (ApkInfo apkinfo : noInstallApkInfoListTemp) {
				if (apkinfo != null) {
					deleteApkFile(apkinfo);
					Message message = new Message();
					message.obj = apkinfo;
					message.what = DELETE_DATA_AND_REFRESH;
					mHandler.sendMessage(message);
				}
			}
			// Handler messages from one thread are handled in order, so this arrives after every
			// removal above and the empty view reflects the final state.
			mHandler.sendEmptyMessage(DATA_SCAN_FINISH);
		}
	}

	/**
	 * Message codes understood by mHandler.
	 */
	private static final int ADD_DATA_AND_REFRESH = 0;
	private static final int DATA_SCAN_FINISH = 1;
	private static final int DELETE_DATA_AND_REFRESH = 2;

	/**
	 * Shared with mAdapter and changed only inside mHandler, so every change happens on the main
	 * thread.
	 */
	private List<ApkInfo> mHasInstallApkInfoList = new ArrayList<ApkInfo>();
	private List<ApkInfo> mNoInstallApkInfoList = new ArrayList<ApkInfo>();

	private View mWaitingProgressbar;
	private ApkScanListAdapter mAdapter;
	private Handler mHandler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apk_scan_list_activity);
		AndroidUtil.shieldSystemFont(this);
		mContext = this;

		setActionBar();

		registerBroadCastReveiver();

		mWaitingProgressbar = findViewById(R.id.progress);
		mWaitingProgressbar.setVisibility(View.GONE);

		isStopScaning = false;

		mRefreshBtn = (Button) findViewById(R.id.refresh);
		mRefreshBtn.setOnClickListener(this);

		mDeleteAllBtn = (Button) findViewById(R.id.delete_all);
		mDeleteAllBtn.setOnClickListener(this);

		mEmptyView = findViewById(R.id.empty);
		mEmptyView.setVisibility(View.GONE);
		mGoToHomeBtn = (Button) findViewById(R.id.go_to_home);
		mGoToHomeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(mContext, MarketHomeActivity.class);
				// The static flag is set before the home activity starts so that it can read it
				// when it is created.
				MarketHomeActivity.isEnterRecommendUI = true;
				startActivity(intent);
			}
		});

		mListView = (ListView) findViewById(R.id.list);
		// The adapter keeps these same list objects, and notifyDataSetChanged after each handler
		// change is how the list view learns of it.
		mAdapter = new ApkScanListAdapter(mContext, mHasInstallApkInfoList,mNoInstallApkInfoList);

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ADD_DATA_AND_REFRESH:
					ApkInfo addApkinfo = (ApkInfo) msg.obj;
					if (addApkinfo != null) {
						// For example, an apk with versionName 2.0 whose package is installed at
						// 1.5 goes to the not-installed list. A match, or an empty package or
						// version name, keeps it in the installed list.
						if (addApkinfo.getHasInstall()) {
							// An installed package whose version differs from the apk counts as not installed
							if (!TextUtils.isEmpty(addApkinfo.getPackageName())
									&& !TextUtils.isEmpty(addApkinfo
											.getVersionName())
									&& !addApkinfo
											.getVersionName()
											.equals(Utils.getApkVersion(
													mContext, addApkinfo
															.getPackageName()))) {
								mNoInstallApkInfoList.add(addApkinfo);
							}else {
								mHasInstallApkInfoList.add(addApkinfo);
							}
						} else {
							mNoInstallApkInfoList.add(addApkinfo);
						}
						mAdapter.notifyDataSetChanged();
					}
					break;
				case DATA_SCAN_FINISH:
					isScaning = false;
					if ((mHasInstallApkInfoList == null || mHasInstallApkInfoList
							.size() == 0)
							&& (mNoInstallApkInfoList == null || mNoInstallApkInfoList
									.size() == 0)) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						mEmptyView.setVisibility(View.GONE);
					}
					mWaitingProgressbar.setVisibility(View.GONE);
					break;

				case DELETE_DATA_AND_REFRESH:
					ApkInfo delteApkinfo = (ApkInfo) msg.obj;
					if (delteApkinfo != null) {
						// Repeats the test from the add branch, so removal normally looks in the
						// same list the add branch chose for this item.
						if (delteApkinfo.getHasInstall()) {
							if (!TextUtils.isEmpty(delteApkinfo
									.getPackageName())
									&& !TextUtils.isEmpty(delteApkinfo
											.getVersionName())
									&& !delteApkinfo
											.getVersionName()
											.equals(Utils.getApkVersion(
													mContext, delteApkinfo
															.getPackageName()))) {
								mNoInstallApkInfoList.remove(delteApkinfo);
							}else {
								mHasInstallApkInfoList.remove(delteApkinfo);
							}
						} else {
							mNoInstallApkInfoList.remove(delteApkinfo);
						}
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		};
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Only positions inside the installed list open an app; any other position does
				// nothing here.
				if (position >= 0 && position < mHasInstallApkInfoList.size()) {
					ApkInfo apkInfo = mHasInstallApkInfoList.get(position);
					AndroidUtil.openApp(apkInfo.getPackageName(),
							ApkScanListActivity.this.mContext);
				}

			}

		});

		MyNotificationManager.getMyNotificationManager()
				.setInstallListener(new MyNotificationManager.SystemInstallListener() {

					@Override
					public void installOver(String packageName) {
						// Rebuilds the list after a system install; refreshPage skips this if a
						// scan is already running.
						refreshPage();
					}

				});
		scanAllApk();

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.refresh:
			refreshPage();
			break;
		case R.id.delete_all:
			deleteAllApk();
			break;
		}

	}

	/**
	 * Empties both lists before scanning again, so items from the last scan are not repeated.
	 */
	private void refreshPage() {
		if (!isScaning) {
			mEmptyView.setVisibility(View.GONE);
			isStopScaning = false;
			if (mHasInstallApkInfoList != null
					&& mHasInstallApkInfoList.size() > 0) {
				mHasInstallApkInfoList.clear();
			}
			if (mNoInstallApkInfoList != null && mNoInstallApkInfoList.size() > 0) {
				mNoInstallApkInfoList.clear();
			}

			scanAllApk();
		}
	}

	private void deleteAllApk() {
		if ((mHasInstallApkInfoList != null && mHasInstallApkInfoList.size() > 0)
				|| (mNoInstallApkInfoList != null && mNoInstallApkInfoList.size() > 0)) {

			mWaitingProgressbar.setVisibility(View.VISIBLE);
			// The progress view stays visible until the thread's final DATA_SCAN_FINISH message.
			new DeleteThread(mHasInstallApkInfoList,mNoInstallApkInfoList).start();
		}
	}

	private void deleteApkFile(ApkInfo apkinfo) {
		String path = apkinfo.getApkPath();
		// A file that is already gone or cannot be removed is not reported, and its list entry is
		// still removed afterwards.
		new File(path).delete();
	}

	private void setActionBar() {
		mActionBar = new TclActionBar(this);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayMenu(true);
		mActionBar.setActionBarTitle(R.string.apk_scan_actionbar_title);
	}

	private void scanAllApk() {
		if (!isScaning) {
			mWaitingProgressbar.setVisibility(View.VISIBLE);
			isScaning = true;
			new Thread(new Runnable() {
				public void run() {
					// Lowered priority keeps the storage query and APK parsing from competing with
					// the UI thread.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					findAllApkFile();
					// Sent even when findFile returned early or failed, so the progress view is
					// always hidden again.
					mHandler.sendEmptyMessage(DATA_SCAN_FINISH);
				}
			}).start();
		}
	}

	public void findAllApkFile() {
		findFile("/mnt", ".apk");
	}

	private void checkApk(String apkPath) {
		// A null result means the file could not be read as an app; it is skipped and nothing is
		// posted.
		ApkInfo apkInfo = Utils.getAppInfoFromApk(mContext,
				apkPath);
		if (apkInfo != null) {
			Message message = new Message();
			message.obj = apkInfo;
			message.what = ADD_DATA_AND_REFRESH;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Queries the MediaStore files table for rows whose DATA path ends in the suffix. The suffix
	 * is escaped into a quoted SQL LIKE literal, for example DATA like '%.apk'.
	 */
	private void findFile(String path, String suffix) {
		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projection = { MediaStore.Files.FileColumns.DATA };
		StringBuilder sb = new StringBuilder();
		sb.append(MediaStore.Files.FileColumns.DATA);
		sb.append(" like ");
		DatabaseUtils.appendEscapedSQLString(sb, "%" + suffix);
		String selection = sb.toString();
		Cursor cursor = null;

		try {
			cursor = mContext.getContentResolver().query(uri, projection,
					selection, null, null);
			if (cursor == null) {
				return;
			}
			cursor.moveToFirst();
			// Each row is parsed by checkApk and posted to the handler one at a time, so items
			// appear while the scan is still running.
			while (cursor.isAfterLast() == false && !isStopScaning) {
				int columnIndex = cursor
						.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				String completePath = cursor.getString(columnIndex);

				checkApk(completePath);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			// Any query or read failure ends the scan; the items already posted stay in the list.
			Log.e(TAG, "ApkScanListActivity findFile " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	private void registerBroadCastReveiver() {
		mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.Action.PACKAGE_CHANGE);
		// The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
		// app-defined action, which deletes APK files, from being delivered by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mPackageInstallChangedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPackageInstallChangedReceiver, intentFilter);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isStopScaning = true;
			finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		isStopScaning = true;
		// The install listener refers to this screen.
		MyNotificationManager.getMyNotificationManager().setInstallListener(null);
		// Pairs with the registration in onCreate.
		unregisterReceiver(mPackageInstallChangedReceiver);
		super.onDestroy();
	}

	class PackageInstallChangedReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(Constant.Action.PACKAGE_CHANGE)) {
				String packageName = intent.getStringExtra("package_name");
				int status = intent.getIntExtra("status", 0);
				boolean isRomoveAfterInstalled = Utils
						.getRemoveInstalledPackage(mContext);
				// Files are deleted only when the user setting returned by
				// getRemoveInstalledPackage is on and the broadcast reports a finished install.
				if (isRomoveAfterInstalled && status == Constant.PackageInstallStatus.INSTALLED) {
					boolean isDelete = false;
					for (int i = 0; i < mNoInstallApkInfoList.size(); i++) {
						ApkInfo appItem = mNoInstallApkInfoList.get(i);
						if (!StringUtils.isEmpty(packageName) && packageName.equals(appItem.getPackageName())) {
							deleteApkFile(appItem);
							isDelete = true;
						}
					}
					// The installed list is checked only when no not-installed item matched.
					// Either way, refreshPage below rescans and rebuilds both lists.
					if (!isDelete) {
						for (int i = 0; i < mHasInstallApkInfoList.size(); i++) {
							ApkInfo appItem = mHasInstallApkInfoList.get(i);
							if (!StringUtils.isEmpty(packageName) && packageName.equals(appItem.getPackageName())) {
								deleteApkFile(appItem);
							}
						}
					}
				}
				
				refreshPage();
			}

		}
	}

}
