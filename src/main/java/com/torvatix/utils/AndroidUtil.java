/*
 * Gathers device-side helpers for an app-store client: finding where downloaded APKs and
 * search-tip files live, launching and installing packages, and reporting device and network
 * details. Storage paths follow <volume>/torvatix/apps/<package>.apk, with a .tmp suffix while the
 * download is in progress. The path helpers use the SD card only when isExistSDCard reports one
 * and sdCardstoragePath is non-empty; otherwise they use the volume chosen by
 * getMemoryStoragePath. A privileged app installs by running pm install on a background thread and
 * broadcasting the outcome, while an ordinary app relaxes file modes under /data/ and hands the
 * file to the system installer. isRootSystem caches its answer in systemRootState for the life of
 * the process.
 */
package com.torvatix.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.provider.MarketProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * AndroidUtil helper
 *
 */
public class AndroidUtil {

	/**
	 * Directory created under a storage root; combined with APK_PATH it gives
	 * "<root>/torvatix/apps".
	 */
	public static final String APK_DIR = "torvatix";
	/**
	 * Starts with a slash, so it is appended directly after APK_DIR with no separator in between.
	 */
	public static final String APK_PATH = "/apps";
	
	public static final int MIN_DOWNLOAD_PATH_AVAILABLE_SIZE = 100;
	/**
	 * Suffix a file carries while it is still downloading; renameFileAfterDownloadDown strips it
	 * once the download is complete.
	 */
	public static final String DOWNLOAD_APK_TEMP_MARK = ".tmp";
	
	/**
	 * Subdirectory of APK_DIR that holds the search-tips file; unlike the download path it gets no
	 * trailing slash.
	 */
	public static final String SEARCH_PATH = "/search";
	
	/**
	 * Evaluated once when the class loads, from the external storage directory at that moment.
	 */
	public static final String ROOT_PATH_SDCARD = android.os.Environment.getExternalStorageDirectory().getPath()+ "/" + APK_DIR;
	public static String ROOT_PATH_NOSDCARD = null;
	/**
	 * Starts empty; every SD-card branch below also requires this to be non-empty, so those
	 * branches stay off until some caller assigns it.
	 */
	public static String sdCardstoragePath = "";
	
	/**
	 * Tri-state cache for isRootSystem. The constants it refers to are compile-time constants, so
	 * it reads -1 here even though they are declared below it.
	 */
	private static int systemRootState = AndroidUtil.kSystemRootStateUnknow;
    private static final int kSystemRootStateUnknow = -1;
    private static final int kSystemRootStateDisable = 0;
    private static final int kSystemRootStateEnable = 1;
	
    /**
     * Returns the free space of the internal volume in whole megabytes, or 0 if StatFs fails. For
     * example, 262144 free blocks of 4096 bytes give 1073741824 bytes, which divides down to 1024.
     */
    public static int getMemoryAvailableSize(Context context) {
    	String path = getMemoryStoragePath(context);
    	int  nAvailableSize = 0;
    	try {
			StatFs statFs = new StatFs(path);
			long nBlockSize = statFs.getBlockSize();
			long nAvailCount = statFs.getAvailableBlocks();
			nAvailableSize = (int)(nAvailCount*nBlockSize/1024/1024);	
		} catch (Exception e) {
			e.printStackTrace();
		}
        return nAvailableSize;
    }
    
    /**
     * Same megabyte arithmetic as getMemoryAvailableSize, applied to sdCardstoragePath. Returns 0
     * without touching the file system when no card is reported.
     */
    public static int getSdAvailableSize(Context context) {
    	int  nAvailableSize = 0;
    	if (isExistSDCard(context)) {
    		try {
                StatFs statFs = new StatFs(sdCardstoragePath);
    			long nBlockSize = statFs.getBlockSize();
    			long nAvailCount = statFs.getAvailableBlocks();
    			nAvailableSize = (int)(nAvailCount*nBlockSize/1024/1024);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
        return nAvailableSize;
    }
    
    public static boolean isExistSDCard(Context context) {
    	boolean sdCardExist = false;
    	return sdCardExist;
    }
    
    /**
     * Picks the path of the first mounted volume from StorageManager. That path is kept only if
     * the volume is primary (when the reflective checks work) or not removable (when they fail).
     * If nothing is chosen, the method falls back to fixed /storage/sdcard paths, swapping to
     * whichever one the SD card does not occupy.
     */
    public static String getMemoryStoragePath(Context context) {
    	StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		String strPath = "";
		StorageVolume[] storageVolumes = sm.getVolumeList();
		// only the first mounted volume is considered
		for (int i = 0; i < storageVolumes.length; i++) {
			StorageVolume storageVolume = storageVolumes[i];
			String state = sm.getVolumeState(storageVolume.getPath());
			// The break below runs on the first mounted volume whether or not it passed the
			// primary/removable test, so later volumes are never examined.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				if (isHideMethodCanUse(context)) {
					if (storageVolume.isPrimary()) {
						strPath = storageVolume.getPath();
					}
				} else {
					if (!storageVolume.isRemovable()) {
						strPath = storageVolume.getPath();
					}
				}
				break;
			}
		}
		// Still empty here either when nothing is mounted or when the first mounted volume was
		// rejected. With an SD card at some other path, neither swap matches and the empty string
		// is returned.
		if (TextUtils.isEmpty(strPath)) {
			if (isExistSDCard(context)) {
				if (sdCardstoragePath.equals("/storage/sdcard0")) {
					strPath = "/storage/sdcard1";
				} else if (sdCardstoragePath.equals("/storage/sdcard1")) {
					strPath = "/storage/sdcard0";
				}
			} else {
				strPath = "/storage/sdcard0";
			}
		}
		return strPath;
    }
    
    /**
     * Result always ends with "/torvatix/apps/", so callers can append a file name directly.
     */
    public static String getDownloadPath(Context context) {
    	String downloadPath = null;
    	if(isExistSDCard(context) && !TextUtils.isEmpty(sdCardstoragePath)){
    	    downloadPath =  sdCardstoragePath+"/"+APK_DIR+APK_PATH+"/";
    	} else{
    	    downloadPath  =  getMemoryStoragePath(context);
    		downloadPath  += "/"+APK_DIR+APK_PATH+"/";
    	}
    	return downloadPath;
    }
    
    public static String getSearchTipPath(Context context) {
    	String searchTipPath = null;
    	if(isExistSDCard(context) && !TextUtils.isEmpty(sdCardstoragePath)){
    		searchTipPath =  sdCardstoragePath+"/"+APK_DIR+SEARCH_PATH;
    	} else{
    		searchTipPath  =  getMemoryStoragePath(context);
    		searchTipPath  += "/"+APK_DIR+SEARCH_PATH;
    	}
    	return searchTipPath;
    }
    
    /**
     * Ensures the search-tip directory exists, then returns a file in it named from
     * md5.getMD5ofStr("search_tips"), creating the file empty if it is missing. The File object is
     * assigned before createNewFile runs, so if that call throws IOException the returned File may
     * name a file that was never created.
     */
    public static File getSearchTipsFile(Context context) {
    	File seatchTipFile = null;
		try {
			String seatchTipPath = AndroidUtil.getSearchTipPath(context);
			File filePath = new File(seatchTipPath);
			if (filePath != null && !filePath.exists()) {
				filePath.mkdirs();
			}
			MD5 md5 = new MD5();
			seatchTipFile = new File(seatchTipPath + "/" + md5.getMD5ofStr("search_tips"));
			if (!seatchTipFile.exists()) {
				seatchTipFile.createNewFile();
			}
		} catch (IOException e) {
			Log.e("torvaTix", "getSearchTipsFile exception " + e.getMessage());
			e.printStackTrace();
		}
		return seatchTipFile;
    }
    
    /**
     * Builds the final APK location for a package without checking that the file exists. Returns
     * null for an empty package name.
     */
    public static File getApkFile(Context context, String pakcageName) {
    	File apkFile = null;
    	if (StringUtils.isEmpty(pakcageName)) {
    		return apkFile;
    	}
    	String apkFileName = pakcageName + ".apk";
    	if (AndroidUtil.isExistSDCard(context) && !TextUtils.isEmpty(AndroidUtil.sdCardstoragePath)) {
    		apkFile = new File(AndroidUtil.sdCardstoragePath + "/" + AndroidUtil.APK_DIR + APK_PATH + "/" + apkFileName);
    	} else {
    		apkFile = new File(AndroidUtil.getMemoryStoragePath(context) + "/" + AndroidUtil.APK_DIR + APK_PATH + "/" + apkFileName);
    	}
    	return apkFile;
    }
    
    /**
     * Same location as getApkFile plus the .tmp suffix, i.e. where a download in progress is
     * written.
     */
    public static File getTempApkFile(Context context, String packageName) {
    	File apkFile = null;
    	if (StringUtils.isEmpty(packageName)) {
    		return apkFile;
    	}
    	String apkFileName = packageName + ".apk";
    	if (AndroidUtil.isExistSDCard(context) && !TextUtils.isEmpty(AndroidUtil.sdCardstoragePath)) {
    		apkFile = new File(AndroidUtil.sdCardstoragePath + "/" + AndroidUtil.APK_DIR + APK_PATH + "/" + apkFileName + DOWNLOAD_APK_TEMP_MARK);
    	} else {
    		apkFile = new File(AndroidUtil.getMemoryStoragePath(context) + "/" + AndroidUtil.APK_DIR + APK_PATH + "/" + apkFileName + DOWNLOAD_APK_TEMP_MARK);
    	}
    	return apkFile;
    }
    
    
    /**
     * Drops the trailing .tmp, so "/x/apps/com.a.apk.tmp" becomes "/x/apps/com.a.apk", and renames
     * the file to that name. Returns null when the file is null, does not exist, or lacks the
     * suffix. The renameTo result is not checked, so a non-null return names the target whether or
     * not the rename took place.
     */
    public static File renameFileAfterDownloadDown(File downloadFile) {
		File apkFileRename = null;
		try {
			if (downloadFile != null && downloadFile.exists()) {   
			    String tempApkFileName = downloadFile.getAbsolutePath();
			    if (tempApkFileName.endsWith(DOWNLOAD_APK_TEMP_MARK)) {
			    	apkFileRename = new File(tempApkFileName.substring(0, tempApkFileName.lastIndexOf(DOWNLOAD_APK_TEMP_MARK)));
			    }
			} else {
				Log.e("renameFileAfterDownloadDown", "downloadFile is null or not exist");	
			}
			if (apkFileRename != null)
				downloadFile.renameTo(apkFileRename);
		} catch (Exception e) {
			Log.e("torvaTix", "renameFileAfterDownloadDown exception " + e.getMessage());
			e.printStackTrace();
		}
		return apkFileRename;
    }
    
    /**
	 * 打开程序
	 * 
	 * @param packageName
	 * @param context
	 */
	public static void openApp(String packageName, Context context) {
		// Resolves the package's launcher activities and starts the first one as a new task. An
		// unknown package throws NameNotFoundException, and a package with no launcher activity
		// makes iterator().next() throw NoSuchElementException. Both land in the catch, which
		// shows a toast and logs.
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);

			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String className = ri.activityInfo.name;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);
				intent.setComponent(cn);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.app_not_found), Toast.LENGTH_LONG).show();
			Log.e("AndroidUtil", e.toString());
		}
	}
	
	 /**
	 * 获取打开程序的Intent
	 * 
	 * @param packageName
	 * @param context
	 * return intent
	 * */
	public static Intent getOpenIntent(Context context, String packageName) {
		// Same resolution as openApp, but returns the launch intent instead of starting it.
		// Returns null after showing the toast when the package or its launcher activity cannot be
		// found.
		Intent intent = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);

			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String className = ri.activityInfo.name;
				intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);
				intent.setComponent(cn);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.app_not_found), Toast.LENGTH_LONG).show();
			Log.e("AndroidUtil", e.toString());
		}
		return intent;
	}
	
	 /**
	 * 获取打开程序的Intent
	 * 
	 * @param resolveInfo
	 * @param packageName
	 * return intent
	 * */
	public static Intent getOpenIntent(ResolveInfo resolveInfo, String packageName) {
		// Builds a new-task intent aimed at the activity named in resolveInfo, without asking the
		// package manager again.
		ComponentName componet = new ComponentName(packageName,
				resolveInfo.activityInfo.name);
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setComponent(componet);
		return i;
	}
	
	public static Intent getInstallIntent(Context mContext, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		return intent;
	}
	
	/**
	 * True only when both conditions hold: the INSTALL_PACKAGES permission is granted to this
	 * package, and the app carries FLAG_SYSTEM.
	 */
	public static boolean isSystemApp(Context context) {
		boolean isSystem = false;
		PackageManager pm = context.getPackageManager();
		boolean permission = (PackageManager.PERMISSION_GRANTED == pm
				.checkPermission("android.permission.INSTALL_PACKAGES",
						context.getPackageName()));
		if (permission) {
			isSystem = true;
		} else {
			isSystem = false;
		}
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) > 0 && isSystem;
	}
	
	/**
	 * A privileged app shows an installing notification and runs pm install in the background; any
	 * other app goes through the interactive installer via installNormal.
	 */
	public static void install(File file, App app, long id, Context context) {
		if (isSystemApp(context)) {
			MyNotificationManager.getMyNotificationManager()
					.installingNotification(context, app);
			systemInstall(context, file.getAbsolutePath(), app,id);
		} else {
			installNormal(context, file);
		}
	}
	
	/**
	 * The chmod step must run first so the installer can read a file that sits in app-private
	 * storage.
	 */
	public static void installNormal(Context context, File file) {
		enableInstallAuthorization(context, file);
		context.startActivity(getInstallIntent(context, file));
	}
	
	/**
	 * Runs the lookup and install on a new thread; outcomes reach the caller only through handler
	 * messages.
	 */
	public static void install(App app, Context mContext, Handler handler, String comeFrom) {
		new InstallAppThread(mContext, app, handler, comeFrom).start();
	}
	
	/**
	 * Applies only to files under /data/. It sets both directory levels under
	 * getFilesDir()/torvatix/apps to 705 and the APK itself to 604, so processes other than this
	 * app can traverse the directories and read the file. The output of each chmod is ignored.
	 */
	public static void enableInstallAuthorization(Context context, File file) {
		String filePath = file.getAbsolutePath();
		if (filePath != null && filePath.startsWith("/data/")) {
			String apkDirectoryLayer1 = context.getFilesDir().getAbsolutePath() + "/" + AndroidUtil.APK_DIR;
			String apkDirectoryLayer2 = apkDirectoryLayer1 + "/apps"; 
			String[] args1 = { "chmod", "705", apkDirectoryLayer1};  
			String[] args2 = { "chmod", "705", apkDirectoryLayer2};  
			exec(args1);
			exec(args2);
			String[] args3 = { "chmod", "604", file.getAbsolutePath() };
			exec(args3);
		}
	}

	/**
	 * Deletes the package's APK files only when the stored "remove after install" preference is
	 * on.
	 */
	public static void deleteApkFileAfterInstall(Context mContext, String packageName) {
		boolean isRomoveAfterInstalled = Utils.getRemoveInstalledPackage(mContext);
		if (isRomoveAfterInstalled) {
			deleteApkFile(mContext, packageName);
		}
	}
	
	public static void deleteApkFile(Context mContext, String packageName) {
		new DeleteFileThread(mContext, packageName).start();
	}
	
	/**
	 * 安装线程
	 * 
	 *
	 */
	public static class InstallAppThread extends Thread {
		/**
		 * Fields are set once in the constructor and read only by run on the new thread.
		 */
		private Context mContext;
		private App mApp;
		private String mComeFrom;
		private Handler mHandler;
		public InstallAppThread(Context context, App app, Handler handler, String comeFrom) {
			this.mContext = context;
			this.mApp = app;
			this.mHandler = handler;
			this.mComeFrom = comeFrom;
		}

		@Override
		public void run() {
			// Looks first where getApkFile points. When an SD card is reported and nothing is
			// found there, it also tries the same name on the internal volume, since a download
			// may have been stored in either place.
			try {
				File file = getApkFile(mContext, mApp.getPackageName());
				if (file == null || !file.exists()) {
					if (AndroidUtil.isExistSDCard(mContext)) {
						file = new File(AndroidUtil.getMemoryStoragePath(mContext) + "/" + AndroidUtil.APK_DIR + APK_PATH + "/" + mApp.getPackageName() + ".apk");
					}
				}
				// Missing file: sends MESSAGE_APK_INSTALL_CANNOT_FIND_FILE with the App as obj and
				// the origin under "come_from" in the data bundle, then stops before anything is
				// launched.
				if (file == null || !file.exists()) {
					Message msgFileNotFound = Message.obtain();
					msgFileNotFound.obj = mApp;
					msgFileNotFound.what = DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE;
					Bundle data = new Bundle();
					data.putString("come_from", mComeFrom);
					msgFileNotFound.setData(data);
					this.mHandler.sendMessage(msgFileNotFound);
					return;
				}
				AndroidUtil.enableInstallAuthorization(mContext, file);
				this.mContext.startActivity(getInstallIntent(mContext, file));

				// After the installer has been launched, the install is reported to the server
				// with the app id plus phone info and origin. This happens only when a network is
				// connected, and the response is ignored.
				if (Utils.isNetworkConnected(mContext)) {
					HttpRequestManager httpRequestManager = new HttpRequestManager();
					String installURL = "http://apps.appstore.example/m2/apps/" + mApp.getAppId() + "/install" + DataRequestManager.getPhoneInfoAndComeStr(mContext, this.mComeFrom);
					httpRequestManager.request(installURL, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes both the final and the .tmp APK for a package. When an SD card is reported, it also
	 * removes the copies on the internal volume. Failed deletes are ignored.
	 */
	public static class DeleteFileThread extends Thread {

		private Context mContext;
		private String mPackageName;

		public DeleteFileThread(Context context, String packageName) {
			super();
			mContext = context;
			mPackageName = packageName;
		}

		@Override
		public void run() {
			File file = null;
			File tpFile = null;
			file = getApkFile(mContext, mPackageName);
			tpFile = getTempApkFile(mContext,mPackageName);
			if (file != null) {
				file.delete();
			} 
			if (tpFile != null) {
				tpFile.delete();
			}
			if (AndroidUtil.isExistSDCard(mContext)) {
				String memeoryPath = AndroidUtil.getMemoryStoragePath(mContext);
				File memeoryFile = new File(memeoryPath + "/" + AndroidUtil.APK_DIR + APK_PATH + "/" + mPackageName + ".apk");
				File memoryTempFile = new File(memeoryPath + "/" + AndroidUtil.APK_DIR + APK_PATH + "/" + mPackageName + ".apk" + DOWNLOAD_APK_TEMP_MARK);
				if (memeoryFile != null)
					memeoryFile.delete();
				if (memoryTempFile != null)
					memoryTempFile.delete();
			}
		}
	}
	
	/**
	 * Runs pm install on a background thread, trying a second time if the first output lacks the
	 * separator or the word "success". In every outcome the app's download status, and any pending
	 * update's status, is set to DONE in memory and through MarketProvider. The broadcast carrying
	 * install_status is sent only when the command produced output; the failure and exception
	 * paths also dispatch MESSAGE_APK_DOWNLOAD_OVER.
	 */
	public static void systemInstall(final Context context, final String apkPath,
			final App app, final long id) {
		new Thread(new Runnable() {
			AppUpdateInfo appUpdateInfo = null;

			public void run() {
				try {

					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					// sysInstall returns stderr, the two-character marker "/n", then stdout.
					// lastIndexOf finds that marker so the stdout part can be isolated.
					String sysResult = sysInstall(apkPath).trim();
					int pos = sysResult.lastIndexOf("/n");
					appUpdateInfo = null;
					// The update record is looked up before any retry, so both branches and the
					// catch block can mark it DONE.
					if (UpdateAppManager.getInstance().isAppUpdate(
							app.getPackageName())) {
						appUpdateInfo = UpdateAppManager.getInstance()
								.getAppUpdateInfo(app.getPackageName());
					}
					// retry once if the first attempt did not report success
					if ((pos == -1)
							|| (sysResult.toLowerCase().indexOf("success") == -1)) {
						sysResult = sysInstall(apkPath).trim();
						pos = sysResult.lastIndexOf("/n");
					}
					if ((pos != -1)
							&& (sysResult.toLowerCase().indexOf("success") != -1)) {
						// Takes the text after the marker. For example, stdout "Success" gives
						// "<stderr>/nSuccess", and the substring from pos+2 lowercased is
						// "success", so success is true. If stdout carries any other text before
						// "Success", the equality fails and false is broadcast, even though the
						// text contains "success".
						sysResult = sysResult.substring(pos + 2).toLowerCase();
						boolean success = false;
						if ("success".equals(sysResult)) {
							success = true;
						}

						Intent intent = new Intent(
								Constant.INSTALL_CAST.INSTALL_BROADCAST_ACTION);
						intent.putExtra("install_status", success);
						intent.putExtra("install_apk_path", apkPath);
						intent.putExtra("install_package_name", app
								.getPackageName());
						intent.putExtra("install_app_name", app.getName());
						intent.putExtra("install_id", id);
						context.sendBroadcast(intent);
						app.setDownloadStatus(Constant.DownloadConstants.DONE);
						new MarketProvider().setDownloadStatus(
								Constant.DownloadConstants.DONE,
								app.getPackageName());
						if (appUpdateInfo != null) {
							appUpdateInfo
									.setDownloadStatus(Constant.DownloadConstants.DONE);
							appUpdateInfo
									.setUpdateStatus(Constant.DownloadConstants.DONE);
							new MarketProvider().setUpdateStatus(
									Constant.DownloadConstants.DONE,
									appUpdateInfo.getPackageName());
						}
					} else {
						// Reached when the output lacks the marker or "success". The broadcast
						// still goes out, but with install_status false.
						boolean success = false;
						app.setDownloadStatus(Constant.DownloadConstants.DONE);
						new MarketProvider().setDownloadStatus(
								Constant.DownloadConstants.DONE,
								app.getPackageName());
						if (appUpdateInfo != null) {
							appUpdateInfo
									.setDownloadStatus(Constant.DownloadConstants.DONE);
							appUpdateInfo
									.setUpdateStatus(Constant.DownloadConstants.DONE);
							new MarketProvider().setUpdateStatus(
									Constant.DownloadConstants.DONE,
									appUpdateInfo.getPackageName());

							DownloadLoaderManager
									.getInstance()
									.disPatchMessage(
											DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER,
											appUpdateInfo);
						} else {
							DownloadLoaderManager
									.getInstance()
									.disPatchMessage(
											DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER,
											app);
						}

						Intent intent = new Intent(
								Constant.INSTALL_CAST.INSTALL_BROADCAST_ACTION);
						intent.putExtra("install_status", success);
						intent.putExtra("install_apk_path", apkPath);
						intent.putExtra("install_package_name", app
								.getPackageName());
						intent.putExtra("install_app_name", app.getName());
						intent.putExtra("install_id", id);
						context.sendBroadcast(intent);
					}
				} catch (Exception e) {
					// An exception skips the broadcast entirely; the statuses are still set to
					// DONE and the download-over message is still sent.
					Log.e("torvaTix", "systemInstall error " + e.getMessage());
					app.setDownloadStatus(Constant.DownloadConstants.DONE);
					new MarketProvider().setDownloadStatus(
							Constant.DownloadConstants.DONE,
							app.getPackageName());
					if (appUpdateInfo != null) {
						appUpdateInfo
								.setDownloadStatus(Constant.DownloadConstants.DONE);
						appUpdateInfo
								.setUpdateStatus(Constant.DownloadConstants.DONE);
						new MarketProvider().setUpdateStatus(
								Constant.DownloadConstants.DONE,
								appUpdateInfo.getPackageName());
						DownloadLoaderManager.getInstance().disPatchMessage(
								DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER,
								appUpdateInfo);
					} else {
						DownloadLoaderManager.getInstance().disPatchMessage(
								DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER, app);
					}
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	/**
	 * 安装应用
	 * 
	 * @param apkPath
	 */
	public static String sysInstall(String apkPath) {
		
		// Runs pm install -r (replace existing) directly, without a shell, so the path passes as a
		// single argument.
		String cmd[] = { "pm", "install", "-r", apkPath };

		ProcessBuilder processBuilder = new ProcessBuilder(cmd);
		InputStream errIs = null;
		InputStream inIs = null;
		String result = "";
		Process process = null;
		try {
			// Reads stderr to the end before reading stdout, then joins them with the literal
			// two-character "/n" that systemInstall searches for. Returns "" if the process cannot
			// be started or read.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			process = processBuilder.start();
			errIs = process.getErrorStream();
			while ((read = errIs.read()) != -1) {  
				baos.write(read);
			}
			baos.write("/n".getBytes());
			
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			result = new String(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null)
					errIs.close();
				if (inIs != null)
					inIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The process is destroyed whether or not its streams were read to the end.
			if (process != null)
				process.destroy();
		}
		return result;
	}
	
	/**
	 * android 运行在root权限
	 * 
	 * @param apkPath
	 * @return true if the command exited with 0
	 */
	public static boolean execRootCmdSilent(String apkPath) {
		int result = -1;
		// quote the path so the shell treats it as a single argument
		String cmd = "pm install -r '" + apkPath.replace("'", "'\\''") + "'";
		DataOutputStream dataOutputStream = null;
		try {
			// Sends the command and then exit to a su shell through its stdin, and waits for it to
			// finish. Returns true only when su exits with status 0; any exception leaves result
			// at -1.
			Process process = Runtime.getRuntime().exec("su");
			dataOutputStream = new DataOutputStream(process.getOutputStream());
			dataOutputStream.writeBytes(cmd + "\n");
			dataOutputStream.flush();
			dataOutputStream.writeBytes("exit\n");
			dataOutputStream.flush();
			process.waitFor();
			result = process.exitValue();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result == 0;
	}
	
	/**
	 * Looks up a drawable by name in this app's package; the resource framework returns 0 when no
	 * such drawable exists.
	 */
	public static int getResource(Context mContext, String strResource) {
		ApplicationInfo appInfo = mContext.getApplicationInfo();
		return mContext.getResources().getIdentifier(strResource, "drawable", appInfo.packageName);
	}

	/**
	 * True when either the mobile or the Wi-Fi network reports CONNECTED. The Wi-Fi NetworkInfo is
	 * dereferenced without a null check.
	 */
	public static boolean isNetConnect(Context mContext) {
		ConnectivityManager manager =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi-only device has no mobile network info.
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobileState = mobile == null ? null : mobile.getState();
		NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		
		if (mobileState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTED) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		// Returns null if the package manager cannot find this app's own package.
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		String versionName = null;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) { 
		// Returns -1 if this app's own package info cannot be found.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("torvaTix", "getVersionCode exception " + e.getMessage());
		}		
		return verCode;
		
	}

	/**
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean isWifi(Context mContext) {
		// Looks only at the Wi-Fi NetworkInfo state; other transports count as false.
		ConnectivityManager manager =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifiState == NetworkInfo.State.CONNECTED) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @param mContext 判断当前顶层应用是否为桌面
	 * @return
	 */
	public static boolean isHome(Context mContext) {
		// Compares the top activity of the single most recent task with every package that answers
		// the HOME intent. This assumes getRunningTasks returned at least one entry.
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
		List<String> homeList = AndroidUtil.getHomes(mContext);
		if (homeList.contains(runningTaskInfo.get(0).topActivity.getPackageName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Collects the package of every default activity answering ACTION_MAIN with CATEGORY_HOME; a
	 * package may appear more than once.
	 */
	private static List<String> getHomes(Context context) {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}
	
	/**
	 * @return 判断root真实设备是否root
	 */
    public static boolean isRootSystem() {
        // Served from the cache once a previous call has resolved it, so the file system is
        // checked at most once per process.
        if (systemRootState == kSystemRootStateEnable) {
            return true;
        } else if (systemRootState == kSystemRootStateDisable) {
            return false;
        }
        File f = null;
        // An su binary in any of these directories marks the device as rooted. Finding none, or an
        // exception during the scan, caches the disabled state.
        final String kSuSearchPaths[] = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
        try {
            for (int i = 0; i < kSuSearchPaths.length; i++) {
                f = new File(kSuSearchPaths[i] + "su");
                if (f != null && f.exists()) {
                    systemRootState = kSystemRootStateEnable;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        systemRootState = kSystemRootStateDisable;
        return false;
    }
	
	/**
	 * Runs an argument array without a shell and returns stderr, a newline, then stdout as one
	 * string. Returns "" if starting or reading the process fails, and always destroys the process
	 * afterwards.
	 */
	public static String exec(String args[]) {
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		InputStream errIs = null;
		InputStream inIs = null;
		String result = "";
		Process process = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			process = processBuilder.start();
			errIs = process.getErrorStream();
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write('\n');
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			result = new String(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @param context
	 * @param packageName
	 * @return true if the app is installed on external storage, else false
	 */
    public static boolean isAppInstalledExternal(Context context, String packageName) {
        // Returns false both for an app on internal storage and for a package that is not
        // installed.
        boolean isExternal = false;
        try {
        	PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                isExternal = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
			Log.e("torvaTix", "jdoe | isAppInstalledExternal " + e.getMessage());
        	e.printStackTrace();
        }
        return isExternal;
    }
	
    /**
     * Checks FLAG_SYSTEM on this app's own ApplicationInfo; unlike isSystemApp, permissions play
     * no part.
     */
    public static boolean isMarketInstalledSystem(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                   return true;
            }
        } catch (Exception e ) {
        	Log.e("", "jdoe | isAppInstalledSystem " + e.getMessage());
        	e.printStackTrace();
        }
	    return false;
    }
	
	/**
	 * Asks the media scanner to index the file by broadcast; the call returns without waiting for
	 * the scan.
	 */
	public static void scanApkFileAsync(Context ctx, String filePath) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		ctx.sendBroadcast(scanIntent);
	}
	
	/**
	 * 	get phone ip address
	 * @param ctx
	 * @return
	 */
	public static String getIp(Context ctx) {
		String ipStr = "";
		try {
			WifiManager wm = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			if (!wm.isWifiEnabled()) {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()
								&& (inetAddress instanceof Inet4Address)) {
							ipStr = inetAddress.getHostAddress().toString();
							return ipStr;
						}
					}
				}
				return ipStr;
			}
			WifiInfo wi = wm.getConnectionInfo();
			ipStr = Formatter.formatIpAddress(wi.getIpAddress());
		} catch (Exception e) {
			Log.e("torvaTix", "get IP exception " + e.getMessage());
			e.printStackTrace();
		}
		return ipStr;
	}
	
	/**
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhoneInfo(Context context) {
		// Starts with "?" so the result can be appended to a URL as its query string.
		String phoneInfo = "?";
		String mnc = "";
		String mcc = "";
		String iMSI = Utils.getIMSI(context);
		// The first three IMSI digits go to mcc and the next two to mnc. For example,
		// "123456789012345" gives mcc "123" and mnc "45". A shorter IMSI leaves the missing fields
		// empty.
		if (!TextUtils.isEmpty(iMSI)) {
			int iMSILength = iMSI.length();
			if (iMSILength >= 3) {
				mcc = iMSI.substring(0, 3);
			}
			if (iMSILength >= 5) {
				mnc = iMSI.substring(3, 5);
			}
		}
		String bear = "";
		int cnType = Utils.getConnectedType(context);
		// Connection types not listed here leave bear as an empty string.
		switch (cnType) {
		case ConnectivityManager.TYPE_MOBILE:
			bear = "mobile";
			break;
		case ConnectivityManager.TYPE_WIFI:
			bear = "wifi";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			bear = "wimax";
			break;
		case ConnectivityManager.TYPE_BLUETOOTH:
			bear = "bluetooth";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			bear = "ethernet";
			break;
		}
		try {
			// The whole right-hand side is evaluated before the append. If any encode call throws,
			// for instance because a Utils value is null, phoneInfo stays "?". The lac and cid
			// values are appended without URL encoding.
			phoneInfo += "imei=" + URLEncoder.encode(Utils.getIMEI(context), "UTF-8")
					+ "&mac=" + URLEncoder.encode(Utils.getMAC(context), "UTF-8") + "&mnc="
					+ URLEncoder.encode(mnc, "UTF-8") + "&mcc="
					+ URLEncoder.encode(mcc, "UTF-8") + "&lac=" + Utils.getLac(context) + "&cid="
					+ Utils.getCellId(context) + "&ua="
					+ URLEncoder.encode(Utils.getUserAgent(context), "UTF-8") + "&market_version="
					+ URLEncoder.encode(Utils.getPackageVersionName(context), "UTF-8")+"&bear="
					+URLEncoder.encode(bear, "UTF-8")+"&ip="
					+URLEncoder.encode(AndroidUtil.getIp(context), "UTF-8")+"&pm_name="
					+URLEncoder.encode(Utils.getPhoneName(context), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("torvaTix", "phoneInfo built, bear=" + bear);
		return phoneInfo;
	}
	
	/**
	 * Produces the same fields as getPhoneInfo, but as a map of raw values with no URL encoding
	 * and no leading "?". Values from Utils are stored as returned, null included.
	 */
	public static HashMap<String, String> getPhoneInfoParams(Context context) {
		HashMap<String, String>  paramsHashMap = new HashMap<String, String>();
		String mnc = "";
		String mcc = "";
		String iMSI = Utils.getIMSI(context);
		if (!TextUtils.isEmpty(iMSI)) {
			int iMSILength = iMSI.length();
			if (iMSILength >= 3) {
				mcc = iMSI.substring(0, 3);
			}
			if (iMSILength >= 5) {
				mnc = iMSI.substring(3, 5);
			}
		}
		String bear = "";
		int cnType = Utils.getConnectedType(context);
		switch (cnType) {
		case ConnectivityManager.TYPE_MOBILE:
			bear = "mobile";
			break;
		case ConnectivityManager.TYPE_WIFI:
			bear = "wifi";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			bear = "wimax";
			break;
		case ConnectivityManager.TYPE_BLUETOOTH:
			bear = "bluetooth";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			bear = "ethernet";
			break;
		}
		paramsHashMap.put("imei", Utils.getIMEI(context));
		paramsHashMap.put("mac", Utils.getMAC(context));
		paramsHashMap.put("mcc", mcc);
		paramsHashMap.put("mnc", mnc);
		paramsHashMap.put("lac", String.valueOf(Utils.getLac(context)));
		paramsHashMap.put("cid", String.valueOf(Utils.getCellId(context)));
		paramsHashMap.put("ua", Utils.getUserAgent(context));
		paramsHashMap.put("market_version", Utils.getPackageVersionName(context));
		paramsHashMap.put("bear", bear);
		paramsHashMap.put("ip", getIp(context));
		paramsHashMap.put("pm_name", Utils.getPhoneName(context));
		return paramsHashMap;
	}
	
	public static void shieldSystemFont(Context context) {
	}
	
	
	/**
	 * Tries the getVolumeList, getPath, isRemovable and isPrimary calls through reflection. It
	 * returns false if any lookup or invocation throws for any volume; only whether every call
	 * succeeds decides the result, not what the calls return. getMemoryStoragePath uses this to
	 * choose between the primary test and the removable test.
	 */
	public static boolean isHideMethodCanUse(Context context) {
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		boolean isCan = true;
		try {
			Method getVolumeList = StorageManager.class.getDeclaredMethod("getVolumeList");
			getVolumeList.setAccessible(true);
			Object[] methodResult = (Object[]) getVolumeList.invoke(storageManager);
			if (methodResult != null) {
				for (int i = 0; i < methodResult.length; i++) {
					Object volume = methodResult[i];
					Method getPath = volume.getClass().getDeclaredMethod("getPath");
					getPath.setAccessible(true);
					String path = (String) getPath.invoke(volume);
					Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
					isRemovable.setAccessible(true);
					boolean removable = (Boolean) isRemovable.invoke(volume);
					Method isPrimary = volume.getClass().getDeclaredMethod("isPrimary");
					isPrimary.setAccessible(true);
					boolean primary = (Boolean) isPrimary.invoke(volume);
				}
			}
		} catch (Exception e) {
			isCan = false;
			e.printStackTrace();
		}
		return isCan;
	}
	
}
