/*
 * Keeps one process-wide UserInfo, created on the first getInstance call, that holds a user name
 * and a login flag through setters only.
 */
package com.torvatix.core.model;

/**
 * The logged-in user, shared by the whole process. It is written from the login callback, which
 * runs on a binder thread, so the instance and its fields are thread-safe.
 */
public class UserInfo {

    private static volatile UserInfo sInstance;

    private volatile String mName;

    private volatile boolean mIsLogin;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        // Double-checked locking. Because the field is volatile, a thread that skips the lock
        // still sees the fully built instance that was published inside it.
        if (sInstance == null) {
            synchronized (UserInfo.class) {
                if (sInstance == null) {
                    sInstance = new UserInfo();
                }
            }
        }
        return sInstance;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setLogin(boolean isLogin) {
        mIsLogin = isLogin;
    }
}
