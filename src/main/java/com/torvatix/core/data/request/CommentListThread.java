/*
 * Fetches one page of comments for an app. run() builds the comment URL from the app id, posts the
 * page number, parses the body into a list of Comment and passes the outcome to sendMessgae(),
 * which posts MESSAGE_COMMENT_LIST to the Handler. Unlike several other request threads here, it
 * does not sleep before the request.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.Comment;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentListThread extends Thread{
	
	private Context mContext;
	private Handler mHandler;
	private long mAppId;
	private int mPage;

	public CommentListThread(Context context, Handler handler, long appId, int page) {
		this.mContext = context;
		this.mHandler = handler;
		this.mAppId = appId;
		this.mPage = page;
	}

	@Override
	public void run() {
		StringBuffer sb = new StringBuffer();
		HashMap<String, String> params = new HashMap<String, String>();
		// String.valueOf turns the page into text, so page 2 is sent as "2".
		params.put("page", String.valueOf(mPage));
		HttpRequestManager httprequest = new HttpRequestManager();
		// The app id forms the path segment just before "comments", and the page travels as a
		// parameter.
		int httpResult = httprequest.request("http://apps.appstore.example/m2/apps/" + mAppId + "/comments", sb, params);
		ArrayList<Comment> commentList = new ArrayList<Comment>();
		if (httpResult == 0) {
			JsonParser jsonParser = new JsonParser(mContext);
			int jsonPaserResult = jsonParser.parseCommentList(sb.toString(),commentList);
			// A zero parser code sends the filled list; any other code sends only the status.
			if (jsonPaserResult == 0) {
				sendMessgae(jsonPaserResult, commentList);
			} else {
				sendMessgae(jsonPaserResult, null);
			}
		} else {
			
			sendMessgae(httpResult, null);
		}
	}

	private void sendMessgae(int status, ArrayList<Comment> commentList) {
		Message msg = Message.obtain();
		msg.what = DataRequestManager.MESSAGE_COMMENT_LIST;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		// Receivers read the list under "commentList", and the key is absent when the request or
		// the parse failed.
		if (commentList != null) {
			bundle.putSerializable("commentList", commentList);
		}
		msg.setData(bundle);
		mHandler.sendMessage(msg);

	}

	
}
