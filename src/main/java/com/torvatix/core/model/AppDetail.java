/*
 * Extends App with a description, two screenshot arrays, permission info and star info for a
 * single app view. Parcelling writes App's sequence first and then the description and both
 * screenshot arrays, and readFromParcel reads them back in that order. CREATOR builds an empty
 * AppDetail and calls readFromParcel.
 */
package com.torvatix.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * @Description: AppDetail表属性及其对应关系
 */
public class AppDetail extends App {

    /**
     * Columns inherits every key of App.Columns. DESCRIPTION and SCREENSHOT are redeclared with
     * the same text, so either class's constant gives the same key.
     */
    public class Columns extends App.Columns {
        public static final String DESCRIPTION = "description";

        public static final String MESSAGE = "message";

        public static final String SCREENSHOT = "screenshot";

        public static final String TP_SCREENSHOT = "tp_screenshot";
    }

    public static final String JSON_ARRAY_NAME = "app";

    /**
     * This mDescription is separate from App's private one. The overridden getter and setter use
     * this copy, while App.writeToParcel still writes App's copy before this one is appended.
     */
    private String mDescription;

    private String[] mScreenshot;

    private String[] mTpScreenshot;

    /**
     * mPermissionInfos and mDetailStarsInfo are not parcelled, so an AppDetail built by CREATOR
     * has both null.
     */
    private ArrayList<PermissionInfo> mPermissionInfos;

    private DetailStarsInfo mDetailStarsInfo;

    public AppDetail() {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mDescription);
        // null arrays are written as a -1 length so reading stays aligned
        dest.writeStringArray(mScreenshot);
        dest.writeStringArray(mTpScreenshot);
    }

    @Override
    public void readFromParcel(Parcel in, int flags) {
        super.readFromParcel(in, flags);
        mDescription = in.readString();
        // createStringArray returns null for an array that was written as null.
        mScreenshot = in.createStringArray();
        mTpScreenshot = in.createStringArray();
    }

    /**
     * Hides App.CREATOR. A Parcel written from an AppDetail must be read through this creator so
     * the three extra values are consumed.
     */
    public static final Creator<AppDetail> CREATOR = new Parcelable.Creator<AppDetail>() {

        @Override
        public AppDetail createFromParcel(Parcel source) {
            AppDetail appDetail = new AppDetail();
            appDetail.readFromParcel(source, 0);
            return appDetail;
        }

        @Override
        public AppDetail[] newArray(int size) {
            return new AppDetail[size];
        }
    };

    public DetailStarsInfo getDetailStarsInfo() {
        return mDetailStarsInfo;
    }

    public void setDetailStarsInfo(DetailStarsInfo detailStarsInfo) {
        this.mDetailStarsInfo = detailStarsInfo;
    }

    public ArrayList<PermissionInfo> getPermissionInfos() {
        return mPermissionInfos;
    }

    public void setPermissionInfos(ArrayList<PermissionInfo> permissionInfos) {
        this.mPermissionInfos = permissionInfos;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String[] getScreenshot() {
        return mScreenshot;
    }

    public void setScreenshot(String[] mScreenshot) {
        this.mScreenshot = mScreenshot;
    }

    public String[] getTpScreenshot() {
        return mTpScreenshot;
    }

    public void setTpScreenshot(String[] mTpScreenshot) {
        this.mTpScreenshot = mTpScreenshot;
    }

}
