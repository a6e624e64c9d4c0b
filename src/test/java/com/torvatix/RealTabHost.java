/*
 * Supplies Robolectric shadow classes that replace the default shadows for tab hosting, so the
 * framework's own code runs. The TabHost shadow and the empty RealTabSpec add no overrides, which
 * leaves the real methods in place. HostedActivity returns the activity's real parent field, and
 * NoSdkSandbox answers false to a platform check on the tab start path.
 */
package com.torvatix;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up: lets the framework's own TabHost, TabSpec, ActivityGroup run under Robolectric instead of its
 * recording stand-ins, so MarketHomeActivity gets real tab views and tab activities.
 * robolectric.properties names these shadows for every test.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A tab activity's getParent() is its ActivityGroup, as the framework sets it. */
    @Implements(Activity.class)
    public static class HostedActivity extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            // Reads the private mParent field that the framework fills when an ActivityGroup
            // starts a child, so a top-level activity gets null.
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /** The framework's own ActivityGroup, whose current activity is the tab's. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends HostedActivity {
    }

    /** LocalActivityManager starts tab activities through ActivityThread, which asks this first. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, so every tab intent goes on as an ordinary activity start.
            return false;
        }
    }
}
