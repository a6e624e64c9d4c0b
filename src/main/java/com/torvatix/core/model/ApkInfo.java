/*
 * Describes an APK file or package on the device: name, package name, integer version code and
 * name, size, a loaded icon Drawable, file path, install and system-app flags, a date string and a
 * can-move flag. Values are held as set, through plain getters and setters, and no field is
 * derived from another. The class declares Parcelable, and describeContents returns 0.
 */
package com.torvatix.core.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class ApkInfo implements Parcelable {

    private String mName;

    private String mPackageName;

    /**
     * mVersionCode is an int here, while App keeps its version code as a String.
     */
    private int mVersionCode;

    private String mVersionName;

    private long mSize;

    /**
     * mIcon holds a Drawable object itself rather than a path or URL, unlike the string icon
     * fields of the other model classes.
     */
    private Drawable mIcon;

    private String mApkPath;

    private boolean mHasInstall;

    private boolean mIsSystemApp;

    private String mDate;

    private boolean mIsCanMove;

    /**
     * Boolean accessors here use a get prefix, as in getIsCanMove, getHasInstall and
     * getIsSystemApp, instead of an is prefix.
     */
    public boolean getIsCanMove() {
        return mIsCanMove;
    }

    public void setIsCanMove(boolean isCanMove) {
        mIsCanMove = isCanMove;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setIcon(Drawable icon) {
        this.mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setApkPath(String apkPath) {
        this.mApkPath = apkPath;
    }

    public String getApkPath() {
        return mApkPath;
    }

    public void setHasInstall(boolean hasInstall) {
        this.mHasInstall = hasInstall;
    }

    public boolean getHasInstall() {
        return mHasInstall;
    }

    public void setIsSystemApp(boolean isSystemApp) {
        this.mIsSystemApp = isSystemApp;
    }

    public boolean getIsSystemApp() {
        return mIsSystemApp;
    }

    /**
     * The text includes every field except mVersionCode, and prints mIcon through the Drawable's
     * own toString.
     */
    public String toString() {
        return "ApkInfo mName = " + mName + ", mPackageName = " + mPackageName
                + ", mVersionName = " + mVersionName + ", mSize = " + mSize + ", mIcon = " + mIcon
                + ", mApkPath = " + mApkPath + ", mHasInstall = " + mHasInstall
                + ", mIsSystemApp = " + mIsSystemApp + ", mDate = " + mDate + ", mIsCanMove="
                + mIsCanMove + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
