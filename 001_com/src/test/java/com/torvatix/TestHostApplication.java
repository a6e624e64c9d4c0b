package com.torvatix;

import android.app.Application;

import com.torvatix.provider.MarketDbHelper;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Host set-up (robolectric.properties): each test is a new start of the app, while the app's
 * classes stay loaded between tests; the database helper singleton goes with the old start.
 */
public class TestHostApplication extends Application implements TestLifecycleApplication {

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
