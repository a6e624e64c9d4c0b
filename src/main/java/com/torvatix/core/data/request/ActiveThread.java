/*
 * Loads one page of the activity list off the main thread: run() pauses, posts the page number
 * with a fixed remark value, parses the JSON into a list of Active and hands the result to
 * sendMessgae() for the Handler. Success needs a zero code from both the request and the parser;
 * any other code is forwarded as the status with no list attached.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.Active;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class ActiveThread extends Thread{
	
	public static final String TAG_ADDITION = "ActiveThread";
	public static final String TAG = "AppStore";
	private Context mContext;
	private Handler mHandler;
	private String mUrl;
	private int mPage;
	private int mHttpResult;
	private int mJsonPaserResult;
	
	public ActiveThread(Context context,Handler handler,String url,int page){
		this.mContext = context;
		this.mHandler = handler;
		this.mUrl = url;
		this.mPage = page;
	}
	
	
	@Override
	public void run() {
		try {
			// An interruption only prints a stack trace and does not cancel the request.
			sleep(Constant.SLEEP_INTERVAL);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ArrayList<Active> tempLsList = new ArrayList<Active>();

		StringBuffer sb = new StringBuffer();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("remark", "activity");
		// The page is sent as its decimal string, so page 3 becomes "3".
		params.put("page", mPage + "");
		HttpRequestManager httprequest = new HttpRequestManager();
		mHttpResult = httprequest.request(mUrl, sb, params);
		if (mHttpResult == 0) {
			JsonParser jsonPaser = new JsonParser(mContext);
			mJsonPaserResult = jsonPaser.parseActive(sb.toString(),
					tempLsList);
			if (mJsonPaserResult == 0) {
				sendMessgae(mJsonPaserResult, tempLsList);
			} else {
				sendMessgae(mJsonPaserResult, null);
			}
		} else {

			sendMessgae(mHttpResult, null);
		}
	}
	
	public void sendMessgae(int status, ArrayList<Active> activeList) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_ACTIVE;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		if (activeList != null) {
			// The list goes into the Bundle under "activeList", which ArrayList allows because it
			// is Serializable; a missing key tells the receiver the request failed.
			bundle.putSerializable("activeList", activeList);
		}

		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
}
