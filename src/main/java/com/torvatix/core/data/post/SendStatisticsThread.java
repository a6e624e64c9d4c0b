/*
 * Sends a statistics entity to a caller-supplied url by POST on its own thread as fire-and-forget:
 * the status code and reply body are discarded and no one is notified.
 */
package com.torvatix.core.data.post;

import android.content.Context;

import com.torvatix.core.HttpRequestManager;

public class SendStatisticsThread extends Thread {
    public static final String TAG = "SendStatisticsThread";
    private String mUrl;
    private String mEntity;

    public SendStatisticsThread(Context context, final String url,
            final String entity) {
        mUrl = url;
        mEntity = entity;
    }

    @Override
    public void run() {
        StringBuffer strBuff = new StringBuffer();
        HttpRequestManager httpRequest = new HttpRequestManager();
        httpRequest.post(mUrl, strBuff, mEntity);
    }
}
