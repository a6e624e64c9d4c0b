/*
 * Holds one advertisement entry for storage and display. Columns lists the column and key names,
 * and JSON_ARRAY_NAME names the array that holds a list of them. Each field is read and written
 * only through its getter and setter, with no checks. Time fields here are longs, unlike the
 * string update time kept for activities.
 */
package com.torvatix.core.model;

public class Advertisement {

    public static class Columns {
        public static final String ID = "_id";
        public static final String ADVERTISEMENT_ID = "id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String REAL_READ_COUNT = "real_read_count";
        public static final String STATUS = "status";
        /**
         * The column text is spelled "postion", so every table or JSON source read with POSITION
         * must use that exact spelling.
         */
        public static final String POSITION = "postion";
        public static final String KEEP_TIME = "keep_time";
        /**
         * The featured constants keep their stored keys: FEATURED_TYPE is "type", FEATURED_ID is
         * "type_id" and FEATURED_ICON is "banner_icon", so field names and stored names differ.
         */
        public static final String FEATURED_TYPE = "type";
        public static final String FEATURED_ID = "type_id";
        public static final String FEATURED_ICON = "banner_icon";
        public static final String DETAIL_URL = "detail_url";
        public static final String PRIORITY = "priority";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
    }

    public static final String JSON_ARRAY_NAME = "ad_list";

    private long mId;

    private long mAdvertisementId;

    private String mTitle;

    private String mDescription;

    private long mRealReadCount;

    private int mStatus;

    private int mPosition;

    private int mKeepTime;

    private int mFeaturedType;

    private long mFeaturedId;

    private String mFeaturedIcon;

    private String mDetailUrl;

    private int mPriority;

    /**
     * mCreateTime and mUpdateTime are longs, so a time given as a string must be converted before
     * setCreateTime or setUpdateTime.
     */
    private long mCreateTime;

    private long mUpdateTime;

    /**
     * mFeaturedIconPath has no Columns entry and is set only through setFeaturedIconPath,
     * separately from mFeaturedIcon.
     */
    private String mFeaturedIconPath;

    /**
     * The empty constructor leaves numeric fields at 0 and strings at null until the setters run.
     */
    public Advertisement() {

    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public long getRealReadCount() {
        return mRealReadCount;
    }

    public void setRealReadCount(long mRealReadCount) {
        this.mRealReadCount = mRealReadCount;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public int getKeepTime() {
        return mKeepTime;
    }

    public void setKeepTime(int mKeepTime) {
        this.mKeepTime = mKeepTime;
    }

    public String getFeaturedIconPath() {
        return mFeaturedIconPath;
    }

    public void setFeaturedIconPath(String mFeaturedIconPath) {
        this.mFeaturedIconPath = mFeaturedIconPath;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getAdvertisementId() {
        return mAdvertisementId;
    }

    public void setAdvertisementId(long advertisementId) {
        mAdvertisementId = advertisementId;
    }

    public long getFeaturedId() {
        return mFeaturedId;
    }

    public void setFeaturedId(long featuredId) {
        mFeaturedId = featuredId;
    }

    public int getFeaturedType() {
        return mFeaturedType;
    }

    public void setFeaturedType(int featuredType) {
        mFeaturedType = featuredType;
    }

    public String getFeaturedIcon() {
        return mFeaturedIcon;
    }

    /**
     * The parameter is named after the "banner_icon" key that FEATURED_ICON maps to, and the value
     * lands in mFeaturedIcon.
     */
    public void setFeaturedIcon(String banner_icon) {
        mFeaturedIcon = banner_icon;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        mDetailUrl = detailUrl;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

}
