/*
 * Represents one app entry along with local download state. Columns names the column and JSON
 * keys, and JSON_ARRAY_NAME names the array a list arrives in. The fields hold ids, names,
 * versions, icon and APK locations, price, ranking, categories and ratings, plus an icon path and
 * download and install progress that have no key. Parcelling runs through writeToParcel and
 * readFromParcel, which walk one fixed field order, and CREATOR makes an empty App and calls
 * readFromParcel. AppDetail extends both methods by appending after this order, so the order is
 * part of that class's format too.
 */
package com.torvatix.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * @Description: APP表属性及其对应关系
 */
public class App implements Parcelable {

    /**
     * Columns is an inner class of constants only. Because they are compile-time constants, they
     * are reached as App.Columns.NAME without an App instance. Each value is the key text, and
     * some differ from the field names, as noted below.
     */
    public class Columns {
        public static final String ID = "_id";
        public static final String APP_ID = "id";
        public static final String NAME = "name";
        public static final String PACKAGE_NAME = "package_name";
        public static final String VERSION_CODE = "version_code";
        public static final String VERSION_NAME = "version_name";
        public static final String SIZE = "size";
        public static final String POSITION = "position";
        public static final String PUBLISHER = "publisher";
        public static final String PROVIDER = "provider";
        public static final String APK = "apk";
        public static final String ICON = "icon";
        public static final String RANK = "rank";
        /**
         * DOWNLOAD_TIME maps to "download_count". Its field mDownloadTime holds that count, as the
         * downloadCount parameter of setDownloadTime shows.
         */
        public static final String DOWNLOAD_TIME = "download_count";
        public static final String ADD_TIME = "add_time";
        public static final String UPDATE_TIME = "update_time";
        /**
         * ICON_TAG maps to "tag" and pairs with mTag, not with the icon fields.
         */
        public static final String ICON_TAG = "tag";
        public static final String READ_COUNT = "read_count";
        public static final String PAY_TYPE = "pay_type";
        public static final String APP_TYPE = "app_type";
        public static final String STATUS = "status";
        public static final String RECOMMEND_COUNT = "recommend_count";
        public static final String BANNER_ICON = "banner_icon";
        public static final String PRICE = "price";
        /**
         * TP_APK and TP_ICON are keys separate from APK and ICON, and they fill mTpApk and
         * mTpIcon.
         */
        public static final String TP_APK = "tp_apk";
        public static final String TP_ICON = "tp_icon";
        public static final String DESCRIPTION = "description";
        public static final String SCREENSHOT = "screenshot";
        public static final String APP_CATEGORIES = "categories";

        /**
         * The four keys from STARS on back the stars, sub_comment, pages and total fields, which
         * use plain names instead of the m prefix.
         */
        public static final String STARS = "stars";/* for commet */
        public static final String SUB_COMMENT = "sub_comment";
        public static final String PAGES = "pages";
        public static final String TOTAL = "total";
    }

    public static final String JSON_ARRAY_NAME = "app_list";

    private long mId;

    private long mAppId;

    private String mName;

    private String mPackageName;

    /**
     * mVersionCode is a String, so ordering versions needs parsing first; comparing the strings
     * directly would put "10" before "9".
     */
    private String mVersionCode;

    private String mVersionName;

    private long mSize;

    private String mPublisher;

    private String mProvider;
    // app download path.
    private String mApk;

    private String mIcon;

    private int mRank;

    private int mDownloadTime;

    private long mAddTime;

    private long mUpdateTime;

    /**
     * mIconPath and mIconDownloadStatus have no Columns key. mIconPath is parcelled but
     * mIconDownloadStatus is not, so it reads false on a copy built by CREATOR.
     */
    private String mIconPath;

    private boolean mIconDownloadStatus;

    private int mReadCount;

    /**
     * mTag and mPosition are not written to the parcel, so a copy built by CREATOR has null and 0
     * there.
     */
    private String mTag;

    private int mPosition;

    /**
     * The download and install fields from mDownloadSize to mInstallStatus have no Columns key but
     * are parcelled, so progress survives passing an App through a Parcel.
     */
    private long mDownloadSize;

    private int mDownloadStatus;

    private int mDownLoadPercent;

    private int mInstallStatus;

    // payment type
    private String mPayType;

    private int mAppType;

    private int mStatus;

    private int mRecommendCount;

    private String mBannerIcon;

    private float mPrice;

    private String mTpApk;

    /**
     * mRealApkURL has no Columns key. It is kept apart from mApk and mTpApk and is carried in the
     * parcel.
     */
    private String mRealApkURL;

    private String mTpIcon;

    private String mDescription;

    /**
     * mAppCategories backs the "categories" key and is not parcelled; getAppCategories joins it
     * into one string.
     */
    private String[] mAppCategories;

    private float stars;

    private String sub_comment;

    /**
     * pages and total are declared on one line and are the last two ints in the parcel order.
     */
    private int pages, total;

    @Override
    public String toString() {
        return "App [mId=" + mId + ", mAppId=" + mAppId + ", mName=" + mName + ", mPackageName="
                + mPackageName + ", mVersionCode=" + mVersionCode + ", mVersionName="
                + mVersionName + ", mSize=" + mSize + ", mPublisher=" + mPublisher + ", mProvider="
                + mProvider + ", mApk=" + mApk + ", mIcon=" + mIcon + ", mRank=" + mRank
                + ", mDownloadTime=" + mDownloadTime + ", mAddTime=" + mAddTime + ", mUpdateTime="
                + mUpdateTime + ", mIconPath=" + mIconPath + ", mIconDownloadStatus="
                + mIconDownloadStatus + ", mDownloadSize=" + mDownloadSize + ", mDownloadStatus="
                + mDownloadStatus + ", mDownLoadPercent=" + mDownLoadPercent + ", mInstallStatus="
                + mInstallStatus + ", mReadCount=" + mReadCount + ", mPayType=" + mPayType
                + ", mAppType=" + mAppType + ", mStatus=" + mStatus + ", mRecommendCount="
                + mRecommendCount + ", mBannerIcon=" + mBannerIcon + ", mPrice=" + mPrice
                + ", mTpApk=" + mTpApk + ", mRealApkURL=" + mRealApkURL + ", mTpIcon=" + mTpIcon
                + ", mPosition=" + mPosition + "]";
    }

    public String getSubComment() {
        return sub_comment;
    }

    public void setSubComment(String sub_comment) {
        this.sub_comment = sub_comment;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setStars(float stars) {
        this.stars = stars;
    }

    public float getStars() {
        return stars;
    }

    /**
     * Joins the categories with single spaces and returns "" when the array is null or empty. The
     * builder is checked for emptiness before each append, so the first non-empty value gets no
     * leading space: {"Game", "Puzzle"} gives "Game Puzzle", and {"", "Tools"} gives "Tools"
     * because the empty first entry leaves the builder empty. A null element is appended as the
     * text "null".
     */
    public String getAppCategories() {
        StringBuilder categories = new StringBuilder();
        if (mAppCategories != null) {
            for (String cate : mAppCategories) {
                if (TextUtils.isEmpty(categories))
                    categories.append(cate);
                else
                    categories.append(" ").append(cate);
            }

        }
        return categories.toString();
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in this App.
     */
    public String[] getCategories() {
        return mAppCategories;
    }

    public void setCategories(String[] categories) {
        this.mAppCategories = categories;
    }

    /**
     * AppDetail overrides getDescription and setDescription with its own field, so on an AppDetail
     * this field of App is not set through them.
     */
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        this.mPrice = price;
    }

    public int getAppType() {
        return mAppType;
    }

    public void setAppType(int appType) {
        this.mAppType = appType;
    }

    public int getRecommendCount() {
        return mRecommendCount;
    }

    public void setRecommendCount(int mRecommendCount) {
        this.mRecommendCount = mRecommendCount;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public void setReadCount(int readCount) {
        this.mReadCount = readCount;
    }

    public String getPayType() {
        return mPayType;
    }

    public void setPayType(String payType) {
        this.mPayType = payType;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public String getBannerIcon() {
        return mBannerIcon;
    }

    public void setBannerIcon(String bannerIcon) {
        this.mBannerIcon = bannerIcon;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the parcel format: readFromParcel must read the same types in the same
     * order, and AppDetail appends its own values after the last write here. mStatus is written
     * twice, once at the status slot and again after mDescription, and both slots are read back,
     * so removing either side would shift every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mAppId);
        dest.writeString(mName);
        dest.writeString(mPackageName);
        dest.writeString(mVersionCode);
        dest.writeString(mVersionName);
        dest.writeLong(mSize);
        dest.writeString(mPublisher);
        dest.writeString(mProvider);
        dest.writeString(mApk);
        dest.writeString(mIcon);
        dest.writeInt(mRank);
        dest.writeInt(mDownloadTime);
        dest.writeLong(mAddTime);
        dest.writeLong(mUpdateTime);
        dest.writeString(mIconPath);
        dest.writeInt(mReadCount);
        dest.writeString(mPayType);
        dest.writeInt(mAppType);
        dest.writeInt(mStatus);
        dest.writeInt(mRecommendCount);
        dest.writeString(mBannerIcon);
        dest.writeFloat(mPrice);
        dest.writeInt(mDownLoadPercent);
        dest.writeLong(mDownloadSize);
        dest.writeInt(mDownloadStatus);
        dest.writeInt(mInstallStatus);
        dest.writeString(mTpApk);
        dest.writeString(mRealApkURL);
        dest.writeString(mTpIcon);
        dest.writeString(mDescription);
        dest.writeInt(mStatus);
        dest.writeInt(pages);
        dest.writeInt(total);
    }

    /**
     * Not part of Parcelable: CREATOR calls it on a fresh App, and AppDetail overrides it to read
     * its extra values after these. flags is not used.
     */
    public void readFromParcel(Parcel in, int flags) {
        mId = in.readLong();
        mAppId = in.readLong();
        mName = in.readString();
        mPackageName = in.readString();
        mVersionCode = in.readString();
        mVersionName = in.readString();
        mSize = in.readLong();
        mPublisher = in.readString();
        mProvider = in.readString();
        mApk = in.readString();
        mIcon = in.readString();
        mRank = in.readInt();
        mDownloadTime = in.readInt();
        mAddTime = in.readLong();
        mUpdateTime = in.readLong();
        mIconPath = in.readString();
        mReadCount = in.readInt();
        mPayType = in.readString();
        mAppType = in.readInt();
        mStatus = in.readInt();
        mRecommendCount = in.readInt();
        mBannerIcon = in.readString();
        mPrice = in.readFloat();
        mDownLoadPercent = in.readInt();
        mDownloadSize = in.readLong();
        mDownloadStatus = in.readInt();
        mInstallStatus = in.readInt();
        mTpApk = in.readString();
        mRealApkURL = in.readString();
        mTpIcon = in.readString();
        mDescription = in.readString();
        // Second read of mStatus, matching the second write; it overwrites the value read earlier
        // with the same value.
        mStatus = in.readInt();
        pages = in.readInt();
        total = in.readInt();
    }

    /**
     * Builds an App with default values and fills it through readFromParcel, so fields left out of
     * the parcel keep their defaults.
     */
    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {

        @Override
        public App createFromParcel(Parcel source) {
            App app = new App();
            app.readFromParcel(source, 0);
            return app;
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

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

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(String versionCode) {
        this.mVersionCode = versionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public String getPublisher() {
        return mPublisher;
    }

    public void setPublisher(String publisher) {
        this.mPublisher = publisher;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        this.mProvider = provider;
    }

    public String getApk() {
        return mApk;
    }

    public void setApk(String apk) {
        this.mApk = apk;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        this.mRank = rank;
    }

    public int getDownloadTime() {
        return mDownloadTime;
    }

    public void setDownloadTime(int downloadCount) {
        this.mDownloadTime = downloadCount;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public void setAddTime(long addTime) {
        this.mAddTime = addTime;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.mUpdateTime = updateTime;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public void setIconPath(String iconPath) {
        this.mIconPath = iconPath;
    }

    /**
     * Returns the in-memory icon download flag, which is false unless setIconDownloadStatus set
     * it.
     */
    public boolean getIconDownloadStatus() {
        return mIconDownloadStatus;
    }

    public void setIconDownloadStatus(boolean iconDownloadStatus) {
        this.mIconDownloadStatus = iconDownloadStatus;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.mDownloadSize = downloadSize;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.mDownloadStatus = downloadStatus;
    }

    public int getDownLoadPercent() {
        return mDownLoadPercent;
    }

    public void setDownLoadPercent(int downLoadPercent) {
        this.mDownLoadPercent = downLoadPercent;
    }

    public int getInstallStatus() {
        return mInstallStatus;
    }

    public void setInstallStatus(int installStatus) {
        this.mInstallStatus = installStatus;
    }

    public String getTpApk() {
        return mTpApk;
    }

    public void setTpApk(String mTpApk) {
        this.mTpApk = mTpApk;
    }

    public String getTpIcon() {
        return mTpIcon;
    }

    public void setTpIcon(String mTpIcon) {
        this.mTpIcon = mTpIcon;
    }

    public void setRealApkURL(String mRealApkURL) {
        this.mRealApkURL = mRealApkURL;
    }

    public String getRealApkURL() {
        return mRealApkURL;
    }
}
