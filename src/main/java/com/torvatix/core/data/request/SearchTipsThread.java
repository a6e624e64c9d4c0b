/*
 * Supplies search suggestion tips to a Handler and keeps the last downloaded JSON in a local file
 * as a cache. The constructor decides whether a download is needed. run waits a fixed interval,
 * then either fetches the tips and saves them to the file or reads the cached file. It parses
 * whatever text it got with JsonParser and posts one message through sendMessgae. writeTipsToFile
 * and readTips share mTipFile and act only when that file already exists.
 */
package com.torvatix.core.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.SearchTip;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @ClassName: SearchTipsThread
 * @Description: 搜索界面 搜索推荐提示请求线程
 */
public class SearchTipsThread extends Thread {
    public static final String TAG = "SearchTipsThread";

    private Handler mHandler;
    private Context mContext;
    private String mUrl;
    private HashMap<String, String> mPramas;

    /**
     * Cache file location; it may be null, and every use checks for that.
     */
    private File mTipFile;
    /**
     * When true, run downloads from mUrl; when false, it relies only on the cached file.
     */
    private boolean isUpdateTips;

    /**
     * Stays 0 when only the cache is read, so a cache read that yields nothing is reported with
     * status 0 and no list.
     */
    private int mHttpResult;
    private int mJsonPaserResult;

    public SearchTipsThread(Context context, Handler handler, String url,
            HashMap<String, String> params, boolean isUpdate) {
        super();
        mContext = context;
        mHandler = handler;
        mUrl = url;
        mPramas = params;
        mTipFile = AndroidUtil.getSearchTipsFile(mContext);
        this.isUpdateTips = isUpdate;
        // Forces a download when the cache is absent or shorter than 200 bytes. For example, a
        // 150-byte file is treated as missing even if isUpdate was false.
        if (mTipFile == null || !mTipFile.exists() || mTipFile.length() < 200) {
            this.isUpdateTips = true;
        }
    }

    @Override
    public void run() {
        // The delay comes before any work; an interrupt is only printed, and the thread carries
        // on.
        try {
            Thread.sleep(Constant.SLEEP_INTERVAL);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ArrayList<SearchTip> list = new ArrayList<SearchTip>();
        StringBuffer json = new StringBuffer();
        String tipsContent = "";
        if (isUpdateTips) {
            mHttpResult = new HttpRequestManager().request(mUrl, json, mPramas);
            if (mHttpResult == 0) {
                // On success the fresh JSON is used directly. If saving fails, the content is
                // replaced by a reread of the file, which gives "" when the file is missing or was
                // deleted by the failed write.
                tipsContent = json.toString();// 从网络获取json串
                if (!writeTipsToFile(json.toString())) {
                    tipsContent = readTips();
                }
            }
        } else {
            tipsContent = readTips();
        }
        // Empty text means the download failed or the cache gave nothing; in that case the HTTP
        // status is sent and no parse is attempted.
        if (!TextUtils.isEmpty(tipsContent)) {
            JsonParser jsonParser = new JsonParser(mContext);
            /* 数据解析返回结果 */
            mJsonPaserResult = jsonParser.paeseSearchTips(tipsContent, list);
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
     * Overwrites the cache with the response bytes in the platform default charset. It returns
     * false without writing when the file is null or missing. If writing throws, it deletes the
     * file so a partly written cache is not read later.
     */
    private boolean writeTipsToFile(String jsString) {
        boolean isWriteTrue = false;
        FileOutputStream fos = null;
        BufferedOutputStream outPutBuffer = null;
        try {
            if (mTipFile != null && mTipFile.exists()) {
                fos = new FileOutputStream(mTipFile);
                outPutBuffer = new BufferedOutputStream(fos);
                outPutBuffer.write(jsString.getBytes());
                outPutBuffer.flush();
                fos.flush();
                isWriteTrue = true;
            }
        } catch (Exception e) {
            if (mTipFile != null && mTipFile.exists()) {
                mTipFile.delete();
            }
            Log.e(TAG, "writeTipsToFile exception");
            isWriteTrue = false;
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (outPutBuffer != null)
                    outPutBuffer.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return isWriteTrue;
    }

    /**
     * Reads the file into a buffer sized by available() and decodes it with the default charset.
     * It returns "" when the file is null or missing, or when any exception occurs.
     */
    private String readTips() {
        String tips = "";
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            if (mTipFile != null && mTipFile.exists()) {
                fis = new FileInputStream(mTipFile);
                bis = new BufferedInputStream(fis);
                byte[] buffer = new byte[bis.available()];
                bis.read(buffer);
                tips = new String(buffer);
            }
        } catch (Exception e) {
            Log.e(TAG, "writeTipsToFile exception");
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (bis != null)
                    bis.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return tips;
    }

    /**
     * The list goes into the bundle only when it is non-null, and nothing is sent when no handler
     * was given.
     */
    public void sendMessgae(int status, ArrayList<SearchTip> list) {
        Message message = Message.obtain();
        message.what = DataRequestManager.MESSAGE_SEARCH_TIPS;
        Bundle bundle = new Bundle();
        bundle.putInt("status", status); // 请求返回状态值
        if (list != null) {
            bundle.putSerializable("searchTipList", list);
        }
        message.setData(bundle);
        if (mHandler != null) {
            mHandler.sendMessage(message);
        }
    }
}
