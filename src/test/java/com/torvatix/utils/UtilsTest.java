package com.torvatix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.torvatix.core.model.ApkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules of Utils that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void settingsHaveTheCallersDefaultsAndKeys() {
        assertEquals(Constant.LOGIN_NAME.NO_USER, Utils.getLoginName(mApp));
        assertTrue(Utils.getIsFirstActiveApk(mApp));
        assertTrue(Utils.getShowNetWorkTrafficDialogTag(mApp));
        assertEquals(0L, Utils.getUpdateSearchTipsTime(mApp));
        assertEquals(Constant.TRAFFIC_LIMIT_NUMBER.NO_LIMIT, Utils.getTrafficUpLimit(mApp));

        Utils.setLoginName(mApp, "13800000000");
        Utils.setIsFirstActiveApk(mApp, false);
        Utils.setShowNetWorkTrafficDialogTag(mApp, false);
        Utils.setUpdateSearchTipsTime(mApp, 1700000000000L);
        Utils.setTrafficUpLimit(mApp, Constant.TRAFFIC_LIMIT_NUMBER.BIG_LIMIT);
        assertEquals("13800000000", Utils.getLoginName(mApp));
        assertFalse(Utils.getIsFirstActiveApk(mApp));
        assertFalse(Utils.getShowNetWorkTrafficDialogTag(mApp));
        assertEquals(1700000000000L, Utils.getUpdateSearchTipsTime(mApp));
        assertEquals(50, Utils.getTrafficUpLimit(mApp));
        // under the keys Constant names, in the default preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertEquals("13800000000", prefs.getString(Constant.Settings.LOGIN_USER_NAME, null));
        assertFalse(prefs.getBoolean(Constant.Action.IS_FIRST_ACTIVE_APK, true));
        assertEquals(50, prefs.getInt(Constant.Settings.TRAFFIC_UP_LIMIT_NUMBER, 0));
    }

    @Test
    public void colourRangeIsClampedToTheTextAndAnEmptyRangeGivesPlainText() {
        TextView view = new TextView(mApp);
        // indexOf gave -1 and the end lies past the text: the whole text is coloured
        Utils.setColorForPartText(view, "v1.0", -1, 10, Color.RED);
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(4, text.getSpanEnd(spans[0]));
        assertEquals(Color.RED, spans[0].getForegroundColor());

        for (int[] range : new int[][] {{2, 2}, {3, 1}, {6, 9}}) {
            Utils.setColorForPartText(view, "已清除缓存", range[0], range[1], Color.RED);
            assertEquals("已清除缓存", view.getText().toString());
            assertFalse(view.getText() instanceof Spanned
                    && ((Spanned) view.getText()).getSpans(0, 5, ForegroundColorSpan.class).length > 0);
        }
    }

    private static File aaptApk(File dir, String packageName) throws Exception {
        File manifest = new File(new File(dir, packageName), "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"7\" android:versionName=\"0.7\">"
                + "<application android:label=\"Tiny\"/></manifest>");
        File apk = new File(dir, packageName + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    @Test
    public void apkFileIsReadWithItsPathAndInstallStateAndANonApkGivesNull() throws Exception {
        File dir = Files.createTempDirectory("apks").toFile();
        File apk = aaptApk(dir, "org.example.tiny");

        ApkInfo info = Utils.getAppInfoFromApk(mApp, apk.getPath());
        assertEquals("org.example.tiny", info.getPackageName());
        assertEquals("0.7", info.getVersionName());
        assertEquals(7, info.getVersionCode());
        assertEquals("Tiny", info.getName());
        assertEquals(apk.length(), info.getSize());
        assertEquals(apk.getPath(), info.getApkPath());
        assertFalse(info.getHasInstall());
        // the market's own package is installed
        assertTrue(Utils.getAppInfoFromApk(mApp, aaptApk(dir, "com.torvatix").getPath()).getHasInstall());

        File text = new File(dir, "notes.apk");
        Files.writeString(text.toPath(), "not an apk");
        assertNull(Utils.getAppInfoFromApk(mApp, text.getPath()));
    }
}
