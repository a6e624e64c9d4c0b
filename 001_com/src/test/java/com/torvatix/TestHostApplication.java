package com.torvatix;

import android.app.Application;

import com.torvatix.provider.MarketDbHelper;
import com.torvatix.provider.MarketProvider;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Host set-up (robolectric.properties): each test is a new start of the app. As on a phone, the
 * declared content providers exist before the app runs (the app also uses plain MarketProviders
 * that rely on the declared one having opened the database). The app's classes stay loaded between
 * tests, so the database helper singleton goes with the old start.
 */
public class TestHostApplication extends Application implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        getContentResolver().acquireContentProviderClient(MarketProvider.AUTHORITY).close();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ReflectionHelpers.setStaticField(MarketDbHelper.class, "mMarketDbHelper", null);
    }
}
