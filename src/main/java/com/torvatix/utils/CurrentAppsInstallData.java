/*
 * Caches the installed packages in two shared lists: one with every package, and one with only the
 * packages whose system flag is clear. The first getInstance call fills both lists on the calling
 * thread; updateCurrurntMobileApps refills them later on a background thread. The lookup methods
 * scan mAllApps while holding its lock and match by package name.
 */
package com.torvatix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CurrentAppsInstallData {

	public static final String TAG = "CurrentAppsInstallData";

	private CurrentAppsInstallData() {
	}
	
	/**
	 * Public and static, so any code can read or change them. synchronizedList guards single
	 * calls, but loops over a list must hold its lock, as the methods here do.
	 */
	public static List<PackageInfo> mAllApps = Collections.synchronizedList(new ArrayList<PackageInfo>());
	public static List<PackageInfo> mAllNormalApps = Collections.synchronizedList(new ArrayList<PackageInfo>());
	private static CurrentAppsInstallData singleton;
	
	/**
	 * The lists are filled before the instance is stored in singleton, and the context is used
	 * only on this first call.
	 */
	public static CurrentAppsInstallData getInstance(Context context){
		if(singleton == null){
			synchronized (CurrentAppsInstallData.class) {
				if (singleton == null) {
				initializemAllApps(context);
					singleton = new CurrentAppsInstallData();
				}
			}
		}
		return singleton;
	}
	
	private static void initializemAllApps(Context context){
		try{
		List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
		// There is no clear before addAll, since this only runs once, inside getInstance's lock.
		// If the package manager throws, the exception is logged and getInstance still returns an
		// instance holding whatever the lists contain.
		mAllApps.addAll(installedPackages);
		mAllNormalApps.clear();
		for (PackageInfo packageInfo : installedPackages) {
			ApplicationInfo app = packageInfo.applicationInfo;
			// FLAG_SYSTEM is a single bit, so the masked value is either 0 or that bit; testing <=
			// 0 keeps the packages whose system bit is clear.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				mAllNormalApps.add(packageInfo);
			}
		}
		}catch (Exception e) {
			Log.e(TAG,"initializemAllApps exception "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes on a background thread. Each list is refilled while holding its lock, which the
	 * lookups below hold while they iterate.
	 */
	public void updateCurrurntMobileApps(final Context context){
		new Thread(new Runnable() {

			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try{
				List<PackageInfo> installedPackages = context
						.getPackageManager().getInstalledPackages(0);
				// The two lists are refilled under separate locks, so a reader may see the new
				// mAllApps while mAllNormalApps still holds old entries.
				synchronized (mAllApps) {
				mAllApps.clear();
				mAllApps.addAll(installedPackages);
				}
				synchronized (mAllNormalApps) {
				mAllNormalApps.clear();
				for (PackageInfo packageInfo : installedPackages) {
					ApplicationInfo app = packageInfo.applicationInfo;
					if ((app.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) <= 0) {
						mAllNormalApps.add(packageInfo);
					}
				}
				}
				}catch (Exception e) {
					Log.e(TAG,"updateCurrurntMobileApps "+e.getMessage());
				}
			}
		}).start();
	}
	
	public PackageInfo getPackageInfo(String packageName){
		if(mAllApps!=null){
			synchronized (mAllApps) {
			for (PackageInfo info : mAllApps) {
				// Returns the first entry whose name matches exactly, or null when none matches.
				if(info.packageName.equals(packageName)){
					return info;
				}
			}
			}
		}
		return null;
	}
	
	/**
	 *获取应用安装状态
	 * 0 未安装 1 已安装
	 */
	public int getInstallStatus(String packageName){
		int flag = Constant.PackageInstallStatus.NOT_INSTALLED;
		if(mAllApps!=null){
			synchronized (mAllApps) {
			for (PackageInfo info : mAllApps) {
				if(info.packageName.equals(packageName)){
					flag = Constant.PackageInstallStatus.INSTALLED;
					break;
				}
			}
			}
		}
		return flag;
	}

	/**
	 * 获取本地应用与服务器一致的版本号，若无此版本号则返回”“
	 * @param packageName
	 */
	public String getVersionName(String packageName){ 
		if(mAllApps!=null){
			synchronized (mAllApps) {
			for (PackageInfo info : mAllApps) {	
				// A matching entry with no version name is skipped, and the method returns empty
				// text if no later entry matches.
				if(info.packageName.equals(packageName) && info.versionName != null){
						return info.versionName;
				}
			}
			}
		}
		return "";
	}
	
}
