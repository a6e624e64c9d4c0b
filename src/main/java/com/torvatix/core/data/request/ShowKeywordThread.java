/*
 * Downloads the keywords to display and posts them to a Handler as strings. run requests the JSON
 * and turns the body into a map with JsonParser.toMap. If the request succeeded, the body is
 * non-empty and the map holds "keywords", it copies that array into a list and sends it with
 * status 0. Every other path sends a failure status with a null list.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ShowKeywordThread extends Thread {
    private Handler mHandler;

    public ShowKeywordThread(Context context, Handler handler) {
        super();
        mHandler = handler;
    }

    @Override
    public void run() {
        StringBuffer json = new StringBuffer();
        /* 从网络获取json串 */
        int httpResult = new HttpRequestManager().request("http://apps.appstore.example/m2/keywords",
                json, null);
        HashMap<String, Object> map = new HashMap<String, Object>();
        // This conversion runs before the HTTP status is checked, but its result is only used when
        // httpResult is 0.
        int jsonPaserResult = JsonParser.toMap(json.toString(), map);
        if (httpResult == 0) {
            /* 数据解析 */
            if (json.length() > 0 && jsonPaserResult == 0) {
                if (map.containsKey("keywords")) {
                    JSONArray jsonArray = (JSONArray) map.get("keywords");
                    ArrayList<String> keywordList = new ArrayList<String>();
                    int length = jsonArray.length();
                    // An element that cannot be read as a string is skipped silently, so the list
                    // may be shorter than the array.
                    for (int i = 0; i < length; i++) {
                        try {
                            keywordList.add(jsonArray.getString(i));
                        } catch (Exception e) {
                        }
                    }
                    sendMessgae(0, keywordList);
                } else {
                    sendMessgae(Constant.JsonParseException.FAILURE_JSON_EXCEPTION, null);
                }
            } else {
                sendMessgae(jsonPaserResult, null);
            }
        } else {
            sendMessgae(httpResult, null);
        }
    }

    private void sendMessgae(int status, ArrayList<String> keywordList) {
        Message message = Message.obtain();
        message.what = DataRequestManager.MESSAGE_SHOW_KEYWORD;
        // Keywords travel in message.obj rather than in the bundle; obj is null on every failure
        // path.
        message.obj = keywordList;
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }
}
