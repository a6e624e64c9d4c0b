/*
 * Holds a permission's title and two texts. Only the title has a getter, so the Chinese and
 * English contents are stored but cannot be read through this class.
 */
package com.torvatix.core.model;

/**
 * One app permission from the "permissions" array: a title and its Chinese and English texts.
 */
public class PermissionInfo {

    private String mTitle;

    private String mCnContent;

    private String mEnContent;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCnContent(String cnContent) {
        mCnContent = cnContent;
    }

    public void setEnContent(String enContent) {
        mEnContent = enContent;
    }
}
