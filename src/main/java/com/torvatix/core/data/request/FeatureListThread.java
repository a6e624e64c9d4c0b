/*
 * Fetches the featured list from the given URL, without query parameters and without a pause. It
 * parses the body into FeaturedInfo objects and posts MESSAGE_FEATURE_LIST. Status 0 means both
 * the request and the parse succeeded and the list is attached; any other value is the first
 * failing code, sent with no list.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.FeaturedInfo;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;

public class FeatureListThread extends Thread {


	public static final String TAG = "FeatureListThread";
	private Context mContext;
	private Handler mHandler;
	private String mUrl;
	private int mHttpResult;
	private int mJsonPaserResult;

	public FeatureListThread(Context context, Handler handler, String url) {
		this.mContext = context;
		this.mHandler = handler;
		this.mUrl = url;
	}

	@Override
	public void run() {

		ArrayList<FeaturedInfo> featureLsList = new ArrayList<FeaturedInfo>();
		StringBuffer sb = new StringBuffer();
		HttpRequestManager httprequest = new HttpRequestManager();
		// With null params, the URL alone decides what is returned.
		mHttpResult = httprequest.request(mUrl, sb, null);
		if (mHttpResult == 0) {
			JsonParser jsonPaser = new JsonParser(mContext);
			mJsonPaserResult = jsonPaser.parseFeatureList(sb.toString(),
					featureLsList);
			// Only a zero parser code attaches the list; any other code is forwarded on its own.
			if (mJsonPaserResult == 0) {
				sendMessgae(mJsonPaserResult, featureLsList);
			} else {
				sendMessgae(mJsonPaserResult, null);
			}
		} else {

			sendMessgae(mHttpResult, null);
		}
	}

	public void sendMessgae(int status, ArrayList<FeaturedInfo> featureList) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_FEATURE_LIST;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		if (featureList != null) {
			// The list goes into the Bundle under "featureList", so receivers read it there rather
			// than from obj.
			bundle.putSerializable("featureList", featureList);
		}

		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
