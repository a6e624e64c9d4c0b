/*
 * Gives download tests a JUnit rule that, before each test, starts the market server, mounts
 * primary storage and keeps the download folder under it. Its helpers read an app's detail through
 * the app's own HTTP and JSON code, start a download through the shared DownloadLoaderManager
 * singleton and poll the download table until the job settles. Held keeps download slots busy with
 * two requests that block on a local server until release(), so tests can watch work that waits
 * behind them.
 */
package com.torvatix;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.android.installer_standin.InstallerStandIn;
import com.sun.net.httpserver.HttpServer;
import com.torvatix.core.HttpRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.AppDetail;
import com.torvatix.core.model.management.Download;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Test support for the download jobs: the phone of a test, with the market stand-in up and the primary
 * storage mounted (TestHostApplication starts each test with nothing downloaded or installed before).
 */
public final class DownloadSupport extends ExternalResource {

    public Application app;
    /** The download folder, storage/torvatix/apps. */
    public File apps;

    @Override
    protected void before() throws Exception {
        // Runs once per test, after Robolectric has created that test's application.
        app = RuntimeEnvironment.getApplication();
        StandIns.startMarket();
        apps = new File(InstallerStandIn.mountStorage(app), "torvatix/apps");
    }

    /** The app as its detail page reads it from the market. */
    public App marketApp(long id) {
        // The request writes the response body into this buffer, which the parser then reads into
        // a fresh AppDetail, returned as its App supertype.
        StringBuffer json = new StringBuffer();
        new HttpRequestManager().request("http://apps.market.example/m2/apps/" + id, json, null);
        AppDetail detail = new AppDetail();
        new JsonParser(app).parseAppDetail(json.toString(), detail);
        return detail;
    }

    /** The app, downloaded by the engine, whose download thread has ended. */
    public App downloaded(long id) throws Exception {
        App a = marketApp(id);
        DownloadLoaderManager.getInstance().startDownLoad(app, a, "test@1");
        // Waits for the status value 4 and also for the manager to stop reporting the package as
        // started, so the download thread has ended and not just the table row changed.
        StandIns.waitUntil(() -> status(a.getPackageName()) == 4
                && !DownloadLoaderManager.getInstance().isReallyStart(a.getPackageName()));
        return a;
    }

    /** The package's download_status in the download table, 6 without a row. */
    public int status(String packageName) {
        try (Cursor c = app.getContentResolver().query(Download.CONTENT_URI, null, "package_name=?",
                new String[] {packageName}, null)) {
            // Matches on package name and reads only the first row; try-with-resources closes the
            // cursor.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("download_status")) : 6;
        }
    }

    public static byte[] served(String url) throws Exception {
        // Reads the whole response body into memory; a failing connection throws to the caller.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Two downloads the user started elsewhere, whose server holds the reply until release(), so they fill
     * the engine's two places; after release their link answers 404 and they end as failed.
     */
    public static final class Held {

        /**
         * Counted down once in release(); every request handler blocks on it until then.
         */
        private final CountDownLatch mRelease = new CountDownLatch(1);
        private final HttpServer mServer;

        public Held(Context context) throws Exception {
            // Port 0 lets the system pick a free port, which is read back from getAddress() when
            // the download links are built.
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", x -> {
                try {
                    // Holds the handler thread until release(); an interrupt restores the thread's
                    // flag and the 404 is still sent.
                    mRelease.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                x.sendResponseHeaders(404, -1);
                x.close();
            });
            // A cached pool gives each held request its own thread so both can block at once;
            // without an executor the server runs handlers one after another on its own thread.
            mServer.setExecutor(Executors.newCachedThreadPool());
            mServer.start();
            // Creates ids 901 and 902 with packages held1 and held2, each started under its own
            // tag.
            for (int i = 1; i <= 2; i++) {
                App app = new App();
                app.setAppId(900 + i);
                app.setName("Held " + i);
                app.setPackageName("org.example.held" + i);
                app.setVersionCode("1");
                app.setDownloadStatus(6);
                app.setApk("http://apps.market.example:" + mServer.getAddress().getPort() + "/held" + i + ".apk");
                DownloadLoaderManager.getInstance().startDownLoad(context, app, "test@" + i);
            }
        }

        /** Lets the held downloads fail and waits until their places are free. */
        public void release() throws InterruptedException {
            mRelease.countDown();
            // Waits until the manager has let go of both packages before stopping the server;
            // stop(0) does not wait for open exchanges.
            StandIns.waitUntil(() -> !DownloadLoaderManager.getInstance().isReallyStart("org.example.held1")
                    && !DownloadLoaderManager.getInstance().isReallyStart("org.example.held2"));
            mServer.stop(0);
        }
    }
}
