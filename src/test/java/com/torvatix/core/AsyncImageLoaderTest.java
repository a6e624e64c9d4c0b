/*
 * Checks AsyncImageLoader's icon path. getBitmap returns null and loads in the background, writing
 * the icon to network_file_cache under "icon_" plus the MD5 of its two URLs. A later loader
 * returns the cached bitmap at once. Save-traffic mode on mobile data suppresses the fetch but not
 * the cache read. A second test serves the icon chunked, with no Content-Length, so the download
 * cannot rely on a declared length.
 */
package com.torvatix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torvatix.Phone;
import com.torvatix.StandIns;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

    @Test
    public void iconIsFetchedOnceCachedUnderItsMd5AndReadFromTheCacheNextTime() throws Exception {
        StandIns.startMarket();
        Application app = RuntimeEnvironment.getApplication();
        IconPath icon = new IconPath();
        icon.setIconServerUrl("http://apps.market.example/img/icon/1001.png");
        // The key hashes the two URLs joined, the tp one first, as UTF-8 bytes.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                (icon.getTpIconServerUrl() + icon.getIconServerUrl()).getBytes("UTF-8"));
        // BigInteger(1, ...) reads the digest as positive, and %032x pads it to 32 hex digits, so
        // a digest with a leading zero byte still gives a full name.
        File cached = new File(app.getCacheDir(), "network_file_cache/icon_"
                + String.format("%032x", new BigInteger(1, md5)));
        AsyncImageLoader loader = new AsyncImageLoader(app, true);
        BaseImageView view = new BaseImageView(app);

        // save traffic on mobile data: not fetched
        Utils.setSaveTrafficMode(app, true);
        // Save-traffic mode together with Phone.network(false) must keep the loader from fetching.
        Phone.network(false);
        assertNull(loader.getBitmap(app, view, icon, 1));
        // Waiting and then idling the main looper lets any fetch that did start reach the view, so
        // the null checks that follow mean nothing was loaded.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        assertFalse(cached.exists());

        Phone.network(true);
        // After Phone.network(true) the call still returns null at once; the drawable arrives
        // later from the background load.
        assertNull(loader.getBitmap(app, view, icon, 1));
        StandIns.waitUntil(() -> view.getDrawable() != null);
        assertTrue(cached.length() > 0);

        // the next screen's loader reads it from the cache at once, even where it may not fetch
        Phone.network(false);
        BaseImageView next = new BaseImageView(app);
        // A fresh loader that may not fetch must return the bitmap synchronously, so the bitmap
        // can only come from the cached file.
        assertNotNull(new AsyncImageLoader(app, true).getBitmap(app, next, icon, 1));
        assertNotNull(next.getDrawable());
        // The cache directory still holds exactly one file, so reading did not write a second
        // copy.
        assertEquals(1, cached.getParentFile().list().length);
    }

    @Test
    public void anIconSentWithoutALengthIsShownToo() throws Exception {
        StandIns.startMarket();
        byte[] png;
        // The icon's bytes are taken from the market URL first, so the local server can send the
        // same image.
        try (InputStream in = new URL("http://apps.market.example/img/icon/1001.png").openStream()) {
            png = in.readAllBytes();
        }
        // a server that sends the icon in chunks, with no Content-Length
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // A response length of 0 makes HttpServer use chunked encoding, so no Content-Length
            // is sent.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(png);
            x.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            IconPath icon = new IconPath();
            // Port 0 above lets the system pick a free port, which is read back here.
            icon.setIconServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png");
            BaseImageView view = new BaseImageView(app);
            new AsyncImageLoader(app, true).getBitmap(app, view, icon, 1);
            StandIns.waitUntil(() -> view.getDrawable() != null);
        } finally {
            // stop(0) closes at once, and the finally block frees the port even if the wait fails.
            server.stop(0);
        }
    }
}
