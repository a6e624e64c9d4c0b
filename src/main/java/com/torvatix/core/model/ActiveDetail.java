/*
 * Holds one activity's id, introduction text and list of apps. Setters fill it; the introduction
 * and apps can be read back, but the id cannot.
 */
package com.torvatix.core.model;

import java.util.ArrayList;

/**
 * Detail of one activity: its introduction and the apps of the "active_apps" array.
 */
public class ActiveDetail {

    private long mId;

    private String mIntroduction;

    private ArrayList<App> mApps;

    public void setId(long id) {
        mId = id;
    }

    public String getIntroduction() {
        return mIntroduction;
    }

    public void setIntroduction(String introduction) {
        mIntroduction = introduction;
    }

    public ArrayList<App> getApps() {
        return mApps;
    }

    public void setApps(ArrayList<App> apps) {
        mApps = apps;
    }
}
