/*
 * Queues and runs APK downloads, with at most two worker threads running at once. It keeps the
 * in-memory App and AppUpdateInfo objects, the MarketProvider store and every registered Handler
 * in step as each status changes. startDownLoad checks the network and the mobile-data limit, then
 * calls reallyStartDownload. That method either starts a DownloadThread, keyed by package name in
 * downloadThreadMap, or queues a DownloadTask in mPendingTaskList. A thread resumes into a
 * temporary file with an HTTP Range request and ends in done or install. It then calls
 * removeThreadAndCheckPendingList, which frees its slot and starts the head of the queue. Stop,
 * cancel and the startup status check use the same map and list, under the singleton's monitor.
 */
package com.torvatix.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.ApkInfo;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.core.model.management.Download;
import com.torvatix.provider.MarketProvider;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton with a private constructor, so getInstance is the only way to reach it. Most public
 * methods are synchronized on this one instance, which keeps the map and queue check-then-act
 * steps from interleaving across UI and download threads.
 */
public final class DownloadLoaderManager {
    /**
     * Created eagerly at class load. The constructor assigns the static mPendingTaskList, so the
     * queue exists before any caller can reach getInstance.
     */
    private static final DownloadLoaderManager INSTANCE = new DownloadLoaderManager();
    /**
     * Upper bound on concurrent downloads. reallyStartDownload, removeThreadAndCheckPendingList
     * and DownloadTask.startDownload all compare downloadThreadMap.size() against it.
     */
    public static final int MAX_THREAD_SIZE = 2;
    /**
     * FIFO queue of downloads waiting for a free slot. removeThreadAndCheckPendingList always
     * takes index 0. reallyStartDownload checks isReallyPending before adding, so a package
     * appears here at most once.
     */
    public static ArrayList<DownloadTask> mPendingTaskList;
    private MarketProvider mMarketProvider;
    /**
     * Receivers of every status and progress message; disPatchMessage sends each one its own
     * Message.
     */
    private ArrayList<Handler> mHandlers;
    /**
     * One entry per package whose thread has started and has not yet been removed through
     * removeThreadAndCheckPendingList. Its size is therefore the count of occupied download slots,
     * even while a removed thread is still winding down.
     */
    public static HashMap<String, DownloadThread> downloadThreadMap = new HashMap<String, DownloadThread>();
    boolean isContineDownload = true;
    /**
     * Notified when a download that has not begun before is requested; set through
     * setStartDownloadListener.
     */
    private StartDownloadListener mStartDownloadListener;

    private DownloadLoaderManager() {
        mPendingTaskList = new ArrayList<DownloadTask>();
        mHandlers = new ArrayList<Handler>();
        mMarketProvider = new MarketProvider();
    }

    public static DownloadLoaderManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null handler is ignored, and a handler already in the list is not added twice, so each
     * receiver gets one copy of every message.
     */
    public synchronized void registerForDownloadStuatus(Handler handler) {

        if (handler == null || mHandlers == null) {
            return;
        }
        removeCleared();
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public synchronized void removeCleared() {
        if (mHandlers != null) {
            Iterator<Handler> it = mHandlers.listIterator();
            while (it.hasNext()) {
                Handler handler = it.next();
                if (handler == null) {
                    mHandlers.remove(handler);
                }
            }
        }
    }

    /**
     * Null or unknown handlers are ignored. After removal the handler gets no further messages,
     * but messages already queued on it are still delivered.
     */
    public synchronized void unRegisterForDownloadStuatus(Handler handler) {

        if (handler == null || mHandlers == null) {
            return;
        }
        if (mHandlers.contains(handler)) {
            mHandlers.remove(handler);
        }
    }

    /**
     * Entry point for a user request. When offline it shows a toast and returns. On a non-Wi-Fi
     * connection it asks first if the app is larger than the limit and not already done or
     * installing. Example: a limit of 20 gives 20*1024*1024 = 20971520 bytes, so a 30 MB app on
     * mobile data shows the dialog. Any exception is logged, not rethrown.
     */
    public void startDownLoad(final Context context, final App app, final String comeFrom) {
        if (!Utils.isNetworkConnected(context)) {
            Toast.makeText(context, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        try {

            // In megabytes; converted to bytes in the comparison below.
            int trafficUpLimit = Utils.getTrafficUpLimit(context);

            // On mobile data, ask before downloading an app larger than the traffic limit (-1 means no limit)
            if (!AndroidUtil.isWifi(context)
                    && trafficUpLimit != Constant.TRAFFIC_LIMIT_NUMBER.NO_LIMIT
                    && app.getSize() > (trafficUpLimit * 1024 * 1024)
                    && app.getDownloadStatus() != Constant.DownloadConstants.DONE
                    && app.getDownloadStatus() != Constant.DownloadConstants.INSTALL
                    ) {
                // Not cancelable, so the user must press one of the two buttons; only the positive
                // one continues to reallyStartDownload.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BgTransparentDialog);
                builder.setCancelable(false);
                builder.setTitle(R.string.wifi_tip_title);
                builder.setMessage(R.string.wifi_tip_content);
                builder.setPositiveButton(R.string.wifi_tip_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reallyStartDownload(context, app, comeFrom);
                    }
                });

                builder.setNegativeButton(R.string.wifi_tip_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes and nothing is queued or marked.
                        return;
                    }

                });
                builder.show();
            } else {
                reallyStartDownload(context, app, comeFrom);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("torvaTix", "startDownLoad | exception " + e.getMessage());
        }


    }

    /**
     * Chooses between starting a thread now and queueing. When two threads hold slots, the package
     * is queued once and marked PENDING in memory and in the provider. PENDING is broadcast with
     * the AppUpdateInfo when the package is an update, otherwise with the App. When a slot is
     * free, a new thread starts unless one for this package is still alive.
     */
    public synchronized void reallyStartDownload(final Context context, final App app,
                                                 final String comeFrom) {
        AppUpdateInfo appUpdateInfo = null;

        if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
            appUpdateInfo = UpdateAppManager.getInstance().getAppUpdateInfo(app.getPackageName());
        }

        // The listener fires only for a fresh download (status NO, or update status NO), and not
        // when comeFrom is "manage_update". comeFrom must be non-null here because equals is
        // called on it.
        if (app.getDownloadStatus() == Constant.DownloadConstants.NO ||
                (appUpdateInfo != null && appUpdateInfo.getUpdateStatus() == Constant.DownloadConstants.NO)) {
            if (null != mStartDownloadListener && !comeFrom.equals("manage_update")) {
                mStartDownloadListener.onStartDownload();
            }
        }
        // Example: with packages A and B in downloadThreadMap, a request for C lands in the
        // pending list. When A ends, removeThreadAndCheckPendingList starts C.
        if (downloadThreadMap.size() >= MAX_THREAD_SIZE) {

            // A package that is already queued is left as it is, so repeated requests do not
            // create duplicate tasks or messages.
            if (!isReallyPending(app.getPackageName())) {
                DownloadTask task = new DownloadTask(context, app, comeFrom);
                mPendingTaskList.add(task);
                app.setDownloadStatus(Constant.DownloadConstants.PENDING);
                mMarketProvider.addDownload(app);
                if (appUpdateInfo != null) {
                    appUpdateInfo.setDownloadStatus(Constant.DownloadConstants.PENDING);
                    appUpdateInfo.setUpdateStatus(Constant.DownloadConstants.PENDING);
                    disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING, appUpdateInfo);
                    mMarketProvider.setUpdateStatus(Constant.DownloadConstants.PENDING, appUpdateInfo.getPackageName());
                } else {
                    disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING, app);
                }
            }
        } else {
            String packageName = app.getPackageName();
            // A live thread for the same package makes this request a no-op. A dead one is
            // replaced by the put below.
            if (downloadThreadMap.containsKey(packageName)
                    && downloadThreadMap.get(packageName).isAlive()) {

            } else {
                DownloadThread downloadThread = new DownloadThread(context, app, comeFrom);
                // This method holds the manager's monitor, so even a thread that ends at once
                // cannot remove its entry until after the put below.
                downloadThread.start();
                downloadThreadMap.put(packageName, downloadThread);
            }
        }
    }

    /**
     * Pauses a download. It marks PAUSE in memory and in the provider, broadcasts PAUSE, takes the
     * package off the queue, signals the thread and frees its slot at once. Freeing the slot may
     * start the next queued task while the stopped thread is still reaching its next isFinish
     * check.
     */
    public synchronized void stopDownload(final Context context, final App app) {

        AppUpdateInfo appUpdateInfo = null;

        if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
            appUpdateInfo = UpdateAppManager.getInstance().getAppUpdateInfo(app.getPackageName());
        }

        //set status to pause
        app.setDownloadStatus(Constant.DownloadConstants.PAUSE);
        mMarketProvider.addDownload(app);

        if (appUpdateInfo == null) {
            disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE, app);
        } else {
            appUpdateInfo.setDownloadStatus(Constant.DownloadConstants.PAUSE);
            appUpdateInfo.setUpdateStatus(Constant.DownloadConstants.PAUSE);
            mMarketProvider.setUpdateStatus(Constant.DownloadConstants.PAUSE, app.getPackageName());
            disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE, appUpdateInfo);
        }
        //stop Thread
        removeFromPendingList(app);
        String packageName = app.getPackageName();
        if (downloadThreadMap.containsKey(packageName)) {
            DownloadThread downloadThread = downloadThreadMap.get(packageName);
            if (downloadThread.isAlive()) {
                // finishThread only sets a flag. The thread leaves at its next check inside the
                // read loop and keeps the temp file, so a later start resumes from its length.
                downloadThread.finishThread();
            }
            removeThreadAndCheckPendingList(packageName);
        }
    }


    /**
     * Drops every queued task without changing its status or sending messages. Stored PENDING rows
     * stay PENDING until CheckDownLoadStatusThread finds no matching task and pauses them.
     */
    public synchronized void clearPendingList() {

        mPendingTaskList.clear();

    }

    /**
     * Linear search by package name that removes the first match only, which given the check on
     * insert is the only one. Returns whether a task was removed.
     */
    public synchronized boolean removeFromPendingList(App app) {
        if (mPendingTaskList != null && mPendingTaskList.size() > 0) {
            for (int i = 0; i < mPendingTaskList.size(); i++) {
                DownloadTask downloadTask = mPendingTaskList.get(i);
                if (downloadTask.getApp().getPackageName().equals(app.getPackageName())) {
                    mPendingTaskList.remove(i);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Always removes the entry, then starts at most one queued task if the map is below the cap.
     * Example: map {A, B}, queue [C, D]; A ends, the map becomes {B}, C starts and the queue is
     * [D]. The task is removed even if its startDownload declined to start a thread, so such a
     * request is dropped.
     */
    synchronized public void removeThreadAndCheckPendingList(String packageName) {
        downloadThreadMap.remove(packageName);
        if (mPendingTaskList != null && mPendingTaskList.size() > 0 && downloadThreadMap.size() < MAX_THREAD_SIZE) {
            DownloadTask downloadTask = mPendingTaskList.get(0);
            downloadTask.startDownload();
            mPendingTaskList.remove(0);
        }
    }

    /**
     * Signals the thread and optionally deletes the APK file and the stored record. It resets
     * progress to zero and status to NO in memory and in the provider, broadcasts CANCEL, then
     * clears the queue entry and frees the slot. Status NO means the next start is treated as
     * fresh and gets downloadParams appended again.
     */
    public synchronized void cancelDownload(final Context context, final App app, boolean isDeleteApk, boolean isDeleteDownload) {

        AppUpdateInfo appUpdateInfo = null;

        if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
            appUpdateInfo = UpdateAppManager.getInstance().getAppUpdateInfo(app.getPackageName());
        }

        //stop Thread
        String packageName = app.getPackageName();
        if (downloadThreadMap.containsKey(packageName)) {
            DownloadThread downloadThread = downloadThreadMap.get(app.getPackageName());

            if (downloadThread.isAlive()) {
                downloadThread.finishThread();
            }
        }
        //delete file
        if (isDeleteApk) {
            AndroidUtil.deleteApkFile(context, packageName);
        }
        //delete download db
        if (isDeleteDownload) {
            mMarketProvider.deleteDownload(app.getAppId(), app.getPackageName());
        }
        //reset download data
        app.setDownLoadPercent(0);
        app.setDownloadSize(0);
        app.setDownloadStatus(Constant.DownloadConstants.NO);

        if (appUpdateInfo != null) {
            appUpdateInfo.setDownLoadPercent(0);
            appUpdateInfo.setDownloadSize(0);
            appUpdateInfo.setDownloadStatus(Constant.DownloadConstants.NO);
            appUpdateInfo.setUpdatePercent(0);
            appUpdateInfo.setUpdateSize(0);
            appUpdateInfo.setUpdateStatus(Constant.DownloadConstants.NO);
            mMarketProvider.setUpdateStatus(Constant.DownloadConstants.NO, appUpdateInfo.getPackageName());
            mMarketProvider.updateUpdateSize(0, 0, appUpdateInfo.getPackageName());
            disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL, appUpdateInfo);
        } else {
            disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL, app);
        }

        // Also runs when no thread existed; removeThreadAndCheckPendingList then only tries to
        // start the next queued task.
        removeFromPendingList(app);
        removeThreadAndCheckPendingList(packageName);
    }

    /**
     * Full cancel that deletes the APK and the stored record, then a new request that repeats the
     * network and mobile-data checks. cancelDownload is synchronized but startDownLoad is not, so
     * other calls can run between the two steps.
     */
    public void reDownload(Context context, App app, String comeFrom) {

        cancelDownload(context, app, true, true);
        startDownLoad(context, app, comeFrom);

    }


    /**
     * Removes undelivered messages of this type from every handler. Each progress dispatch calls
     * it first, so a slow receiver handles only the latest progress instead of a backlog.
     */
    synchronized public void removeOldMessage(int messageWhat) {
        if (mHandlers != null) {
            Iterator<Handler> it = mHandlers.listIterator();
            while (it.hasNext()) {
                Handler handler = it.next();
                handler.removeMessages(messageWhat);
            }
        }

    }

    /**
     * A fresh Message per handler, because a Message object can sit in only one queue. All of them
     * share the same obj reference, so receivers see the object's current fields, including
     * changes made after sending.
     */
    synchronized public void disPatchMessage(int typeStatus, Object obj) {
        if (mHandlers != null) {
            Iterator<Handler> it = mHandlers.listIterator();
            while (it.hasNext()) {
                Message m = Message.obtain();
                m.obj = obj;
                m.what = typeStatus;
                Handler handler = it.next();
                handler.sendMessage(m);
            }

        }
    }

    /**
     * Runs the reconciliation on its own thread, so the provider query does not block the caller.
     */
    public void checkRightDownloadStatus(Context context) {
        CheckDownLoadStatusThread checkDownLoadStatusThread = new CheckDownLoadStatusThread(context);
        checkDownLoadStatusThread.start();
    }

    /**
     * One thread per package. It downloads the APK into a temp file, resuming from that file's
     * length, and switches between the apk and tp_apk URLs on repeated failures. downloadFail
     * retries by calling run() directly on this same thread. That is why mRetryTime, mTpApkTried
     * and apkUrl carry over from one attempt to the next.
     */
    public class DownloadThread extends Thread {
        private Context mContext;
        private App mAppinfo;
        /**
         * Set from another thread by finishThread and checked before work and inside the read
         * loop.
         */
        private boolean isFinish = false;
        /**
         * Number of retries per URL before downloadFail switches URL or gives up.
         */
        public final int RETRY_TIME_MAX = 3;
        private int mRetryTime = 0;
        /**
         * Limits the switch from the apk URL to tp_apk to one time per thread.
         */
        private boolean mTpApkTried = false;
        /**
         * URL of the current attempt. downloadParams may be appended to it, and downloadFail may
         * replace it.
         */
        String apkUrl = "";
        private AppUpdateInfo mAppUpdateInfo;
        /**
         * Query suffix from getPhoneInfoAndComeStr; it stays null if that call throws.
         */
        private String downloadParams;

        public DownloadThread(Context context, App app, String comeFrom) {
            mContext = context;
            mAppinfo = app;

            // Looked up once at construction, so an update that appears later is not reflected in
            // this thread's messages.
            if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
                mAppUpdateInfo = UpdateAppManager.getInstance().getAppUpdateInfo(app.getPackageName());
            }
            try {
                downloadParams = DataRequestManager.getPhoneInfoAndComeStr(mContext, comeFrom);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mAppinfo != null) {
                // set up the apk download url
                apkUrl = mAppinfo.getApk();
            }
        }

        /**
         * Cooperative stop: nothing is interrupted and no status is changed here.
         */
        public void finishThread() {
            isFinish = true;
        }

        @Override
        public void run() {
            // Background priority keeps the network and disk work from competing with the UI
            // thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            InputStream inputStream = null;
            HttpURLConnection httpURLConnection = null;
            RandomAccessFile randomAccessFile = null;
            File tempApkFile = null;

            // the app package name
            String packageName = "";
            if (mAppinfo != null) {
                packageName = mAppinfo.getPackageName();
            }


            // A thread stopped before it got here, or one with no URL, ends without any status
            // change or message.
            if (isFinish || apkUrl == null) {
                return;
            }
            try {
                // A complete APK already at the normal location, or at the storage path below,
                // finishes at once without network when its version code is high enough.
                File apkFile = AndroidUtil.getApkFile(mContext, packageName);
                if (isAlreadyDowload(mContext, apkFile, mAppinfo)) {
                    downloadOver(apkFile, packageName);
                    return;
                }

                if (AndroidUtil.isExistSDCard(mContext)) {
                    File sdCardFile = new File(AndroidUtil.getMemoryStoragePath(mContext) + "/torvatix/apps/" + packageName + ".apk");
                    if (isAlreadyDowload(mContext, sdCardFile, mAppinfo)) {
                        downloadOver(sdCardFile, packageName);
                        return;
                    }
                }

                // On a first attempt (status NO or PENDING), downloadParams is appended. The
                // indexOf guard keeps it from being appended twice when downloadFail re-runs this
                // method.
                if ((mAppinfo.getDownloadStatus() == Constant.DownloadConstants.NO || mAppinfo.getDownloadStatus() == Constant.DownloadConstants.PENDING)
                        && apkUrl.indexOf(downloadParams) == -1) {
                    apkUrl += downloadParams;
                } else {
                    // Otherwise fall back to the plain apk url, unless the app was never added or the tp_apk url is in use
                    if (mAppinfo.getDownloadStatus() != Constant.DownloadConstants.NO && !apkUrl.equals(mAppinfo.getTpApk())) {
                        apkUrl = mAppinfo.getApk();
                    }

                }
                // START is set and broadcast before any file or network work. Failure paths later
                // change it through downloadFail.
                downloadStart();
                long totalLength = 0;
                long readLength = 0;

                // With an SD card that has little space left, the temp file goes under the storage path
                if (AndroidUtil.isExistSDCard(mContext)) {
                    if (AndroidUtil.getSdAvailableSize(mContext) <= AndroidUtil.MIN_DOWNLOAD_PATH_AVAILABLE_SIZE) {
                        // The ".tmp" suffix is why downloadOver renames the file before
                        // installing. CheckDownLoadStatusThread looks for this same path when the
                        // usual temp file is missing.
                        tempApkFile = new File(AndroidUtil.getMemoryStoragePath(mContext) + "/torvatix/apps/" + packageName + ".apk" + ".tmp");
                    } else {
                        tempApkFile = AndroidUtil.getTempApkFile(mContext, packageName);
                    }

                } else {
                    tempApkFile = AndroidUtil.getTempApkFile(mContext, packageName);
                }

                // downloadFail may retry by running this method again from the top.
                if (tempApkFile == null) {
                    downloadFail(this, packageName, tempApkFile);
                    return;
                }


                // The temp file points at the external SD card although none is mounted
                if (!AndroidUtil.isExistSDCard(mContext) && tempApkFile.getAbsolutePath().indexOf("/storage/sdcard1") != -1) {
                    downloadFail(this, packageName, tempApkFile);
                    return;
                }
                if (!tempApkFile.exists()) {
                    // Creates the parent directories so the RandomAccessFile below can create the
                    // file.
                    tempApkFile.getParentFile().mkdirs();
                }
                // In "rwd" mode every content write reaches storage synchronously, so the file
                // length after a crash matches the bytes written, and resuming relies on that
                // length.
                randomAccessFile = new RandomAccessFile(tempApkFile, "rwd");
                totalLength = 0;
                readLength = randomAccessFile.length();
                if (readLength > 0 && totalLength > 0 && readLength > totalLength) {
                    //拷贝出来的缓存文件有问题，删除重新下载
                    tempApkFile.delete();
                    tempApkFile.getParentFile().mkdirs();
                    randomAccessFile = new RandomAccessFile(tempApkFile, "rwd");
                    readLength = 0;
                }
                // Later writes land after the bytes earlier attempts already saved.
                randomAccessFile.seek(readLength);

                URL url = new URL(apkUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                // Connect timeout 5 s, read timeout 15 s. A stalled read throws, is caught below,
                // and goes to downloadFail.
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setRequestMethod("GET");

                // Example: a temp file of 1048576 bytes sends "bytes=1048576-", asking only for
                // the rest. A 206 reply then continues from there; a 200 reply is handled just
                // below.
                httpURLConnection.setRequestProperty(
                        "Range",
                        new StringBuilder().append("bytes=").append(readLength)
                                .append("-").toString());
                httpURLConnection.connect();
                if (readLength > 0 && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The server ignored the Range header and sends the whole file: start it again.
                    randomAccessFile.setLength(0);
                    readLength = 0;
                }
                // For a ranged reply, this is the length of the remaining part only; it is -1 when
                // the server gives none.
                int contentLength = httpURLConnection.getContentLength();
                // An unknown length is accepted only together with a 200 reply; any other code
                // with no length fails the attempt.
                if (contentLength == -1
                        && httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("torvaTix", "contentLength==-1 responseCode=" + httpURLConnection.getResponseCode() + "");
                    downloadFail(this, packageName, tempApkFile);
                    return;
                }

                String realApkUrl = "";
                if (httpURLConnection != null && httpURLConnection.getURL() != null) {
                    // Once connected, HttpURLConnection.getURL reflects any redirects followed, so
                    // this is the address that was actually served; it is stored on the App and in
                    // the provider.
                    realApkUrl = httpURLConnection.getURL().toString();
                }
                mAppinfo.setRealApkURL(realApkUrl);
                mMarketProvider.updateRealApkURL(realApkUrl, packageName);

                if (totalLength < 1) {
                    // Total = bytes on disk + bytes still to come. Example: 1048576 already saved
                    // and a content length of 4194304 give 5242880, and the App's size is raised
                    // to that if it was smaller. With length -1 after a 200, readLength is 0, so
                    // the total is -1 and the check below fails the attempt.
                    totalLength = readLength + contentLength;
                    if (mAppinfo.getSize() < totalLength) {
                        mAppinfo.setSize(totalLength);
                    }
                }

                // Totals below APK_MIN_LENGTH are treated as a failed response, not as an APK.
                if (totalLength < Constant.APK_MIN_LENGTH) {
                    downloadFail(this, packageName, tempApkFile);
                    return;
                }
                inputStream = httpURLConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int count = 0;
                int length = 0;
                // Reads up to 4096 bytes at a time until the stream reports end of data.
                while ((length = inputStream.read(buffer, 0, 4096)) > 0) {
                    // if stop download
                    if (isFinish) {
                        // A stop mid-download keeps the partial temp file and the PAUSE status set
                        // by stopDownload; finally still closes the streams.
                        return;
                    }
                    //if the temporary file was deleted , re-download
                    if (tempApkFile != null && !tempApkFile.exists()) {
                        downloadFail(this, packageName, tempApkFile);
                        return;
                    }
                    randomAccessFile.write(buffer, 0, length);
                    readLength += length;

                    // Progress is published on every 20th buffer (about 80 KB at full reads) and
                    // on reaching the total. Example: total 5242880 and readLength 2621440 give
                    // 50. The product is a long, so it cannot overflow, and the clamp covers
                    // servers that send more than they announced.
                    if (count % 20 == 0
                            || readLength >= totalLength) {
                        int percent = (int) (readLength * 100 / totalLength);
                        if (percent > 100) {
                            percent = 100;
                        }

                        mAppinfo.setDownLoadPercent(percent);
                        mAppinfo.setDownloadSize(readLength);

                        if (mAppUpdateInfo != null) {
                            mAppUpdateInfo.setDownLoadPercent(percent);
                            mAppUpdateInfo.setDownloadSize(readLength);
                            mAppUpdateInfo.setUpdatePercent(percent);
                            mAppUpdateInfo.setUpdateSize(readLength);
                            // Progress goes out only while the status is still START, so a paused
                            // or cancelled item is not shown moving again. The provider's size
                            // record is written only for updates.
                            if (mAppUpdateInfo.getUpdateStatus() == Constant.DownloadConstants.START) {
                                removeOldMessage(Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS);
                                disPatchMessage(Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS, mAppUpdateInfo);
                            }
                            mMarketProvider.updateUpdateSize(readLength, percent, packageName);
                        } else {
                            if (mAppinfo.getDownloadStatus() == Constant.DownloadConstants.START) {
                                // Refresh normal filed
                                removeOldMessage(Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS);
                                disPatchMessage(Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS, mAppinfo);
                            }
                        }
                    }

                    count++;

                    // if stop download
                    if (isFinish) {
                        return;
                    }
                }
                // The temp file is handed on only if it still exists; otherwise the thread ends
                // without a status change.
                if (tempApkFile.exists()) {
                    downloadOver(tempApkFile, packageName);
                } else {
                    return;
                }
            } catch (Exception e) {
                // Any I/O error, a timeout or a malformed URL goes to downloadFail, which may run
                // the whole download again on this thread.
                Log.e("torvaTix", "download Exception " + e.getMessage());
                downloadFail(this, packageName, tempApkFile);
            } finally {
                // Runs after any nested retry has returned as well, closing only this attempt's
                // stream, file and connection.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

        }

        /**
         * Marks START in memory and in the provider and broadcasts it, with the AppUpdateInfo for
         * updates so update screens receive it.
         */
        private void downloadStart() {

            this.mAppinfo.setDownloadStatus(Constant.DownloadConstants.START);
            mMarketProvider.addDownload(mAppinfo);

            if (mAppUpdateInfo != null) {

                this.mAppUpdateInfo.setDownloadStatus(Constant.DownloadConstants.START);
                this.mAppUpdateInfo.setUpdateStatus(Constant.DownloadConstants.START);
                mMarketProvider.setUpdateStatus(Constant.DownloadConstants.START, mAppUpdateInfo.getPackageName());

                disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_START, mAppUpdateInfo);
            } else {
                disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_START, mAppinfo);
            }
        }

        // Called once the apk file is complete
        private void downloadOver(File apkFile, String packageName) {
            File newApkFile = null;
            // A finished file that already ends in ".apk" (found by isAlreadyDowload) is used as
            // it is; a ".tmp" file is renamed first.
            if (apkFile.getAbsolutePath().endsWith(".apk")) {
                newApkFile = apkFile;
            } else {
                newApkFile = AndroidUtil.renameFileAfterDownloadDown(apkFile);
            }
            AndroidUtil.scanApkFileAsync(mContext, newApkFile.getAbsolutePath());
            boolean isDownloadToInstall = Utils.getDownloadToInstall(mContext);
            mAppinfo.setDownLoadPercent(100);
            mAppinfo.setDownloadSize(mAppinfo.getSize());

            // Installs right away when the user's download-to-install setting is on. For the fixed
            // package name checked here, it also installs on Wi-Fi with auto-check mode set, or
            // when IS_FORCE_UPDATE is set. When isSystemApp is true, status becomes INSTALL with
            // an installing message; otherwise it becomes DONE. install is called in both cases.
            if (isDownloadToInstall || ("com.torvatix".equals(packageName) && Utils.isWifiConnected(mContext) && Utils.getAutoCheckUpdateMode(mContext)) || ("com.torvatix".equals(packageName) && Constant.IS_FORCE_UPDATE)) {

                if(AndroidUtil.isSystemApp(mContext)){
                    mAppinfo.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                    mMarketProvider.addDownload(mAppinfo);
                    if (mAppUpdateInfo != null) {
                        mAppUpdateInfo.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                        mAppUpdateInfo.setUpdateStatus(Constant.DownloadConstants.INSTALL);
                        mMarketProvider.setUpdateStatus(Constant.DownloadConstants.INSTALL, mAppUpdateInfo.getPackageName());
                        disPatchMessage(DataRequestManager.MESSAGE_APK_INSTALLING, mAppUpdateInfo);
                    } else {
                        disPatchMessage(DataRequestManager.MESSAGE_APK_INSTALLING, mAppinfo);
                    }
                }else {
                    mAppinfo.setDownloadStatus(Constant.DownloadConstants.DONE);
                    mMarketProvider.addDownload(mAppinfo);
                    if (mAppUpdateInfo != null) {
                        mAppUpdateInfo.setDownloadStatus(Constant.DownloadConstants.DONE);
                        mAppUpdateInfo.setUpdateStatus(Constant.DownloadConstants.DONE);
                        mMarketProvider.setUpdateStatus(Constant.DownloadConstants.DONE, mAppUpdateInfo.getPackageName());
                        disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER, mAppUpdateInfo);
                    } else {
                        disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER, mAppinfo);
                    }
                }

                AndroidUtil.install(newApkFile, mAppinfo, mAppinfo.getAppId(), mContext);


            } else {
                mAppinfo.setDownloadStatus(Constant.DownloadConstants.DONE);
                mMarketProvider.addDownload(mAppinfo);

                if (mAppUpdateInfo != null) {
                    mAppUpdateInfo.setDownloadStatus(Constant.DownloadConstants.DONE);
                    mAppUpdateInfo.setUpdateStatus(Constant.DownloadConstants.DONE);
                    mMarketProvider.setUpdateStatus(Constant.DownloadConstants.DONE, mAppUpdateInfo.getPackageName());
                    disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER, mAppUpdateInfo);
                } else {
                    disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER, mAppinfo);
                }

            }
            // The slot is freed and the next queued task started before the install report, so
            // that network call does not hold up the queue.
            removeThreadAndCheckPendingList(mAppinfo.getPackageName());

            // report the install to the server
            if (isDownloadToInstall && Utils.isNetworkConnected(mContext) && !TextUtils.isEmpty(downloadParams)) {
                HttpRequestManager httpRequestManager = new HttpRequestManager();
                String installURL = "http://market.example/m2/apps/" + mAppinfo.getAppId() + "/install" + downloadParams;
                StringBuffer sBuffer = new StringBuffer();
                httpRequestManager.request(installURL, sBuffer, null);
            }
        }

        /**
         * Retry policy, traced for an app with a tp_apk URL. The apk URL gets 1 attempt plus 3
         * retries, then tp_apk gets 4 attempts with the counter reset. The thread then goes back
         * to the apk URL with the temp file deleted, so no bytes from the other source are reused,
         * for 4 more. Once mTpApkTried is set, the last failure marks PAUSE, broadcasts FAIL and
         * frees the slot.
         */
        private void downloadFail(DownloadThread downloadThread, String packageName, File tempApkFile) {
            if (apkUrl.equals(mAppinfo.getTpApk())) {
                if (mRetryTime < RETRY_TIME_MAX) {
                    mRetryTime++;
                    // run() is called directly, so the retry happens synchronously on this thread,
                    // nested inside the failed attempt, which returns after it.
                    downloadThread.run();
                } else {
                    apkUrl = mAppinfo.getApk();
                    mRetryTime = 0;
                    if (tempApkFile != null) {
                        tempApkFile.delete();
                    }
                    downloadThread.run();
                }

            } else if (apkUrl.indexOf(mAppinfo.getApk()) != -1) {
                if (mRetryTime < RETRY_TIME_MAX) {
                    mRetryTime++;
                    downloadThread.run();
                } else if (!mTpApkTried && !TextUtils.isEmpty(mAppinfo.getTpApk())) {
                    // the apk link keeps failing: go on with the tp_apk link
                    mTpApkTried = true;
                    apkUrl = mAppinfo.getTpApk();
                    mRetryTime = 0;
                    downloadThread.run();
                } else {
                    mAppinfo.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                    mMarketProvider.addDownload(mAppinfo);

                    if (mAppUpdateInfo != null) {
                        mAppUpdateInfo.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                        mAppUpdateInfo.setUpdateStatus(Constant.DownloadConstants.PAUSE);
                        mMarketProvider.setUpdateStatus(Constant.DownloadConstants.PAUSE, mAppUpdateInfo.getPackageName());
                        disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL, mAppUpdateInfo);
                    } else {
                        disPatchMessage(DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL, mAppinfo);
                    }
                    removeThreadAndCheckPendingList(packageName);
                    // Marks the thread finished, so any later isFinish check makes it exit.
                    isFinish = true;
                }
            }

        }



    }

    /**
     * A request held while all slots are busy, keeping the arguments that reallyStartDownload
     * received.
     */
    public class DownloadTask {
        private Context mContext;
        private App mApp;
        private String mComeFrom;

        public DownloadTask(Context context, App app, String comeFrom) {
            mContext = context;
            mApp = app;
            mComeFrom = comeFrom;
        }

        public App getApp() {
            return mApp;
        }

        /**
         * Synchronized on the task, not the manager. It is called from
         * removeThreadAndCheckPendingList, which already holds the manager's lock. It starts a
         * thread only when no live thread exists for the package and a slot is free; otherwise it
         * does nothing.
         */
        synchronized public void startDownload() {
            String packageName = mApp.getPackageName();
            if ((!downloadThreadMap.containsKey(packageName) || !downloadThreadMap.get(packageName).isAlive()) && downloadThreadMap.size() < MAX_THREAD_SIZE) {
                DownloadThread downloadThread = new DownloadThread(mContext, mApp, mComeFrom);
                downloadThread.start();
                downloadThreadMap.put(packageName, downloadThread);
            }

        }
    }

    /**
     * Reads every stored download row. A row marked START with no live thread, or PENDING with no
     * queued task, is paused through stopDownload so the stored state matches what is really
     * running. For START rows, the progress is first recomputed from the temp file.
     */
    public class CheckDownLoadStatusThread extends Thread {
        private Context mContext;

        public CheckDownLoadStatusThread(Context context) {
            mContext = context;
        }

        public void run() {
            Cursor cursor = null;
            try {
                ContentResolver cr = mContext.getContentResolver();
                cursor = cr.query(Download.CONTENT_URI, null, null, null, null);
                String packageName;
                // One App object is reused for every row. Only the package name, and for START
                // rows the size and percent, are set before stopDownload.
                App app = new App();
                while (cursor.moveToNext()) {
                    packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex("download_status"));
                    long size = cursor.getLong(cursor.getColumnIndex("size"));
                    if (downloadStatus == Constant.DownloadConstants.START) {
                        if (!isReallyStart(packageName)) {
                            int percent = 0;
                            long readLength = 0;
                            //计算进度条进度显示
                            File apkFile = AndroidUtil.getTempApkFile(mContext, packageName);

                            // Falls back to the ".apk.tmp" path that DownloadThread uses when
                            // storage space is low.
                            if ((apkFile == null || !apkFile.exists())
                                    && AndroidUtil.isExistSDCard(mContext)) {
                                apkFile = new File(AndroidUtil.getMemoryStoragePath(mContext)
                                        + "/torvatix/apps/"
                                        + packageName + ".apk.tmp");
                            }
                            // Save the current progress
                            if (size != 0 && apkFile != null && apkFile.exists()) {
                                readLength = apkFile.length();
                                percent = (int) (readLength * 100 / size);
                            }

                            if (percent > 100) {
                                percent = 100;
                            }

                            app.setDownloadSize(readLength);
                            app.setDownLoadPercent(percent);
                            app.setPackageName(packageName);
                            // The package has no live thread, so stopDownload only marks PAUSE,
                            // broadcasts it and frees any leftover map entry.
                            stopDownload(mContext, app);

                        }

                    } else if (downloadStatus == Constant.DownloadConstants.PENDING) {
                        if (!isReallyPending(packageName)) {
                            app.setPackageName(packageName);
                            stopDownload(mContext, app);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * True only when the map holds a live thread for the package; a finished thread still in the
     * map counts as not started.
     */
    public synchronized boolean isReallyStart(String packageName) {
        if (downloadThreadMap != null && downloadThreadMap.size() > 0) {

            DownloadThread downloadThread = downloadThreadMap.get(packageName);
            if (downloadThread != null && downloadThread.isAlive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan of the queue by package name; an empty queue means nothing is pending.
     */
    public synchronized boolean isReallyPending(String packageName) {
        if (mPendingTaskList != null && mPendingTaskList.size() > 0) {
            for (int i = 0; i < mPendingTaskList.size(); i++) {
                DownloadTask downloadTask = mPendingTaskList.get(i);
                if (downloadTask.getApp().getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the APK's metadata and returns true when its version code is at least the App's.
     * Example: App version "120" with a file of 121 gives true; 119 gives false. An empty version
     * code, a missing file or unreadable metadata gives false. A non-numeric version code makes
     * Integer.valueOf throw, which in DownloadThread.run ends in downloadFail.
     */
    public boolean isAlreadyDowload(Context context, File file, App app) {

        if (file != null && file.exists()){
            // check the apk VersionCode is ok for install
            ApkInfo apkInfo = Utils.getAppInfoFromApk(context, file.getAbsolutePath());
            if (apkInfo != null && !TextUtils.isEmpty(app.getVersionCode())) {
                int version = Integer.valueOf(app.getVersionCode());
                if (apkInfo.getVersionCode() >= version) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds a single listener; a new call replaces the previous one, and null turns notifications
     * off.
     */
    public void setStartDownloadListener(StartDownloadListener listener) {
        mStartDownloadListener = listener;
    }

    public interface StartDownloadListener {
        public void onStartDownload();
    }
}
