/*
 * Fetches a list of Subject items from a URL and parameters given by the caller, on a background
 * thread, and reports it to a Handler. run waits a fixed interval, performs the request, and
 * parses the body with JsonParser only when the HTTP status is 0. It posts one message carrying
 * the status and, only on success, the list.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.Subject;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class SubjectThread extends Thread {
    public static final String TAG = "torvaTix";
    public static final String TAG_ADDITION = "AdvertisementThread";

    private Handler mHandler;
    private Context mContext;
    private String mUrl;
    private HashMap<String, String> mPramas;

    /**
     * These hold the last HTTP and parse codes from run; the message status is whichever of the
     * two decided the outcome.
     */
    private int mHttpResult;
    private int mJsonPaserResult;

    public SubjectThread(Context context, Handler handler, String url,
            HashMap<String, String> params) {
        super();
        mContext = context;
        mHandler = handler;
        mUrl = url;
        mPramas = params;
    }

    @Override
    public void run() {
        try {
            // The pause comes before the request; an interrupt only prints a stack trace, and the
            // request still proceeds.
            Thread.sleep(Constant.SLEEP_INTERVAL);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ArrayList<Subject> list = new ArrayList<Subject>();
        StringBuffer json = new StringBuffer();
        /* 从网络获取json串 */
        mHttpResult = new HttpRequestManager().request(mUrl, json, mPramas);
        // A nonzero HTTP status skips parsing and is sent as the status, with no list.
        if (mHttpResult == 0) {
            JsonParser jsonParser = new JsonParser(mContext);
            /* 数据解析 */
            mJsonPaserResult = jsonParser.parseSubject(json.toString(), list);
            /* 返回结果 */
            if (mJsonPaserResult == 0) {
                sendMessgae(mJsonPaserResult, list);
            } else {
                sendMessgae(mJsonPaserResult, null);
            }
        } else {
            sendMessgae(mHttpResult, null);
        }
    }

    /**
     * The bundle gets "subjectList" only for a non-null list, so a receiver finds that key only
     * when the status is 0.
     */
    public void sendMessgae(int status, ArrayList<Subject> list) {
        Message message = Message.obtain();
        message.what = DataRequestManager.MESSAGE_SUBJECT;
        Bundle bundle = new Bundle();
        bundle.putInt("status", status); // 请求返回状态值
        if (list != null) {
            bundle.putSerializable("subjectList", list);
        }
        message.setData(bundle);
        mHandler.sendMessage(message);
    }
}
