/*
 * Runs the featured app list request as an AsyncTask. doInBackground() calls the URL passed as its
 * first argument with the stored params, parses the body into a list of App and records the status
 * in mResult. onPostExecute() then builds MESSAGE_FEATURED for the Handler. mResult is the state
 * that carries the status from the background step to the posting step.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class AppFeaturedAsyncTask extends	AsyncTask<String, Void, ArrayList<App>> {


	private int mResult = -1;
	private Context mContext;
	private HashMap<String, String> mParamsHashMap;
	private Handler mHandler;

	public AppFeaturedAsyncTask(Context context, Handler handler, HashMap<String,String> paramsHashMap) {
		this.mContext = context;
		this.mHandler = handler;
		this.mParamsHashMap = paramsHashMap;
	}

	@Override
	protected ArrayList<App> doInBackground(String... params) {

		ArrayList<App> appList = new ArrayList<App>();
		StringBuffer sb = new StringBuffer();

		HttpRequestManager httprequest = new HttpRequestManager();
		// Only params[0] is read, so execute() must be given at least one URL.
		int httpResult = httprequest.request(params[0], sb, mParamsHashMap);
		if (httpResult == 0) {
			JsonParser jsonPaser = new JsonParser(mContext);
			// The parser's code replaces the initial -1, and 0 means the list was filled.
			mResult = jsonPaser.parseAppList(sb.toString(), appList);
		} else {
			mResult = httpResult;
		}
		return appList;
	}

	@Override
	protected void onPostExecute(ArrayList<App> appList) {

		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_FEATURED;
		Bundle bundle = new Bundle();
		bundle.putInt("status", mResult);
		// The "search" and "page" params are echoed back in the Bundle, and a missing key stores
		// null.
		bundle.putString("keyword", mParamsHashMap.get("search"));		
		bundle.putString("page", mParamsHashMap.get("page"));
		msg.setData(bundle);
		// The list is attached to obj only on success, while the status is always sent.
		if (mResult == 0) {
			msg.obj = appList;
		}
		mHandler.sendMessage(msg);
	}
	
}
