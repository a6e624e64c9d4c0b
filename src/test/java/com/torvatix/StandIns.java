/*
 * Holds helpers shared by all tests: startMarket launches the market server as a separate Java
 * process and waits for its port, market reads a path from it, and waitUntil pumps the main looper
 * while polling a condition. Tests call waitUntil after any action that hands work to background
 * threads.
 */
package com.torvatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test support: starts the stand-ins in stubs/ and waits for the app's background work. */
public final class StandIns {

    private StandIns() {
    }

    /** Starts the market stand-in (stubs/market) on port 80 once per JVM, unless it already runs. */
    public static synchronized void startMarket() throws Exception {
        // The port check makes this return at once when port 80 already answers, whether from an
        // earlier call or an outside process; synchronized stops two callers from launching two
        // processes.
        if (marketUp()) {
            return;
        }
        File root = new File(System.getProperty("user.dir"));
        // Runs the single-file source with the java launcher from the working directory, which
        // must be the repository root; the shutdown hook ends the process with the JVM.
        final Process process = new ProcessBuilder("java", "stubs/market/MarketServer.java")
                .directory(root).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls the port every 200 ms for up to 60 s, then fails the test if it is still closed.
        long end = System.currentTimeMillis() + 60000;
        while (!marketUp() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue("market stand-in did not start", marketUp());
    }

    private static boolean marketUp() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The body of a GET to the market stand-in, e.g. "/stub/state". */
    public static String market(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://store.example" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper and waits for background threads until the condition holds (60 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task already due on the main looper, then the condition is
            // checked; between passes the thread sleeps 50 ms so background threads can post
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // One last pass after the deadline, so a result posted during the final sleep still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in 60 s", condition.getAsBoolean());
    }
}
