/*
 * Loads the apps related to one app id on a background thread and posts the outcome to a Handler.
 * run requests the JSON for that id with no extra parameters and parses it with JsonParser only
 * when the HTTP status is 0. It sends a single message whose bundle carries the status and, on
 * success only, the list.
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

/**
 * @ClassName: RelatedAppListThread
 * @Description: app详情界面相关应用列表请求线程
 */
public class RelatedAppListThread extends Thread {
    private Handler mHandler;
    private Context mContext;
    private long mAppId;

    public RelatedAppListThread(Context context, Handler handler, long appId) {
        super();
        mContext = context;
        mHandler = handler;
        mAppId = appId;
    }

    @Override
    public void run() {
        StringBuffer json = new StringBuffer();
        /* 从网络获取json串 */
        int httpResult = new HttpRequestManager().request("http://apps.appstore.example/m2/apps/"
                + mAppId + "/related", json, null);
        ArrayList<App> list = new ArrayList<App>();
        if (httpResult == 0) {
            JsonParser jsonParser = new JsonParser(mContext);
            /* 数据解析返回结果 */
            int jsonPaserResult = jsonParser.parseRelatedAppList(json.toString(), list);
            // Every failure path passes a null list, so the bundle has a "relatedAppList" key only
            // when parsing returned 0. The status is the parser's code, or the HTTP code when the
            // request failed.
            if (jsonPaserResult == 0) {
                sendMessgae(jsonPaserResult, list);
            } else {
                sendMessgae(jsonPaserResult, null);
            }
        } else {
            sendMessgae(httpResult, null);
        }
    }

    private void sendMessgae(int status, ArrayList<App> list) {
        Message message = Message.obtain();
        message.what = DataRequestManager.MESSAGE_RELATED_APP_LIST;

        Bundle bundle = new Bundle();
        bundle.putInt("status", status); // 请求返回状态
        // ArrayList is Serializable, which lets the whole list travel inside the bundle.
        if (list != null) {
            bundle.putSerializable("relatedAppList", list); // app列表
        }
        message.setData(bundle);
        mHandler.sendMessage(message);
    }
}
