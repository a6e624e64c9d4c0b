/*
 * Posts a report about one app, with its id in the path, on a worker thread. It tells the Handler
 * the result through a MESSAGE_SEND_REPORT message holding "status" and the server's "msg" text.
 */
package com.torvatix.core.data.post;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;

import java.util.HashMap;

public class SendReportThread extends Thread {
    private Handler mHandler;
    private long mId;
    private String mEntity;

    public SendReportThread(Context context, Handler handler, long id, String entity) {
        mHandler = handler;
        mEntity = entity;
        mId = id;
    }

    @Override
    public void run() {
        StringBuffer strBuff = new StringBuffer();
        HttpRequestManager httpRequest = new HttpRequestManager();
        // mId is appended with no check, so 0 or a negative id still produces a request.
        int result = httpRequest.post("http://apps.store.example/m2/apps/" + mId + "/report", strBuff, mEntity);
        HashMap<String, Object> map = new HashMap<String, Object>();
        int parseResult = JsonParser.toMap(strBuff.toString(), map);
        String msg = "";
        if (map.containsKey("msg")) {
            msg = String.valueOf(map.get("msg"));
        }
        if (result == 0) {
            // Success requires HTTP code 0, the substring "success" in the body and a parse code
            // of 0; any one failing gives a non-zero status.
            if(strBuff.length() > 0 && strBuff.toString().contains("success") && parseResult == 0) {
                sendMessgae(0, msg);
            } else {
                // A reply without the success marker is a failure even when it parses (106, as
                // AddCommentThread sends).
                sendMessgae(parseResult == 0 ? Constant.HttpRequestException.FAILURE_EXCEPTION : parseResult, msg);
            }
        } else {
            sendMessgae(result, msg);
        }
    }

    private void sendMessgae(int status, String msg) {
        final Message message = Message.obtain();
        message.what = DataRequestManager.MESSAGE_SEND_REPORT;
        final Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("msg", msg);
        message.setData(bundle);
        // Delivered through the Handler, so the receiver runs on the handler's looper thread
        // rather than this worker.
        mHandler.sendMessage(message);
    }
}
