/*
 * Asks the server how many favorites are stored for a phone number and posts the count to the
 * Handler as MESSAGE_GET_FAVORITE_APP_COUNT. The body is parsed into a map with JsonParser.toMap
 * whatever the HTTP result. The count defaults to 0 when the map has no "count" key.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.utils.JsonParser;

import java.util.HashMap;

public class FavoriteAppCountThread extends Thread {

	private Handler mHandler;
	private String mPhoneNumber;

	public FavoriteAppCountThread(Context context, Handler handler, String phoneNumber) {
		this.mHandler = handler;
		this.mPhoneNumber = phoneNumber;
	}

	@Override
	public void run() {

		StringBuffer sb = new StringBuffer();

		HttpRequestManager httprequest = new HttpRequestManager();
		int httpResult = httprequest.request("http://apps.appstore.example/m/favorite/get/count/" + mPhoneNumber + "/", sb, null);
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		int jsonParseResult = JsonParser.toMap(sb.toString(), resultMap);
		int count = 0;
		if (resultMap.containsKey("count")) {
			// The value is cast to Integer, so the parsed map must hold this count as an Integer.
			count = (Integer) resultMap.get("count");
		}

		// A nonzero HTTP code is sent as the status; otherwise the parse code is sent. The count
		// is always included, and it is 0 when none was found.
		if (httpResult == 0) {
			sendMessgae(jsonParseResult, count);
		} else {
			sendMessgae(httpResult, count);
		}

	}

	private void sendMessgae(int status, int count) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_GET_FAVORITE_APP_COUNT;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		bundle.putInt("count", count);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

	}
}
