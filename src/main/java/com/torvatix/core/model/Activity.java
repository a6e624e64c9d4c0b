/*
 * Holds an activity's id, title and description. It has setters only, so none of these values can
 * be read back through this class.
 */
package com.torvatix.core.model;

/**
 * Header of an activity read from the "activity" object: its id, title and description.
 */
public class Activity {

    private long mActivityId;

    private String mTitle;

    private String mDescription;

    public void setActivityId(long activityId) {
        mActivityId = activityId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
