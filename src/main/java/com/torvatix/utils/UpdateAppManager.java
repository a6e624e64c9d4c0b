/*
 * Keeps a process-wide, in-memory list of available app updates and mirrors changes to the update
 * table through MarketProvider, broadcasting update_tab_content_changed after each change so the
 * update list can reload. The list is filled once from DataRequestManager by getTheAppUpdates and
 * replaced wholesale by deleteAndAddObsoleteAppUpdateInfo, whose background thread then reconciles
 * the table against the new list. Lookups scan that list by package name; ignore and cancel-ignore
 * write the flag to the table and to the passed object and dispatch MESSAGE_APK_UPDATE_IGNORE
 * through DownloadLoaderManager.
 */
package com.torvatix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.util.Log;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.core.model.management.Update;
import com.torvatix.provider.MarketProvider;

import java.util.ArrayList;

public final class UpdateAppManager {
	private static final String TAG = "UpdateAppManager";
	private static final UpdateAppManager INSTANCE = new UpdateAppManager();

	private MarketProvider mMarketProvider;
	/**
	 * Static but created in the private constructor, so it exists once the eager INSTANCE is
	 * built; it is read on callers' threads and cleared and refilled in the thread's constructor,
	 * with no locking.
	 */
	private static ArrayList<AppUpdateInfo> mAppUpdateInfos;
	
	private UpdateAppManager() {
		mMarketProvider = new MarketProvider();
		mAppUpdateInfos = new ArrayList<AppUpdateInfo>();
	}

	public static UpdateAppManager getInstance() {
		return INSTANCE;
	}
	
	public void getTheAppUpdates(Context context, DataRequestManager dataRequestManager){
		// Fetches only while the cache is empty, so once filled it changes only through
		// deleteAndAddObsoleteAppUpdateInfo; an empty result means the next call requests again.
		if(mAppUpdateInfos.isEmpty()){
			mAppUpdateInfos = dataRequestManager.requestUpdateList();
		}
	}
	
	/**
	 * Linear scan by package name, true on the first match; pkgName must be non-null because
	 * equals is called on it.
	 */
	public boolean isAppUpdate(String pkgName){
		boolean isUpdate = false;
		for(int i=0; i<mAppUpdateInfos.size() ; i++){
			if(pkgName.equals(mAppUpdateInfos.get(i).getPackageName())){
				isUpdate = true;
				break;
			}
		}
		return isUpdate;
	}
	
	/**
	 * Same scan as isAppUpdate but returns the first matching entry, or null when the package is
	 * not in the cache.
	 */
	public AppUpdateInfo getAppUpdateInfo(String pkgName){
		AppUpdateInfo appUpdateInfo = null;
		for(int i=0 ; i<mAppUpdateInfos.size() ; i++){
			if(pkgName.equals(mAppUpdateInfos.get(i).getPackageName())){
				appUpdateInfo = mAppUpdateInfos.get(i);
				break;
			}
		}
		return appUpdateInfo;
	}
	
	public void deleteUpdate(Context context, AppUpdateInfo info) {
	    // Removes only the table row; the in-memory cache keeps the entry.
	    mMarketProvider.deleteUpdate(info.getPackageName());
	    notifyUpdateAppChanged(context);
	}

	public void ignoreUpdate(Context context, AppUpdateInfo info) {
	    //cancel download
	    int status = info.getUpdateStatus();
	    // Only a download in START or PENDING state is stopped before the update is marked
	    // ignored.
	    if(status == Constant.DownloadConstants.START
	            || status == Constant.DownloadConstants.PENDING){
	        DownloadLoaderManager.getInstance().stopDownload(context, info);
	    }
	    
		// The table flag and the object's flag are both set so the table and the object the caller
		// holds agree before listeners are told.
		mMarketProvider.setUpdateIgnored(Constant.UpdateAppIgnored.IGNORED, info.getPackageName());
		info.setIsIgnored(Constant.UpdateAppIgnored.IGNORED);
		
		//dispatch the ignore state change
		DownloadLoaderManager.getInstance().disPatchMessage(
                DataRequestManager.MESSAGE_APK_UPDATE_IGNORE, info);
		
		notifyUpdateAppChanged(context);
	}
	
	public void cancelIgnoreUpdate(Context context, AppUpdateInfo info) {
		mMarketProvider.setUpdateIgnored(Constant.UpdateAppIgnored.NOT_IGNORED, info.getPackageName());
		info.setIsIgnored(Constant.UpdateAppIgnored.NOT_IGNORED);
		
		//dispatch the ignore state change
        DownloadLoaderManager.getInstance().disPatchMessage(
                DataRequestManager.MESSAGE_APK_UPDATE_IGNORE, info);
        
		notifyUpdateAppChanged(context);
	}
	
	public void notifyUpdateAppChanged(Context context){
		context.sendBroadcast(new Intent("update_tab_content_changed"));
	}
    
    public int getLocalAppUpdateNum(Context context){
        int count = 0;
    	try{
    		ContentResolver cr = context.getContentResolver();
            // Counts only rows whose is_ignored column is 0; if the query throws, the method
            // returns 0.
            Cursor cur = cr.query(Update.CONTENT_URI, null, 
                "is_ignored=0", null, null);
            
            if(cur != null){
                count = cur.getCount();
                cur.close();
            }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        return count;
    }
    
   //delete the obsolete app update info
    public void deleteAndAddObsoleteAppUpdateInfo(Context context, ArrayList<AppUpdateInfo> list){
       // The cache is replaced synchronously in the thread's constructor, before start, so lookups
       // see the new list at once while the table is reconciled later on the background thread.
       new DeleteObsoleteAppUpdateInfoThread(context, list).start(); 
    }
    
    public void addAppUpdateInfo(AppUpdateInfo info){
        mMarketProvider.addUpdate(info);
    }
    
    public class DeleteObsoleteAppUpdateInfoThread extends Thread{
        private Context mContext;
        private ArrayList<AppUpdateInfo> mList;
        /**
         * Starts as a copy of the new list; entries found in the table are removed, leaving those
         * that still need adding.
         */
        private ArrayList<AppUpdateInfo> mNotExistInTables;
        public DeleteObsoleteAppUpdateInfoThread(Context context, ArrayList<AppUpdateInfo> list){
            this.mContext = context;
            this.mList = list;
            mAppUpdateInfos.clear();
            mAppUpdateInfos.addAll(mList);
            mNotExistInTables = new ArrayList<AppUpdateInfo>();
            mNotExistInTables.addAll(list);
        }
        
        @Override
        public void run() {
            Cursor cursor = null;
            try{
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                ContentResolver cr = mContext.getContentResolver();
                // Rows are walked in update_status order. Example: list A, B and rows A, C: row A
                // matches, so A is re-added and taken off the pending list; row C matches nothing,
                // the loop runs to i == 2 and C is deleted; afterwards B is added.
                cursor = cr.query(Update.CONTENT_URI, null, null, null, "update_status asc");
                while(cursor.moveToNext()){
                    String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
                    int i = 0;
                    for( ; i < mList.size() ; i++){
                        AppUpdateInfo info = mList.get(i);
                        if(!info.getPackageName().equals(pkgName)){
                            continue;
                        }
                        mMarketProvider.addUpdate(info);
                        mNotExistInTables.remove(info);
                        break;
                    }
                    
                    // i reaches the list size only when the inner loop ended without a break,
                    // meaning no entry has this package.
                    if(i == mList.size()){
                        mMarketProvider.deleteUpdate(pkgName);
                    }
                }
                
                //add App update info does not exist in db
                for(int i = 0 ; i < mNotExistInTables.size() ; i++){
                    mMarketProvider.addUpdate(mNotExistInTables.get(i));
                }
                
                //notify the update list to refresh the data
                notifyUpdateAppChanged(mContext);
            } catch(Exception e){
                // Any failure stops reconciliation midway and skips the broadcast, while the cache
                // already holds the new list.
                Log.e("torvaTix", "DeleteObsoleteAppUpdateInfoThread exception " + e.getMessage());
                e.printStackTrace();
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        
    }
}
