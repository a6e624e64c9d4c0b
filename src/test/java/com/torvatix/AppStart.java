/*
 * Drives a full start of the app under Robolectric to produce screenshots. It brings up the market
 * server, storage and login service, launches whatever activity the package declares for the
 * launcher, accepts a first-start dialog if one shows, then follows the welcome screen to the
 * activity it starts and clicks through five tabs. Before each shot it waits, pumping the main
 * looper, until the screen has loaded content, then renders the window's decor view into a PNG.
 */
package com.torvatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TabHost;

import com.android.installer_standin.InstallerStandIn;
import com.ralsadex.sdk.LoginServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part: starts the app from its launcher entry under Robolectric with the stand-ins of stubs/,
 * opens the five tabs of the home screen and writes a PNG of each to target/screens. Not a test of the app;
 * run it from the repository root with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // These come up before any activity is built, so the first screen already finds them
        // running.
        StandIns.startMarket();
        Application app = RuntimeEnvironment.getApplication();
        InstallerStandIn.mountStorage(app);
        LoginServiceStandIn.connect(app);
        File dir = new File("target/screens");
        dir.mkdirs();

        // Resolves the launcher entry from the manifest instead of naming a class; only the first
        // match is used, and get(0) throws if the package declares none.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, info.activityInfo.name);
        Activity welcome = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("started " + info.activityInfo.name);
        shot(welcome.getWindow().getDecorView(), new File(dir, "0-welcome.png"));
        // the traffic prompt of a first start: the user goes on
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        if (prompt != null && prompt.isShowing()) {
            System.out.println("traffic prompt shown, answered OK");
            shot(prompt.getWindow().getDecorView(), new File(dir, "0-traffic-prompt.png"));
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // A one-element array lets the lambda store the started intent; waitUntil polls until the
        // welcome screen has started another activity and fails the run after 60 s.
        Intent[] home = new Intent[1];
        StandIns.waitUntil(() -> (home[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        System.out.println("welcome went on to " + home[0].getComponent().getClassName());

        Activity market = Robolectric.buildActivity(Class.forName(home[0].getComponent().getClassName())
                .asSubclass(Activity.class), home[0]).setup().get();
        TabHost tabs = (TabHost) market.findViewById(android.R.id.tabhost);
        // The loop expects the tab widget to hold at least five tabs.
        for (int i = 0; i < 5; i++) {
            // the user taps the tab
            tabs.getTabWidget().getChildTabViewAt(i).performClick();
            // Waits until some list or grid in the tab's content has at least one non-header item,
            // so the shot shows loaded rows rather than an empty list.
            StandIns.waitUntil(() -> items(tabs.getCurrentView()) > 0);
            String name = tabs.getCurrentTabTag();
            System.out.println("tab " + name + ": " + items(tabs.getCurrentView()) + " items");
            // Tab shots are numbered from 1, after the welcome shots numbered 0, e.g. 1-<tag>.png
            // for the first tab.
            File png = new File(dir, (i + 1) + "-" + name + ".png");
            shot(market.getWindow().getDecorView(), png);
            System.out.println("  wrote " + png.getAbsolutePath());
        }
    }


    /** The most items any list or grid under the view holds, headers left out. */
    private static int items(View view) {
        // Counts this view's adapter, unwrapping a HeaderViewListAdapter so header and footer rows
        // are left out, then recurses into the children and keeps the maximum, not the sum; a tree
        // without adapters gives 0.
        int n = 0;
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter a = ((AdapterView<?>) view).getAdapter();
            if (a instanceof HeaderViewListAdapter) {
                a = ((HeaderViewListAdapter) a).getWrappedAdapter();
            }
            n = a.getCount();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n = Math.max(n, items(((ViewGroup) view).getChildAt(i)));
            }
        }
        return n;
    }

    private static void shot(View decor, File png) throws Exception {
        // Re-measures and lays out the decor at its current size with exact specs before drawing,
        // so the bitmap shows the latest content; a width or height of 0 makes createBitmap throw.
        int w = decor.getWidth(), h = decor.getHeight();
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value of 100 has no effect for the lossless PNG format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
