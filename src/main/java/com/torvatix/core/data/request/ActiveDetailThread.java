/*
 * Fetches one activity detail on a worker thread and hands it to a Handler: run() waits a fixed
 * interval, requests the URL, parses the body into an ActiveDetail and calls sendMessgae() with
 * the outcome. The status is 0 only when both the request and the parse return 0; otherwise the
 * first nonzero code is sent and no object is attached.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.ActiveDetail;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;

public class ActiveDetailThread extends Thread{
	
	
	public static final String TAG = "ActiveDetailThread";
	private Context mContext;
	private Handler mHandler;
	private String mUrl;
	private int mHttpResult;
	private int mJsonPaserResult; 

	public ActiveDetailThread(Context context, Handler handler, String url) {
		this.mContext = context;
		this.mHandler = handler;
		this.mUrl = url;
	}

	@Override
	public void run() {
		try {
			// An interrupted sleep is only logged; the request still goes ahead.
			sleep(Constant.SLEEP_INTERVAL);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ActiveDetail activeDetail = new ActiveDetail();
		StringBuffer buffer = new StringBuffer();
		HttpRequestManager httprequest = new HttpRequestManager();
		// The response body is appended into buffer, and a zero return means the request
		// succeeded; null means no request parameters are passed.
		mHttpResult = httprequest.request(mUrl, buffer, null);
		if (mHttpResult == 0) {
			JsonParser jsonPaser = new JsonParser(mContext);
			mJsonPaserResult = jsonPaser.parseActiveDetail(buffer.toString(),
					activeDetail);
			// A zero parser code sends the filled object, while any other code is forwarded with
			// no object.
			if (mJsonPaserResult == 0) {
				sendMessgae(mJsonPaserResult, activeDetail);
			} else {
				sendMessgae(mJsonPaserResult, null);
			}
		} else {

			sendMessgae(mHttpResult, null);
		}
	}

	public void sendMessgae(int status, ActiveDetail activeDetail) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_ACTIVE_DETAIL;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		// Unlike the list threads, the detail travels in msg.obj rather than the Bundle, and on
		// failure obj is left unset, so the receiver must check "status" first.
		if (activeDetail != null) {
			msg.obj = activeDetail;
		}
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
