package com.torvatix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
