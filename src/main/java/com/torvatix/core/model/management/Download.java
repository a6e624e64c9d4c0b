/*
 * Holds one row of the download table as a plain mutable object whose fields are read and written
 * only through getters and setters that do no checks, so unset fields keep Java defaults (0,
 * false, null). The nested Columns class gives one column name for each of the 23 fields, and code
 * mapping a row pairs each constant with its accessor. CONTENT_URI joins the provider authority
 * with TABLE_NAME to address the table, and instances share no state apart from these constants.
 */
package com.torvatix.core.model.management;

import android.net.Uri;

/**
 * Download model.
 *
 */
public class Download {
    /**
     * Also the last path segment of CONTENT_URI, so changing it changes the URI as well.
     */
    public final static String TABLE_NAME = "download";

    public final static Uri CONTENT_URI = Uri.parse("content://com.torvatix"
            + "/" + TABLE_NAME);

    /**
     * Row key, stored under the "_id" column, the name Android's CursorAdapter expects; distinct
     * from mAppId, which maps to the column literally named "id".
     */
    private long mId;

    private long mAppId;

    /**
     * Any int is stored as given and it starts at 0; this class defines no allowed values, and the
     * same holds for mInstallStatus.
     */
    private int mDownloadStatus;

    private int mInstallStatus;

    /**
     * mSize and mDownloadSize are separate fields with separate columns (SIZE and DOWNLOADSIZE);
     * setting one never changes the other.
     */
    private long mSize;

    private String mPackageName;

    /**
     * Both time fields are raw longs that the class neither converts nor checks.
     */
    private long mDownloadTime;

    private String mName;

    /**
     * Held as a String rather than a number, so comparing two codes as text puts "9" after "10";
     * parse first when numeric order matters.
     */
    private String mVersionCode;

    private String mVersionName;

    private String mPublisher;

    private String mProvider;

    private String mApk;

    private String mIcon;

    private int mRank;

    private long mUpdateTime;

    private String mIconPath;

    private long mDownloadSize;

    /**
     * Starts false until set and maps to the ICONDOWNLOADSTATUS column.
     */
    private boolean mIconDownloadStatus;

    /**
     * Not clamped: a value below 0 or above 100 is stored unchanged.
     */
    private int mDownLoadPercent;

    private String mTPApk;

    private String mTPIcon;

    /**
     * Read and written through setTPApkRealURL and getTPApkRealURL, while Update uses
     * getRealApkURL for its field under the same "realapkurl" column.
     */
    private String mRealApkURL;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long appId) {
        this.mAppId = appId;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.mDownloadStatus = downloadStatus;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * Get download time.
     */
    public long getDownloadTime() {
        return mDownloadTime;
    }

    /**
     * Set download time.
     */
    public void setDownloadTime(long downloadTime) {
        this.mDownloadTime = downloadTime;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setVersionCode(String code) {
        mVersionCode = code;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public void setVersionName(String name) {
        mVersionName = name;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public void setPublisher(String publisher) {
        mPublisher = publisher;
    }

    public String getPublisher() {
        return mPublisher;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setApk(String apk) {
        mApk = apk;
    }

    public String getApk() {
        return mApk;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public int getRank() {
        return mRank;
    }

    public void setUpdateTime(long time) {
        mUpdateTime = time;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setIconPath(String path) {
        mIconPath = path;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public void setDownloadSize(long downloadSize) {
        mDownloadSize = downloadSize;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public void setIconDownloadStatus(boolean status) {
        mIconDownloadStatus = status;
    }

    public boolean getIconDownloadStatus() {
        return mIconDownloadStatus;
    }

    public void setDownLoadPercent(int percent) {
        mDownLoadPercent = percent;
    }

    public int getDownLoadPercent() {
        return mDownLoadPercent;
    }

    public void setInstallStatus(int installStatus) {
        this.mInstallStatus = installStatus;
    }

    public int getInstallStatus() {
        return mInstallStatus;
    }

    public void setTPApk(String iTPApk) {
        this.mTPApk = iTPApk;
    }

    public String getTPApk() {
        return mTPApk;
    }

    public void setTPIcon(String iTPIcon) {
        this.mTPIcon = iTPIcon;
    }

    public String getTPIcon() {
        return mTPIcon;
    }

    public void setTPApkRealURL(String iTPApkRealURL) {
        this.mRealApkURL = iTPApkRealURL;
    }

    public String getTPApkRealURL() {
        return mRealApkURL;
    }

    /**
     * Column names for the table, one per field above; constant names and string values follow
     * different styles, e.g. DOWNLOADSTATUS is "download_status" but DOWNLOADSIZE is
     * "downloadsize", so copy the string rather than deriving it from the constant name.
     */
    public static class Columns {
        public static final String ID = "_id";

        /**
         * Maps to "id", not "_id"; swapping APP_ID and ID mixes up the app id with the row key.
         */
        public static final String APP_ID = "id";

        public static final String PACKAGE_NAME = "package_name";

        public static final String DOWNLOADSTATUS = "download_status";

        public static final String DOWNLOAD_TIME = "download_time";

        public static final String NAME = "name";

        public static final String VERSION_CODE = "version_code";

        public static final String VERSION_NAME = "version_name";

        public static final String SIZE = "size";

        public static final String PUBLISHER = "publisher";

        public static final String PROVIDER = "provider";

        public static final String APK = "apk";

        public static final String ICON = "icon";

        public static final String RANK = "rank";

        public static final String UPDATE_TIME = "update_time";

        public static final String ICONPATH = "icon_path";

        public static final String DOWNLOADSIZE = "downloadsize";

        public static final String ICONDOWNLOADSTATUS = "icon_download_status";

        public static final String DOWNLOADPERCENT = "download_percent";

        public static final String INSTALLSTATUS = "install_status";

        public static final String TPAPK = "tpapk";

        public static final String TPICON = "tpicon";

        public static final String REALAPKURL = "realapkurl";

    }

}
