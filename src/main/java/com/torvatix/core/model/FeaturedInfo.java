/*
 * Holds one featured slot's id, priority, icon, name and remark as a parser sets them. Only the
 * icon, name and remark have getters; the id and priority are written but cannot be read back
 * through this class.
 */
package com.torvatix.core.model;

/**
 * One entry of the "remarks" array: a slot of the recommend header. The remark is the route key
 * ("activity", "new", "hot" or "necessary") and the name is the slot label.
 */
public class FeaturedInfo {

    private long mId;

    private int mPriority;

    private String mIcon;

    private String mName;

    private String mRemark;

    public void setId(long id) {
        mId = id;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }
}
