/*
 * Holds one row of the update table as a plain mutable object, with a getter and setter per field
 * and no checks, so unset fields keep Java defaults (0, false, null). The nested Columns class
 * names the table's columns: it lists 25 names against 23 fields, and the two old-version columns
 * have no field here. CONTENT_URI joins the authority shared with Download and TABLE_NAME to
 * address the table.
 */
package com.torvatix.core.model.management;

import android.net.Uri;

/**
 * Update model.
 *
 */
public class Update {
    /**
     * The table name carries a _tab suffix, so CONTENT_URI ends in /update_tab rather than
     * /update.
     */
    public final static String TABLE_NAME = "update_tab";

    public final static Uri CONTENT_URI = Uri.parse("content://com.torvatix"
            + "/" + TABLE_NAME);

    /**
     * Row key for the "_id" column; mAppId maps to the separate "id" column.
     */
    private long mId;

    private long mAppId;

    /**
     * Kept as an int rather than a boolean; the class stores any value given and gives none a
     * meaning.
     */
    private int mIsIgnored;

    /**
     * Stored under "update_status"; any int is accepted and it starts at 0.
     */
    private int mUpdateStatus;

    private long mSize;

    private String mPackageName;

    /**
     * Named and stored like Download's field, under the same "download_time" column name.
     */
    private long mDownloadTime;

    private String mName;

    /**
     * The version stored under VERSION_CODE; held as text, so "9" compares after "10" unless
     * parsed.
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

    /**
     * Stored under "update_size" and independent of mSize; setting one leaves the other unchanged.
     */
    private long mUpdateSize;

    private boolean mIconDownloadStatus;

    /**
     * Not clamped; a value outside 0 to 100 is stored as given.
     */
    private int mUpdatePercent;

    private String mTPApk;

    private String mTPIcon;

    /**
     * Accessed through setRealApkURL and getRealApkURL here, while Download uses getTPApkRealURL;
     * both map to "realapkurl".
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

    public int getUpdateStatus() {
        return mUpdateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.mUpdateStatus = updateStatus;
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

    public void setUpdateSize(long updateSize) {
        mUpdateSize = updateSize;
    }

    public long getUpdateSize() {
        return mUpdateSize;
    }

    public void setIconDownloadStatus(boolean status) {
        mIconDownloadStatus = status;
    }

    public boolean getIconDownloadStatus() {
        return mIconDownloadStatus;
    }

    public void setUpdatePercent(int percent) {
        mUpdatePercent = percent;
    }

    public int getUpdatePercent() {
        return mUpdatePercent;
    }

    public void setIsIgnored(int iIgnored) {
        this.mIsIgnored = iIgnored;
    }

    public int getIsIgnored () {
        return mIsIgnored;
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

    public void setRealApkURL(String iRealApkURL) {
        this.mRealApkURL = iRealApkURL;
    }

    public String getRealApkURL() {
        return mRealApkURL;
    }

    /**
     * Column names for the table; most strings match Download's, while the status, size and
     * percent columns use update_ names and ISIGNORED adds "is_ignored".
     */
    public static class Columns {
        public static final String ID = "_id";

        public static final String APP_ID = "id";

        public static final String PACKAGE_NAME = "package_name";

        public static final String UPDATESTATUS = "update_status";

        public static final String DOWNLOAD_TIME = "download_time";

        public static final String NAME = "name";

        /**
         * These two columns have no field or accessor in this class, so an Update object cannot
         * hold their values.
         */
        public static final String VERSION_OLD_CODE = "version_old_code";

        public static final String VERSION_OLD_NAME = "version_old_name";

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

        public static final String UPDATESIZE = "update_size";

        public static final String ICONDOWNLOADSTATUS = "icon_download_status";

        public static final String UPDATEPERCENT = "update_percent";

        /**
         * Pairs with the int field mIsIgnored, not a boolean.
         */
        public static final String ISIGNORED = "is_ignored";

        public static final String TPAPK = "tpapk";

        public static final String TPICON = "tpicon";

        public static final String REALAPKURL = "realapkurl";
    }
}
