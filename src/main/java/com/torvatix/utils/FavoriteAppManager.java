/*
 * Keeps a local cache of one user's favorite app ids in private SharedPreferences, so screens can
 * answer favorite and count queries without a request. loadFavoriteApp asks DataRequestManager for
 * the list. The reply arrives at mHandler, which on status 0 rewrites the cache for the currently
 * logged-in name and then tells the listener. Local adds and removes edit the same cache between
 * loads. Only one user is cached at a time: queries return false or 0 when the stored name
 * differs, and writing for another name drops the previous user's ids.
 */
package com.torvatix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoriteAppManager {
	
	private static final String KEY_APP_ID_SET = "appIdSet";
	
	private static final String KEY_USERNAME = "username";
	
	private static final String KEY_IS_LOAD_SUCCESS = "isLoadSuccess";
	
	private SharedPreferences mSharedPref;
	
	private DataRequestManager mDataRequester;
	
	private Context mCtx;
	
	private OnLoadFavoriteAppListener mOnLoadFavoriteAppListener;
	
	/**
	 * Outcome of the last server reply, persisted by initFavoriteApp together with the ids.
	 */
	private boolean mIsLoadSuccess;
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * running the constructor; that thread needs a Looper and replies are handled on it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			// favorite app list response
			case DataRequestManager.MESSAGE_GET_FAVORITE_APP_LIST:
				Bundle data = msg.getData();
				// Status 0 means success; any other value leaves the cache untouched but still
				// notifies the listener with false.
				mIsLoadSuccess = data.getInt("status")==0;
				if(mIsLoadSuccess){
					@SuppressWarnings("unchecked")
					ArrayList<App> appList = (ArrayList<App>) msg.obj;
					if(appList!=null){
						// The cache is saved under the login name stored at reply time, not the
						// username that was passed to loadFavoriteApp.
						initFavoriteApp(Utils.getLoginName(mCtx), appList);
					}
				}
				if(mOnLoadFavoriteAppListener!=null){
					mOnLoadFavoriteAppListener.onComplete(mIsLoadSuccess);
				}
				break;
			}
			
		}
		
	};
	
	public FavoriteAppManager(Context ctx){
		this.mCtx = ctx;
		mDataRequester = new DataRequestManager(ctx);
		mDataRequester.register(mHandler);
		
		// The file is named after this class and taken from the application context, so every
		// instance reads and writes the same cache.
		mSharedPref = ctx.getApplicationContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * <p>从服务器请求收藏夹中的app信息。</p>
	 * @param username 用户名
	 * @param l 请求收藏夹加载结果回调接口{@link OnLoadFavoriteAppListener}
	 */
	public void loadFavoriteApp(String username,OnLoadFavoriteAppListener l){
		if(TextUtils.isEmpty(username)){
			return;
		}
		// This replaces any earlier listener; an empty username returns before this point, so no
		// request is made and no listener is ever called.
		this.mOnLoadFavoriteAppListener = l;
		mDataRequester.requestFavoriteAppList(username);
	}
	
	/**
	 * <p>更新{@link #mSharedPref}中保存的数据信息.</p>
	 * @param username 用户名
	 * @param appList 收藏夹中的app列表
	 */
	private void initFavoriteApp(String username, List<App> appList){
		if(TextUtils.isEmpty(username)){
			return;
		}
		// The set is built fresh, so a successful load replaces the whole saved id set rather than
		// merging into it.
		Set<String> appIdSet = new HashSet<String>();
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(KEY_USERNAME, username);
		if(appList!=null){
			for(App app : appList){
				appIdSet.add(String.valueOf(app.getAppId()));
			}
		}
		editor.putStringSet(KEY_APP_ID_SET, appIdSet);
		editor.putBoolean(KEY_IS_LOAD_SUCCESS, mIsLoadSuccess);
		editor.commit();
	}
	
	/**
	 * <p>判断{@link com.torvatix.core.model.App}是否为已收藏夹中的应用.</p>
	 * <p>如果是请调用{@link #loadFavoriteApp(String, OnLoadFavoriteAppListener)}，
	 * 确保获取最新的收藏夹</p>
	 * @param username 用户名
	 * @param appId {@link com.torvatix.core.model.App}的id
	 * @return true，为已收藏；否则没有收藏
	 */
	public boolean isFavorite(String username, long appId){
		if(TextUtils.isEmpty(username)){
			return false;
		}
		boolean isFavorite = false;
		if(TextUtils.equals(username, mSharedPref.getString(KEY_USERNAME,""))){
			Set<String> appIdSet = mSharedPref.getStringSet(KEY_APP_ID_SET, new HashSet<String>());
			isFavorite = appIdSet.contains(String.valueOf(appId));
		}
		return isFavorite;
	}
	
	public int getFavoriteCount(String username){
		if(TextUtils.isEmpty(username)){
			return 0;
		}
		int count = 0;
		if(TextUtils.equals(username, mSharedPref.getString(KEY_USERNAME,""))){
			Set<String> appIdSet = mSharedPref.getStringSet(KEY_APP_ID_SET, new HashSet<String>());
			count = appIdSet.size();
		}
		return count;
	}
	
	/**
	 * <p>新做的收藏{@link com.torvatix.core.model.App},调用这个方法其将id存到商店本地中.</p>
	 * @param username {@link com.torvatix.core.model.App}所属用户
	 * @param appId 新收藏的自id
	 */
	public void addFavoriteAppId(String username,long appId){
		if(TextUtils.isEmpty(username)){
			return;
		}
		// A new set is needed because the one returned by getStringSet must not be modified; saved
		// ids are copied in only for the same user. For example, with user a saved as {5, 7},
		// adding 9 for a stores {5, 7, 9}, while adding 9 for b stores {9} under b.
		Set<String> appIdSet = new HashSet<String>();
		SharedPreferences.Editor editor = mSharedPref.edit();
		if(!TextUtils.equals(username, mSharedPref.getString(KEY_USERNAME,""))){
			//UserName changed,need to modify SharedPreferences
			editor.putString(KEY_USERNAME, username);
			// The loaded list was the previous user's.
			editor.putBoolean(KEY_IS_LOAD_SUCCESS, false);
		}else{
			Set<String> savedAppIdSet = mSharedPref.getStringSet(KEY_APP_ID_SET, null);
			if(savedAppIdSet!=null){
				appIdSet.addAll(savedAppIdSet);
			}
		}
		appIdSet.add(String.valueOf(appId));
		editor.putStringSet(KEY_APP_ID_SET, appIdSet);
		editor.apply();
		
	}
	
	/**
	 * <p>取消收藏{@link com.torvatix.core.model.App},调用这个方法其将id存到商店本地中.</p>
	 * @param username {@link com.torvatix.core.model.App}所属用户
	 * @param appId 取消收藏的自id
	 */
	public void removeFavoriteAppId(String username,long appId){
		if(TextUtils.isEmpty(username)){
			return;
		}
		// Same rules as adding: for a different user the result starts empty, so removing from a
		// new user's cache stores an empty set.
		Set<String> appIdSet = new HashSet<String>();
		SharedPreferences.Editor editor = mSharedPref.edit();
		if(!TextUtils.equals(username, mSharedPref.getString(KEY_USERNAME,""))){
			//UserName changed,need to modify SharedPreferences
			editor.putString(KEY_USERNAME, username);
			// The loaded list was the previous user's.
			editor.putBoolean(KEY_IS_LOAD_SUCCESS, false);
		}else{
			Set<String> savedAppIdSet = mSharedPref.getStringSet(KEY_APP_ID_SET, null);
			if(savedAppIdSet!=null){
				appIdSet.addAll(savedAppIdSet);
			}
		}
		appIdSet.remove(String.valueOf(appId));
		editor.putStringSet(KEY_APP_ID_SET, appIdSet);
		editor.apply();
	}
	
	/**
	 * 判断收藏夹数据是否加载成功.
	 */
	public boolean isLoadSuccess(String username){
		if(TextUtils.isEmpty(username)){
			return false;
		}
		boolean isLoadSuccess =  false;
		String preName = mSharedPref.getString(KEY_USERNAME, "");
		boolean isLoad = mSharedPref.getBoolean(KEY_IS_LOAD_SUCCESS, false);
		// True only when the last saved load succeeded for this same name; a local add or remove
		// under a new name resets the flag to false.
		if(isLoad&&TextUtils.equals(preName, username)){
			isLoadSuccess = true;
		}
		return isLoadSuccess;
	}
	
	/**
	 * 设置收藏夹加载结果回调接口.
	 * @param l
	 */
	public void setOnLoadFavoriteAppListener(OnLoadFavoriteAppListener l){
		this.mOnLoadFavoriteAppListener = l;
	}
	
	/**
	 * 回调接口类.
	 */
	public interface OnLoadFavoriteAppListener{
		public void onComplete(boolean isSuccess);
	}
}
