/*
 * Posts an update-check request to a caller-supplied url on a worker thread. It parses the reply
 * into AppUpdateInfo entries through a JsonParser built with the context, then reports a
 * MESSAGE_APP_VER_CHECK message to the Handler.
 */
package com.torvatix.core.data.post;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.utils.JsonParser;

import java.util.ArrayList;

public class AppVersionCheckThread extends Thread {
    private Context mContext;
    private Handler mHandler;
    private String mUrl;
    private String mEntity;
    /**
     * mHttpResult holds the post code and mResult the parse code; sendMessgae reads mResult, so it
     * must run after run has set it.
     */
    private int mHttpResult;
    private int mResult = 0;
    private boolean mCheckUpdateMarket = false;

    public AppVersionCheckThread(Context context, Handler handler, final String url,
            final String entity, boolean checkUpdateMarket) {
        mContext = context;
        mHandler = handler;
        mUrl = url;
        mEntity = entity;
        this.mCheckUpdateMarket = checkUpdateMarket;
    }

    @Override
    public void run() {

        ArrayList<AppUpdateInfo> appsList = new ArrayList<AppUpdateInfo>();
        StringBuffer strBuff = new StringBuffer();

        HttpRequestManager httpRequest = new HttpRequestManager();
        mHttpResult = httpRequest.post(mUrl, strBuff, mEntity);
        if (mHttpResult == 0) {
            JsonParser mParser = new JsonParser(mContext);
            mResult = mParser.parseAppUpdateList(strBuff.toString(), appsList);
            if (mResult == 0) {
                sendMessgae(mResult, appsList);
            } else {
                sendMessgae(mResult, null);
            }
        } else {
            sendMessgae(mHttpResult, null);
        }
    }

    public void sendMessgae(int status, ArrayList<AppUpdateInfo> appUpdateList) {
        final Message msg = Message.obtain();
        msg.what = DataRequestManager.MESSAGE_APP_VER_CHECK;
        final Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        // The checkUpdateMarket flag given to the constructor is echoed back, so the receiving
        // handler gets the flag the check was started with.
        bundle.putBoolean("check_update_market", mCheckUpdateMarket);
        msg.setData(bundle);
        // The list is attached as msg.obj only when parsing returned 0. When the post failed,
        // mResult is still 0 but the argument passed is null, so obj is null either way.
        if (mResult == 0) {
            msg.obj = appUpdateList;
        }
        mHandler.sendMessage(msg);
    }
}
