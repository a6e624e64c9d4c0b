package com.zaltaro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
