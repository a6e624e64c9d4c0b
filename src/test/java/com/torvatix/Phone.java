/*
 * Sets the device conditions tests depend on through Robolectric's shadows: which network is
 * active and which storage volumes exist, plus a reader for counters of the market server. Each
 * call changes shadow state that lasts for the rest of the test.
 */
package com.torvatix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test support: what the phone gives the app, set on Robolectric's services (network, storage volumes). */
public final class Phone {

    private Phone() {
    }

    /** Connects Wi-Fi (true) or mobile data (false) as the active network. */
    public static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState on = NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo.DetailedState off = NetworkInfo.DetailedState.DISCONNECTED;
        // Both network types are always registered, one connected and one disconnected, so code
        // that looks up either type gets an answer consistent with the active one.
        NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? on : off, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
        NetworkInfo m = ShadowNetworkInfo.newInstance(wifi ? off : on, ConnectivityManager.TYPE_MOBILE, 0, true, !wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        shadowOf(cm).setActiveNetworkInfo(wifi ? w : m);
    }

    /** Adds a mounted storage volume at a new folder of the test's temp space and returns that folder. */
    public static File volume(String id, boolean removable) {
        Context app = RuntimeEnvironment.getApplication();
        // The folder sits beside the app's files directory, e.g. volume-sd for id sd; mkdirs makes
        // it exist before the volume points at it.
        File dir = new File(app.getFilesDir().getParentFile(), "volume-" + id);
        dir.mkdirs();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // A removable volume is always marked non-primary, and a non-removable one always primary.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(id, dir, id, Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(!removable).setIsRemovable(removable).build());
        return dir;
    }

    /** One count of the market stand-in's /stub/state, e.g. "feedback". */
    public static int marketCount(String key) {
        try {
            // The key goes into the regex unquoted, so it should be a plain word; the first
            // "key":digits pair in the raw JSON text wins, and a missing key or a failing request
            // surfaces as IllegalStateException.
            Matcher m = Pattern.compile("\"" + key + "\":(\\d+)").matcher(StandIns.market("/stub/state"));
            m.find();
            return Integer.parseInt(m.group(1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
