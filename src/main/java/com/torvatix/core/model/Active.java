/*
 * Holds one activity entry: Columns gives the column names used to store it, JSON_ARRAY_NAME the
 * key of the array it is listed under, and the fields carry values only through their getters and
 * setters. Nothing is validated or converted, and scan number and update time stay strings.
 */
package com.torvatix.core.model;

public class Active {

    public static class Columns {
        /**
         * ID and ACTIVE_ID are separate columns, "_id" and "id". They map to mId and mActiveId
         * respectively, so the two values must not be swapped when reading rows.
         */
        public static final String ID = "_id";
        public static final String ACTIVE_ID = "id";
        public static final String TITLE = "title";
        public static final String ICON = "icon";
        public static final String SCAN_NUM = "scan_num";
        public static final String UPDATE_TIME = "update_time";
    }

    public static final String JSON_ARRAY_NAME = "activity_list";

    private long mId;

    private long mActiveId;

    private String mTitle;

    private String mIcon;

    /**
     * mIconPath has no Columns entry and is filled only through setIconPath, apart from the icon
     * value in mIcon.
     */
    private String mIconPath;

    private String mScanNum;

    private String mUpdateTime;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getActiveId() {
        return mActiveId;
    }

    public void setActiveId(long activeId) {
        mActiveId = activeId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public void setIconPath(String iconPath) {
        mIconPath = iconPath;
    }

    public String getScanNum() {
        return mScanNum;
    }

    public void setScanNum(String scanNum) {
        mScanNum = scanNum;
    }

    public String getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    @Override
    public String toString() {
        return "Active [mId=" + mId + ", mActiveId=" + mActiveId + ", mTitle=" + mTitle + ", mIcon="
                + mIcon + ", mIconPath=" + mIconPath + ", mScanNum=" + mScanNum + ", mUpdateTime"
                + mUpdateTime +"]";
    }
}
