/*
 * Posts a comment for one app on a worker thread and reports the outcome to a Handler as a
 * MESSAGE_ADD_COMMENT message whose bundle carries an int "status", 0 meaning the server accepted
 * it.
 */
package com.torvatix.core.data.post;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.utils.Constant;

public class AddCommentThread extends Thread {
    private Handler mHandler;
    private long mAppId;
    private String mParams;

    public AddCommentThread(Context context, Handler handler, final long appId, String params) {
        mHandler = handler;
        mAppId = appId;
        mParams = params;
    }

    @Override
    public void run() {
        StringBuffer strBuff = new StringBuffer();
        HttpRequestManager httpRequest = new HttpRequestManager();
        // The request body is mParams passed through unchanged; the app id is placed in the path.
        int result = httpRequest.post("http://apps.store.example/m2/apps/" + mAppId
                + "/comments?method=post", strBuff, mParams);
        if (result == 0) {
            // HTTP success alone is not enough: the body must also contain the text "success"
            // somewhere, a plain substring test with no parsing.
            if(strBuff.length() > 0 && strBuff.toString().contains("success")) {
                sendMessgae(0);
            } else {
                sendMessgae(Constant.HttpRequestException.FAILURE_EXCEPTION);
            }
        } else {
            sendMessgae(result);
        }
    }

    private void sendMessgae(int status) {
        final Message msg = Message.obtain();
        msg.what = DataRequestManager.MESSAGE_ADD_COMMENT;
        final Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
