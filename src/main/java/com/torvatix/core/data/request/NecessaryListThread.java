/*
 * Requests the necessary-app list with caller parameters, parses it into NecessaryInfo objects and
 * posts MESSAGE_NECESSARY_LIST to the Handler. run() and sendMessgae() follow a two-stage rule. An
 * HTTP failure code skips the parse and is sent as the status. A parser failure code is sent
 * without the list.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.NecessaryInfo;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class NecessaryListThread extends Thread {

	public static final String TAG = "NecessaryListThread";
	private Context mContext;
	private Handler mHandler;
	private String mUrl;
	private int mHttpResult;
	private int mJsonPaserResult;
	private HashMap<String, String> mParams;

	public NecessaryListThread(Context context, Handler handler, String url, HashMap<String,String> params) {
		this.mContext = context;
		this.mHandler = handler;
		this.mUrl = url;
		this.mParams = params;
	}

	@Override
	public void run() {

		ArrayList<NecessaryInfo> necessaryLsList = new ArrayList<NecessaryInfo>();
		StringBuffer sb = new StringBuffer();
		HttpRequestManager httprequest = new HttpRequestManager();		
		// mParams is passed as given, and this thread neither copies nor adds to it.
		mHttpResult = httprequest.request(mUrl, sb, mParams);
		if (mHttpResult == 0) {
			JsonParser jsonPaser = new JsonParser(mContext);
			mJsonPaserResult = jsonPaser.parseNecessaryList(sb.toString(),
					necessaryLsList);
			// A zero code sends the list even if the parser added nothing to it, so an empty list
			// still counts as success.
			if (mJsonPaserResult == 0) {
				sendMessgae(mJsonPaserResult, necessaryLsList);
			} else {
				sendMessgae(mJsonPaserResult, null);
			}
		} else {

			sendMessgae(mHttpResult, null);
		}
	}

	public void sendMessgae(int status,
			ArrayList<NecessaryInfo> necessaryList) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_NECESSARY_LIST;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		if (necessaryList != null) {
			// The list is stored under "necessaryList" only when one is passed; failures send the
			// status alone.
			bundle.putSerializable("necessaryList", necessaryList);
		}

		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
