/*
 * Fetches one page of an app ranking list on a background thread and reports it to a Handler. run
 * builds the parameters from type and page, asks HttpRequestManager for the JSON text, and parses
 * it with JsonParser only when the request status is 0. It then always posts exactly one message
 * through sendMessage, whose bundle carries the status and the type so the receiver can tell which
 * ranking replied.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

public class RankingListThread extends Thread {
    /* 传入参数 */
    private Handler mHandler;
    private Context mContext;
    private int mPage;

    private String mType;

    public RankingListThread(Context context, Handler handler, String type, int page) {
        super();
        mContext = context;
        mHandler = handler;
        mType = type;
        mPage = page;
    }

    @Override
    public void run() {
        ArrayList<App> list = new ArrayList<App>();
        // The request call fills this buffer in place; it is read afterwards as the response body.
        StringBuffer json = new StringBuffer();
        HashMap<String, String> paramsHashMap = new HashMap<String, String>();
        String appurl = "http://apps.appstore.example/m2/ranking";
        paramsHashMap.put("type", mType);
        paramsHashMap.put("page", String.valueOf(mPage));
        // 从网络获取json串
        HttpRequestManager request = new HttpRequestManager();
        int status = request.request(appurl, json, DataRequestManager
                .getParamHashMap(mContext, mType, paramsHashMap));
        // A nonzero request status skips parsing and is forwarded unchanged as the message status.
        if (status == 0) {
            JsonParser jsonParser = new JsonParser(mContext);
            // 数据解析返回结果
            status = jsonParser.parseAppList(json.toString(), list);
        }
        sendMessage(status, list);
    }

    private void sendMessage(int status, ArrayList<App> list) {
        Message message = Message.obtain();
        message.what = DataRequestManager.MESSAGE_RANKING_LIST;

        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("type", mType);
        message.setData(bundle);
        // The list is attached only when the final status is 0; otherwise obj stays null.
        if (status == 0) {
            message.obj = list;
        }
        mHandler.sendMessage(message);
    }

}
