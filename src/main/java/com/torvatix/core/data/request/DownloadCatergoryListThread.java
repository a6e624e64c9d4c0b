/*
 * Requests the category list with caller-supplied parameters after a fixed pause and reports it to
 * the Handler as MESSAGE_CATEGORY_LIST. run() forwards the HTTP code when it is nonzero. Otherwise
 * it parses the body into a list of Category and sends the list only when the parser also returns
 * 0. mResult and mHttpResult hold the latest codes and are written only on this thread.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.Category;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadCatergoryListThread extends Thread {

	private Context mContext;
	private Handler mHandler;
	private String mUrl;	
	private HashMap<String, String> mParams;
	/**
	 * Starts at 0 but is read only after the parser has set it.
	 */
	private int mResult = 0;
	private int mHttpResult;

	public DownloadCatergoryListThread(Context context, Handler handler,
			String url, HashMap<String, String> params) {
		this.mContext = context;
		this.mHandler = handler;
		this.mUrl = url;
		this.mParams = params;
	}

	@Override
	public void run() {
		try {
			// An interrupted sleep is only printed; the request still runs.
			sleep(Constant.SLEEP_INTERVAL);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		ArrayList<Category> categoryLsList = new ArrayList<Category>();
		StringBuffer sb = new StringBuffer();
		HttpRequestManager httprequest = new HttpRequestManager();
		// mParams is passed to the request exactly as the caller built it.
		mHttpResult = httprequest.request(mUrl, sb, mParams);
		if (mHttpResult == 0) {
			JsonParser jsonPaser = new JsonParser(mContext);
			mResult = jsonPaser.parseCategoryList(sb.toString(), categoryLsList);
			if (mResult == 0) {
				sendMessgae(mResult, categoryLsList);
			} else {
				sendMessgae(mResult, null);
			}
		} else {					

			sendMessgae(mHttpResult, null);
		}

	}

	public void sendMessgae(int status, ArrayList<Category> categoryList) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_CATEGORY_LIST;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		if (categoryList != null) {
			// The list is stored under "categoryList" and is absent whenever status is nonzero.
			bundle.putSerializable("categoryList", categoryList);
		}

		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

}
