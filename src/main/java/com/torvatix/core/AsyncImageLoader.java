/*
 * Loads icon bitmaps into views through three layers: an in-memory map of decoded bitmaps, a
 * directory of raw image bytes named by a hash of the request key, and a network download on a
 * background task. getBitmap looks in memory first, then on disk, and only then starts a download.
 * The download fills both the disk and memory layers, so later calls find the image without the
 * network. The key for every layer is the third-party URL joined to the regular URL. A running
 * total of disk bytes triggers trimming of the disk cache once it passes a fixed limit.
 */
package com.torvatix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.Constant;
import com.torvatix.utils.MD5;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class AsyncImageLoader {
    private int mRetryTimes = Constant.ICON_RETRY_TIMES;
    private String mCacheDir;
    private static final String TAG = "AsyncImageLoader";
    /**
     * Key under which each view stores the request key it was last bound to, so a late download
     * can tell whether the view still wants it.
     */
    private static final int VIEW_ICON_TAG = "asyncimageloader".hashCode();
    public static final int MAX_CACHE_BITMAP_NUM = 40;
    /**
     * Set while a partial recycle thread runs, so a second call returns at once instead of
     * starting another thread.
     */
    private boolean isRecycling = false;
    /**
     * Holds decoded bitmaps by request key; all public lookups read it and the recycle threads
     * remove from it concurrently.
     */
    private ConcurrentHashMap<String, Bitmap> mImageBuffer = null;

    private Context mContext;

    /**
     * The cache directory is always created here, so writeBitmapToCache can assume it exists;
     * useCache is not read.
     */
    public AsyncImageLoader(Context context, boolean useCache) {
        mContext = context;
        mImageBuffer = new ConcurrentHashMap<String, Bitmap>();

        if (TextUtils.isEmpty(mCacheDir)) {
            mCacheDir = mContext.getCacheDir().getAbsolutePath() + File.separator + "network_file_cache";
        }
        new File(mCacheDir).mkdirs();
        // mCacheSize is static, so only the first instance scans the directory; later instances
        // keep the running total the first one built.
        if (mCacheSize == -1) {
            mCacheSize = this.computeDirSize();
        }
    }

    /**
     * Returns the bitmap at once when memory or disk has it, also setting it on the view;
     * otherwise starts a download and returns null, and the view is filled later.
     */
    public Bitmap getBitmap(Context context, final BaseImageView view, final IconPath iconPath,
                            int sampleSize) {
        Bitmap bm = null;
        String imageTPURL = iconPath.getTpIconServerUrl();
        String imageURL = iconPath.getIconServerUrl();

        if ((imageURL == null) && (imageTPURL == null)) {
            return bm;
        }

        String keyStr = imageTPURL + imageURL;
        // Tagged before any lookup so that an older download still running for this view is
        // ignored when it finishes.
        view.setTag(VIEW_ICON_TAG, keyStr);

        File realFile = getFileFromCache(keyStr);
        if (mImageBuffer.containsKey(keyStr)) {
            bm = mImageBuffer.get(keyStr);
            if (bm != null) {
                view.setImageBitmap(bm);
                return bm;
            } else {
                if (realFile != null && realFile.exists()) {
                    bm = tryToDecodeImageFile(realFile.getPath(), sampleSize, true);
                    if (bm != null) {
                        view.setImageBitmap(bm);
                        mImageBuffer.put(keyStr, bm);
                        return bm;
                    }
                }
                LoadImageByAsyncTask(view, iconPath, sampleSize);
            }
        } else {
            if (realFile != null && realFile.exists()) {
                bm = tryToDecodeImageFile(realFile.getPath(), sampleSize, true);
                if (bm != null) {
                    view.setImageBitmap(bm);
                    mImageBuffer.put(keyStr, bm);
                    return bm;
                }
            }
            LoadImageByAsyncTask(view, iconPath, sampleSize);
        }
        // Only reached after a download has been started.
        return null;
    }

    /**
     * Downloads the image off the main thread, stores it in memory, and sets it on the view only
     * if the view's tag still matches.
     */
    class CanvasImageTask extends AsyncTask<Object, Void, Bitmap> {
        Bitmap bmp = null;
        private ImageView mImageView;
        private int mSampleSize;
        private IconPath iconPath;

        public CanvasImageTask(int sampleSize, boolean isCache) {
            mSampleSize = sampleSize;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            mImageView = (ImageView) params[0];
            iconPath = (IconPath) params[1];
            String[] urls = new String[2];
            urls[0] = iconPath.getTpIconServerUrl();
            urls[1] = iconPath.getIconServerUrl();
            // Same joining as getBitmap, so a null URL contributes "null" here too.
            String keyStr = iconPath.getTpIconServerUrl() + iconPath.getIconServerUrl();

            // Skip downloading on mobile data when traffic saving mode is on
            if (!Utils.isMobileConnected(mContext) || !Utils.getSaveTrafficMode(mContext)) {
                // Each attempt tries both URLs; the loop stops at the first bitmap, so at most
                // mRetryTimes rounds of requests are made.
                for (int i = 0; i < mRetryTimes; i++) {
                    bmp = loadImageFromUrl(urls, mSampleSize);
                    if (bmp != null) {
                        break;
                    }
                }
                if (bmp != null)
                    mImageBuffer.put(keyStr, bmp);
                // Disk trimming runs on this background thread after a download that pushed the
                // shared total over 20 MiB.
                if (mCacheSize > MAX_CACHE_SIZE)
                    cleanCache();
                return bmp;
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            String tpurl = iconPath.getTpIconServerUrl();
            String url = iconPath.getIconServerUrl();
            String keyurl = tpurl + url;

            // Only apply if the view has not been rebound to another image meanwhile
            if (bm != null) {
                // When downloading was skipped or failed, bm is null and the view keeps whatever
                // it showed.
                if (keyurl.equals(mImageView.getTag(VIEW_ICON_TAG))) {
                    mImageView.setImageBitmap(bm);
                }
            }
        }
    }

    /**
     * Each call hands the task to a newly created cached thread pool.
     */
    private void LoadImageByAsyncTask(ImageView view, IconPath iconPath, int sampleSize) {
        try {
            boolean isCache = true;
            new CanvasImageTask(sampleSize, isCache).executeOnExecutor(Executors.newCachedThreadPool(), view,
                    iconPath);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the third-party URL first and the regular one second, skipping empty entries, and
     * returns the first bitmap that decodes; null if neither does.
     */
    private Bitmap loadImageFromUrl(String[] urls, int sampleSize) {
        URL url;
        Bitmap bitmap = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        // Built from both URLs so the disk file name matches the key getBitmap uses, whichever URL
        // supplied the bytes.
        String keyurl = "";
        for (int k = 0; k < urls.length; k++) {
            keyurl += urls[k];
        }
        for (int j = 0; j < urls.length; j++) {
            if (!TextUtils.isEmpty(urls[j])) {
                try {
                    url = new URL(urls[j]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    is = connection.getInputStream();

                    Options opt = new Options();
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    opt.inSampleSize = sampleSize;

                    // getContentLength returns -1 when the server sends no length, which selects
                    // the second branch.
                    int imgLen = connection.getContentLength();
                    if (imgLen >= 0) {
                        byte[] imgData = new byte[imgLen];
                        byte[] temp = new byte[512];
                        int readLen;
                        int destPos = 0;
                        // Reads at most 512 bytes at a time and never past imgLen; if the stream
                        // ends early, the rest of imgData stays zero.
                        while (destPos < imgLen
                                && (readLen = is.read(temp, 0, Math.min(temp.length, imgLen - destPos))) > 0) {
                            System.arraycopy(temp, 0, imgData, destPos, readLen);
                            destPos += readLen;
                        }
                        bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
                        // The raw bytes are cached, not the sampled bitmap, so a later disk decode
                        // can use a different sample size.
                        writeBitmapToCache(imgData, keyurl);
                    } else {
                        // No length (e.g. a chunked reply): the body is read to its end.
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] temp = new byte[512];
                        int readLen;
                        while ((readLen = is.read(temp)) > 0) {
                            body.write(temp, 0, readLen);
                        }
                        byte[] imgData = body.toByteArray();
                        bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
                        writeBitmapToCache(imgData, keyurl);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null)
                    return bitmap;
            }
        }
        return bitmap;
    }

    /**
     * On success the byte count is added to the shared mCacheSize; on an IOException the partial
     * file is deleted and the total is left unchanged.
     */
    private void writeBitmapToCache(byte[] imgData, String url) {
        FileOutputStream fos = null;
        BufferedOutputStream outPutBuffer = null;
        File file = null;
        try {
            // Same naming rule as getFileFromCache: the prefix plus getMD5ofStr of the joined key.
            file = new File(mCacheDir + File.separator + FILE_ICON_TAG + new MD5().getMD5ofStr(url));
            fos = new FileOutputStream(file);
            outPutBuffer = new BufferedOutputStream(fos);
            outPutBuffer.write(imgData);
            outPutBuffer.flush();
            fos.flush();
            mCacheSize += imgData.length;
        } catch (IOException e1) {
            if (file != null && file.exists()) {
                file.delete();
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (outPutBuffer != null) {
                    outPutBuffer.close();
                }
            } catch (IOException e1) {
                Log.e(TAG, e1.toString());
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or decoded; sampleSize follows BitmapFactory's
     * inSampleSize meaning.
     */
    public static Bitmap tryToDecodeImageFile(String filePath, int sampleSize, boolean autoCompress) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            Options opt = new Options();
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            fis = new FileInputStream(filePath);
            if (sampleSize == 1) {
                bitmap = BitmapFactory.decodeStream(fis, null, opt);
            } else {
                opt.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(fis, null, opt);
            }
        } catch (OutOfMemoryError e) {
            // Retry once with a larger sample size
            if (autoCompress) {
                // Sample 1 becomes 4, 2 becomes 8, 4 becomes 8, 8 becomes 16; autoCompress is
                // passed as false so at most one retry happens.
                sampleSize = sampleSize >= 4 ? (sampleSize * 2) : (sampleSize * 4);
                bitmap = tryToDecodeImageFile(filePath, sampleSize, false);
            } else {
                Log.e(TAG, "Decode the file failed!, out of memory!");
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Counts only in-memory bitmaps, not files on disk.
     */
    public int getCacheNum() {
        if (mImageBuffer != null) {
            return mImageBuffer.size();
        }
        return 0;
    }

    /**
     * 清空当前可视界面的缓存
     */
    public void recycleBitmapByCacheArray(final ArrayList<String> keysList) {
        // keysList holds the keys to keep; all other bitmaps are recycled on a new thread.
        if (isRecycling || mImageBuffer == null || mImageBuffer.isEmpty() || keysList == null || keysList.isEmpty()) {
            return;
        }
        isRecycling = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // ConcurrentHashMap iterators do not throw on concurrent change, so lookups
                    // from getBitmap can run while this loop removes keys.
                    Set<String> keys = mImageBuffer.keySet();
                    Iterator<String> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (!keysList.contains(key)) {
                            // Taken out of the map before it is recycled, so no lookup can hand
                            // it out recycled.
                            Bitmap bm = mImageBuffer.remove(key);
                            if (bm != null && !bm.isRecycled()) {
                                bm.recycle();
                                iterator.remove();
                                mImageBuffer.remove(key);
                            }
                        }
                    }
                    System.gc();
                    // The flag is cleared on both the normal and exception paths, so a later call
                    // can run again.
                    isRecycling = false;
                } catch (Exception e) {
                    Log.e(TAG, "recycleBitmapByCacheArray exception " + e.getMessage());
                    e.printStackTrace();
                    isRecycling = false;
                }
            }
        }).start();
    }

    /**
     * 清空所有缓存
     */
    public void recycleBitmap() {
        // Unlike the partial recycle, this has no running flag, so overlapping calls each start a
        // thread.
        if (mImageBuffer == null || mImageBuffer.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Set<String> keys = mImageBuffer.keySet();
                    Iterator<String> iterator = keys.iterator();
                    String key;
                    while (iterator.hasNext()) {
                        key = iterator.next();

                        // Taken out of the map before it is recycled, as above.
                        Bitmap bm = mImageBuffer.remove(key);
                        if (bm != null && !bm.isRecycled()) {
                            bm.recycle();
                        }
                    }
                    System.gc();
                    // Also drops any entries added while the loop ran, without recycling them.
                    mImageBuffer.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static final String FILE_ICON_TAG = "icon_";

    /**
     * Returns null for an empty key or when no file exists yet, so callers check null before
     * decoding.
     */
    public File getFileFromCache(String url) {
        File file = null;
        if (!TextUtils.isEmpty(url)) {
            file = new File(mCacheDir + File.separator + FILE_ICON_TAG + new MD5().getMD5ofStr(url));
            if (file.exists())
                return file;
        }
        return null;
    }

    /**
     * Running byte total of the disk cache, -1 until the first constructor scans it; 20 MiB
     * (20971520 bytes) triggers trimming, which keeps under 10 MiB (10485760 bytes).
     */
    private static long mCacheSize = -1;
    private static final long MAX_CACHE_SIZE = 1024 * 1024 * 20;
    private static final long CLEAR_CACHE_SIZE = 1024 * 1024 * 10;

    /**
     * Walks subdirectories depth first and collects only regular files; a missing directory adds
     * nothing.
     */
    private void getAllFile(File dir, List<File> fileList) {
        if (fileList == null)
            throw new IllegalArgumentException("fileList is null");
        if (dir == null || !dir.exists())
            return;

        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                fileList.add(f);
            } else if (f.isDirectory()) {
                getAllFile(f, fileList);
            }
        }
    }

    /**
     * Returns the sum of all file lengths; on an exception the log gets the message and the
     * partial sum is returned.
     */
    private long computeDirSize() {
        long size = 0;
        try {
            List<File> fileList = new LinkedList<File>();
            getAllFile(new File(mCacheDir), fileList);
            for (File f : fileList) {
                size += f.length();
            }
        } catch (Exception e) {
            Log.e(TAG, "computeDirSize exception " + e.getMessage());
        }
        return size;
    }

    /**
     * Keeps the newest files that fit under 10 MiB and deletes the rest, then resets the running
     * total to what was kept.
     */
    private void cleanCache() {
        try {
            List<File> fileList = new LinkedList<File>();
            getAllFile(new File(mCacheDir), fileList);
            // Newest files first, so the most recent ones are kept
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    long time1 = f1.lastModified();
                    long time2 = f2.lastModified();
                    return time1 > time2 ? -1 : (time1 == time2 ? 0 : 1);
                }
            });

            long sum = 0;
            for (File f : fileList) {
                long length = f.length();
                // The loop continues after a deletion, so a smaller older file can still be kept:
                // with newest-first sizes of 4, 5, 3 and 0.5 MiB, it keeps 4 and 5 (sum 9),
                // deletes 3 (12 would not stay under 10), and keeps 0.5 (sum 9.5).
                if (sum + length < CLEAR_CACHE_SIZE) {
                    sum += length;
                    continue;
                }
                f.delete();
            }
            // Set from the kept files, so deletes that fail are not counted in the total.
            mCacheSize = sum;
        } catch (Exception e) {
            Log.e(TAG, "cleanCache exception " + e.getMessage());
        }
    }
}
