/*
 * Loads the favorite apps for a phone number: run() requests the list, parses it into App objects,
 * stores the status in mResult and calls sendMessage() to post MESSAGE_GET_FAVORITE_APP_LIST.
 * mResult is the only state the two methods share, so it must be set before sendMessage() runs.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;

public class FavoriteAppListThread extends Thread {

	public static final String TAG = "FavoriteAppListThread";
	private Context mContext;
	private Handler mHandler;
	private String mPhoneNumber;
	private int mResult = -1;

	public FavoriteAppListThread(Context context, Handler handler, String phoneNumber) {
		this.mContext = context;
		this.mHandler = handler;
		this.mPhoneNumber = phoneNumber;
	}

	@Override
	public void run() {
		ArrayList<App> appList = new ArrayList<App>();
		StringBuffer sb = new StringBuffer();
		HttpRequestManager httprequest = new HttpRequestManager();
		// Uri.encode escapes the number, so characters such as '+' or spaces cannot break the path
		// segment.
		int httpResult = httprequest.request("http://apps.appstore.example/m2/favorites/" + Uri.encode(mPhoneNumber), sb, null);
		if (httpResult == 0) {
			JsonParser jsonParser = new JsonParser(mContext);
			mResult = jsonParser.parseAppList(sb.toString(), appList);
		} else {
			// A failed request skips parsing and its code becomes the reported status.
			mResult = httpResult;
		}
		sendMessage(appList);

	}

	private void sendMessage(ArrayList<App> appList) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_GET_FAVORITE_APP_LIST;
		Bundle bundle = new Bundle();
		bundle.putInt("status", mResult);
		msg.setData(bundle);
		// On failure obj stays unset even though a list object exists, so the receiver must check
		// status before reading obj.
		if (mResult == 0) {
			msg.obj = appList;
		}
		mHandler.sendMessage(msg);

	}
}
