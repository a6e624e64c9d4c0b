/*
 * Drives UserSettingsActivity under Robolectric and checks what it shows and what it stores. The
 * storage bars are computed from registered StatFs figures. The switches and traffic-limit boxes
 * are written through Utils and read back by a second screen. Clearing the cache reports the freed
 * size, and the screen starts the feedback and about screens. Each test calls Phone.volume before
 * open(), which takes a fresh activity through full setup.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.torvatix.Phone;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    /**
     * Robolectric's application context, passed to Utils and AndroidUtil to read back what the
     * screen stored.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, post-create, resume and visible, so views are laid out and
     * listeners are attached before any click.
     */
    private UserSettingsActivity open() {
        return Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
    }

    /**
     * Reads the text of a TextView by id; a ClassCastException here means the id is bound to
     * another view type.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void storageBarsShowThePhoneAndSdVolumes() {
        // 4096-byte blocks: 3,000,000 with 1,000,000 free is 7.63G used of 11.44G
        ShadowStatFs.registerStats(Phone.volume("phone", false), 3000000, 1000000, 1000000);
        // SD card: 1,000,000 blocks of 4096 bytes is 3.81G in all, and the 250,000 used blocks are
        // 1,024,000,000 bytes, or 0.95G.
        ShadowStatFs.registerStats(Phone.volume("sdcard", true), 1000000, 750000, 750000);
        UserSettingsActivity screen = open();

        // The labels divide bytes by 1024³ and keep two decimals: 3,000,000 × 4096 =
        // 12,288,000,000 bytes is 11.44G, and the 2,000,000 used blocks are 7.63G.
        assertEquals("已用7.63G / 共11.44G", text(screen, R.id.memory_size));
        // 7.63 / 11.44 is 66.7 percent and the bar holds 66, so the fraction is cut down, not
        // rounded.
        assertEquals(66, ((ProgressBar) screen.findViewById(R.id.memory_progress)).getProgress());
        assertEquals("已用0.95G / 共3.81G", text(screen, R.id.sdcard_size));
        // 24 matches 0.95 / 3.81 = 24.9 cut down; the exact block ratio, a quarter, would give 25.
        assertEquals(24, ((ProgressBar) screen.findViewById(R.id.sdcard_progress)).getProgress());
    }

    @Test
    public void eachSwitchIsStoredAndShownAgain() {
        // No stats are registered for this volume; only the switches matter in this test.
        Phone.volume("phone", false);
        UserSettingsActivity screen = open();
        // Auto-update starts on, so one click stores false; the other three switches start off, so
        // one click stores true.
        screen.findViewById(R.id.check_aoto_update).performClick();
        screen.findViewById(R.id.download_to_install_switch).performClick();
        screen.findViewById(R.id.save_traffic_mode_switch).performClick();
        screen.findViewById(R.id.remove_installed_package_switch).performClick();
        // Only the latest toast is checked, and after these four clicks it must name the download
        // path from AndroidUtil.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(AndroidUtil.getDownloadPath(mApp)));
        assertFalse(Utils.getAutoCheckUpdateMode(mApp));
        assertTrue(Utils.getDownloadToInstall(mApp));
        assertTrue(Utils.getSaveTrafficMode(mApp));
        assertTrue(Utils.getRemoveInstalledPackage(mApp));

        // Each box, clicked while not yet chosen, stores its own limit: small 5, middle 10, big
        // 50.
        int[] boxes = {R.id.traffic_limit_small, R.id.traffic_limit_middle, R.id.traffic_limit_big};
        int[] limits = {5, 10, 50};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(boxes[i]).performClick();
            assertEquals(limits[i], Utils.getTrafficUpLimit(mApp));
        }
        // Clicking the box that is already chosen clears the choice and stores -1.
        screen.findViewById(R.id.traffic_limit_big).performClick();
        assertEquals(-1, Utils.getTrafficUpLimit(mApp));
        // Middle is chosen last, so the reopened screen has a box to show checked.
        screen.findViewById(R.id.traffic_limit_middle).performClick();

        // A second activity built from scratch can only match these values through what the first
        // one stored.
        UserSettingsActivity again = open();
        assertFalse(((Switch) again.findViewById(R.id.check_aoto_update)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.save_traffic_mode_switch)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.traffic_limit_middle)).isChecked());
    }

    @Test
    public void clearCacheDeletesTheCacheFilesAndShowsTheFreedSize() throws Exception {
        // One file goes in network_file_cache, where AsyncImageLoader keeps icons, and one goes
        // directly in the cache dir, so clearing must reach both.
        File icons = new File(mApp.getCacheDir(), "network_file_cache");
        icons.mkdirs();
        File icon = new File(icons, "icon_1");
        File other = new File(mApp.getCacheDir(), "other");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // 1 MiB plus the 512 KiB below sums to the 1.5MB the result dialog must report.
            out.write(new byte[1024 * 1024]);
        }
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write(new byte[512 * 1024]);
        }
        Phone.volume("phone", false);
        UserSettingsActivity screen = open();

        screen.findViewById(R.id.remove_cache).performClick();
        // The confirmation's positive button starts the clear; idling the main looper then runs
        // what the clear posted back, including the result dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(icon.exists() || other.exists());
        // The freed-size text is looked up in the newest dialog, the one shown after the clear,
        // not the confirmation.
        View shown = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips);
        assertEquals("已清除缓存1.5MB", ((TextView) shown).getText().toString());
    }

    @Test
    public void feedbackIsSentFromTheSettingsScreen() throws Exception {
        // StandIns.startMarket() runs first; sent feedback is counted with
        // Phone.marketCount("feedback").
        StandIns.startMarket();
        Phone.volume("phone", false);
        UserSettingsActivity screen = open();
        screen.findViewById(R.id.question_feedback).performClick();
        // The settings screen only starts an Intent; the feedback activity is built from that
        // Intent so it gets the same extras.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        int before = Phone.marketCount("feedback");

        // empty content sends nothing
        View send = feedback.findViewById(R.id.actionbar_send);
        send.performClick();
        // The send is not awaited, so a short sleep gives a send that did start time to reach the
        // count before it is compared.
        Thread.sleep(300);
        assertEquals(before, Phone.marketCount("feedback"));
        ((TextView) feedback.findViewById(R.id.feedback_content)).setText("Search misses apps by publisher");
        ((TextView) feedback.findViewById(R.id.feedback_contact)).setText("me@example.org");
        // With content and contact filled in, the activity finishes, the success toast shows and
        // the count rises by exactly one.
        send.performClick();

        StandIns.waitUntil(feedback::isFinishing);
        assertEquals(mApp.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, Phone.marketCount("feedback"));
    }

    @Test
    public void aboutShowsTheVersionNameAndTheLogo() {
        Phone.volume("phone", false);
        UserSettingsActivity screen = open();
        screen.findViewById(R.id.about_me).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Built from the started Intent, as with feedback; the version label must read 1.0 and the
        // logo must have a drawable set.
        AboutTorvaTixActivity about = Robolectric.buildActivity(AboutTorvaTixActivity.class, intent).setup().get();

        assertEquals("版本号：1.0", text(about, R.id.about_version));
        assertTrue(((ImageView) about.findViewById(R.id.aboutUs_img)).getDrawable() != null);
    }
}
