/*
 * Drives the market's download action buttons through Robolectric on a ranking list row, a
 * recommend cell, the detail page footer and the downloads screen, and checks the states each one
 * passes through. Each test builds an activity on the DownloadSupport rule's application and taps
 * a button. It then waits on a label or footer tag before the next tap, because the download runs
 * after the click and the views update later. A DownloadSupport.Held made before the first tap and
 * released only after the pause step lets the test see the waiting and paused states before the
 * download can finish. The helpers share mDetail and mList, which detail() and downloads() set.
 */
package com.torvatix.activity;

import static com.torvatix.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.installer_standin.InstallerStandIn;
import com.torvatix.DownloadSupport;
import com.torvatix.R;
import com.torvatix.core.model.App;
import com.torvatix.provider.MarketProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The download buttons of the app lists, of the detail page footer and of the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadButtonsTest {

    /**
     * A JUnit rule. JUnit builds a new test object for every test, so each test gets its own; the
     * tests reach its app, its apps directory and its download statuses through it.
     */
    @Rule
    public final DownloadSupport mPhone = new DownloadSupport();
    /**
     * Set by detail() and read by footer() and tap(int); it is null until detail() has run.
     */
    private AppDetailActivity mDetail;
    /**
     * The list the current test last looked up, either the ranking list or the downloads-screen
     * list; row() and tap(row, id) read it.
     */
    private ListView mList;

    /**
     * Formats a string resource with the rule's application, so expected labels come from the same
     * resources and locale as the views.
     */
    private String label(int id, Object... args) {
        return mPhone.app.getString(id, args);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The lambda stores each result of InstallerStandIn.install as it tests it, so the name that
     * ended the wait is the one returned; a one-element array is used because a lambda can only
     * write through an effectively final reference.
     */
    private String installed() throws InterruptedException {
        String[] name = new String[1];
        waitUntil(() -> (name[0] = InstallerStandIn.install(mPhone.app)) != null);
        return name[0];
    }

    /**
     * Builds and fully sets up the home activity from an explicit intent that carries no extras.
     */
    private MarketHomeActivity home() {
        return Robolectric.buildActivity(MarketHomeActivity.class, new Intent(mPhone.app, MarketHomeActivity.class)).setup().get();
    }

    @Test
    public void rankingRowDownloadsInstallsThenOpens() throws Exception {
        MarketHomeActivity home = home();
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        // The ranking tab's activity loads its list after the tab switch, so the wait needs both
        // the rank_list view and at least one child row.
        waitUntil(() -> (mList = home.getCurrentActivity().findViewById(R.id.rank_list)) != null && mList.getChildCount() > 0);
        View row = mList.getChildAt(0);
        // The same actionContainer serves every step; what a tap does follows the label the row
        // shows at that moment, and this first tap starts the download.
        row.findViewById(R.id.actionContainer).performClick();
        waitUntil(() -> label(R.string.download_status_done).equals(text(row, R.id.action_text)));
        // Once the row shows done, a second tap hands the file to the installer, and installed()
        // must return the package of the adapter's item 0.
        row.findViewById(R.id.actionContainer).performClick();
        String pkg = ((App) mList.getAdapter().getItem(0)).getPackageName();
        assertEquals(pkg, installed());
        waitUntil(() -> label(R.string.package_status_installed).equals(text(row, R.id.action_text)));
        // After the installed label, a third tap launches the app; the short form of the component
        // is pkg/.Main, because the class name begins with the package.
        row.findViewById(R.id.actionContainer).performClick();
        assertEquals(pkg + "/.Main", shadowOf(mPhone.app).getNextStartedActivity().getComponent().flattenToShortString());
    }

    @Test
    public void recommendCellWaitsPausesAndGoesOn() throws Exception {
        // Rows of the recommend list are groups of cells; the cell used is child 1 of row 1, so
        // the wait needs at least two rows.
        ListView list = home().findViewById(R.id.attachAD_listview);
        waitUntil(() -> list.getChildCount() > 1);
        View cell = ((ViewGroup) list.getChildAt(1)).getChildAt(1);
        // Held before the first tap so the download cannot finish yet; it is released only after
        // the paused label is seen.
        DownloadSupport.Held held = new DownloadSupport.Held(mPhone.app);
        cell.findViewById(R.id.actionContainer).performClick();
        waitUntil(() -> label(R.string.download_status_pending).equals(text(cell, R.id.action_text)));
        // Tapping a pending cell pauses it.
        cell.findViewById(R.id.actionContainer).performClick();
        waitUntil(() -> label(R.string.download_status_pause).equals(text(cell, R.id.action_text)));
        held.release();
        // After release, tapping the paused cell resumes the download and it runs to done.
        cell.findViewById(R.id.actionContainer).performClick();
        waitUntil(() -> label(R.string.download_status_done).equals(text(cell, R.id.action_text)));
    }

    /** Opens the detail page as a list cell does, and waits for its footer. */
    private void detail(App app) throws Exception {
        // come_from uses the source@position form, here the recommend list at position 1; the wait
        // is on the middle button's tag because the tags are null until the page has filled its
        // footer.
        mDetail = Robolectric.buildActivity(AppDetailActivity.class, new Intent(mPhone.app, AppDetailActivity.class)
                .putExtra("app", app).putExtra("come_from", "recommend_featured@1")).setup().get();
        waitUntil(() -> mDetail.findViewById(R.id.middle_btn).getTag() != null);
    }

    private String footer() {
        // Joins the three footer tags with spaces, e.g. SHARE_APP DOWNLOAD_APP STAR_APP, so one
        // string comparison checks the whole footer.
        return mDetail.findViewById(R.id.left_btn).getTag() + " " + mDetail.findViewById(R.id.middle_btn).getTag() + " "
                + mDetail.findViewById(R.id.right_btn).getTag();
    }

    private void tap(int id) {
        mDetail.findViewById(id).performClick();
    }

    @Test
    public void footerDownloadsWaitsPausesContinuesInstallsOpens() throws Exception {
        App app = mPhone.marketApp(1006);
        detail(app);
        // An app with no download shows share, download and star.
        assertEquals("SHARE_APP DOWNLOAD_APP STAR_APP", footer());
        // Held before the tap, so the footer stays in the waiting state until right pauses it and
        // then offers continue.
        DownloadSupport.Held held = new DownloadSupport.Held(mPhone.app);
        tap(R.id.middle_btn);
        waitUntil(() -> footer().equals("CANCEL_APP_DOWNLOADING DOWNLOAD_APP_WAITING PAUSE_APP_DOWNLOADING"));
        tap(R.id.right_btn);
        waitUntil(() -> footer().equals("CANCEL_APP_DOWNLOADING APP_DOWNLOADING CONTINUE_DOWNLOAD_APP"));
        // Release first and then continue, so the download can finish and the footer turns to
        // install.
        held.release();
        tap(R.id.right_btn);
        waitUntil(() -> footer().equals("SHARE_APP INSTALL_APP STAR_APP"));
        // Middle now installs; once installed() sees the package, the footer offers open.
        tap(R.id.middle_btn);
        assertEquals(app.getPackageName(), installed());
        waitUntil(() -> footer().equals("SHARE_APP OPEN_APP STAR_APP"));
    }

    @Test
    public void footerCancelKeepsOrDeletesTheFileAsTheDialogSays() throws Exception {
        // Each pass builds the same paused download with a partial .apk.tmp file and cancels it,
        // keeping the file on the first pass and deleting it on the second.
        App app = mPhone.marketApp(1007);
        File tmp = new File(mPhone.apps, app.getPackageName() + ".apk.tmp");
        // The wait checks tmp.exists() != delete: with false the file must still be there, with
        // true it must be gone.
        for (boolean delete : new boolean[] {false, true}) {
            // a paused download with its first bytes
            mPhone.apps.mkdirs();
            // The apps directory may not exist yet, so it is made before 4096 zero bytes are
            // written as the partial file.
            Files.write(tmp.toPath(), new byte[4096]);
            app.setDownloadStatus(3);
            // The download must be in MarketProvider before detail(), so the page opens on the
            // paused footer.
            new MarketProvider().addDownload(app);
            detail(app);
            assertEquals("CANCEL_APP_DOWNLOADING APP_DOWNLOADING CONTINUE_DOWNLOAD_APP", footer());
            // Left is cancel; it opens a dialog, which is then the latest dialog.
            tap(R.id.left_btn);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (delete) {
                // Ticking the delete option before confirming makes the cancel remove the file as
                // well.
                dialog.findViewById(R.id.delete_download_file_txt).performClick();
            }
            dialog.findViewById(R.id.delete_download_define).performClick();
            waitUntil(() -> footer().equals("SHARE_APP DOWNLOAD_APP STAR_APP") && tmp.exists() != delete);
            // On both passes the provider holds status 6 for the package after the cancel.
            assertEquals(6, mPhone.status(app.getPackageName()));
        }
    }

    @Test
    public void footerShowsInstallingUntilThePackageArrives() throws Exception {
        // downloaded() gives an app whose complete .apk is in the apps directory; status 5 set in
        // the provider before the page opens makes the footer start in the installing state.
        App app = mPhone.downloaded(1008);
        // handed to pm install, as the market does when it is a system app
        new MarketProvider().setDownloadStatus(5, app.getPackageName());
        detail(app);
        assertEquals("SHARE_APP APP_INSTALLING STAR_APP", footer());
        // The installing label is in its own text view, looked up from the window's decor view.
        assertEquals(label(R.string.download_status_installing), text(mDetail.getWindow().getDecorView(), R.id.middle_btn_installing_text));
        // Installing the .apk through InstallerStandIn is what turns the footer from installing to
        // open.
        InstallerStandIn.install(mPhone.app, new File(mPhone.apps, app.getPackageName() + ".apk").getPath());
        waitUntil(() -> footer().equals("SHARE_APP OPEN_APP STAR_APP"));
    }

    /** One app downloaded, one paused; then the downloads screen, as the Manage grid opens it. */
    private App[] downloads(long doneId, long pausedId) throws Exception {
        // Both downloads exist before the screen opens, so its first load shows two rows, one
        // under each group header.
        App done = mPhone.downloaded(doneId);
        App paused = mPhone.marketApp(pausedId);
        paused.setDownloadStatus(3);
        new MarketProvider().addDownload(paused);
        mList = Robolectric.buildActivity(DownloadTaskListActivity.class, new Intent(mPhone.app, DownloadTaskListActivity.class))
                .setup().get().findViewById(R.id.download_list);
        waitUntil(() -> mList.getChildCount() == 2);
        // Returned paused first, matching row 0 of the screen.
        return new App[] {paused, done};
    }

    /**
     * Reads a row by visible child index, so only rows that are laid out can be read.
     */
    private String row(int row, int id) {
        return text(mList.getChildAt(row), id);
    }

    private void tap(int row, int id) {
        mList.getChildAt(row).findViewById(id).performClick();
    }

    @Test
    public void downloadsScreenGroupsFollowTheActionButton() throws Exception {
        App[] apps = downloads(1009, 1010);
        // Row 0 heads the downloading group with a count of 1 and shows the paused app with a
        // pause label; row 1 heads the downloaded group and shows the finished app.
        assertEquals(label(R.string.downloading_title, 1), row(0, R.id.header_text));
        assertEquals(apps[0].getName() + " " + label(R.string.download_status_pause), row(0, R.id.name) + " " + row(0, R.id.actionOne_text));
        assertEquals(label(R.string.downloaded_title, 1), row(1, R.id.header_text));
        assertEquals(apps[1].getName() + " " + label(R.string.download_status_done), row(1, R.id.name) + " " + row(1, R.id.actionOne_text));

        // Tapping the paused row's action resumes it; when it completes, row 0 heads the
        // downloaded group with a count of 2, and the full .apk is as long as the app's size.
        tap(0, R.id.actionOneContainer);
        waitUntil(() -> row(0, R.id.header_text).equals(label(R.string.downloaded_title, 2)));
        assertEquals(apps[0].getSize(), new File(mPhone.apps, apps[0].getPackageName() + ".apk").length());
        assertEquals(label(R.string.download_status_done), row(1, R.id.actionOne_text));

        // Tapping a done row installs its package, and its label turns to installed.
        tap(1, R.id.actionOneContainer);
        assertEquals(apps[1].getPackageName(), installed());
        waitUntil(() -> label(R.string.package_status_installed).equals(row(1, R.id.actionOne_text)));
    }

    @Test
    public void downloadsScreenFoldPanelRedownloadsDeletesAndShares() throws Exception {
        App[] apps = downloads(1011, 1012);
        // Tapping the row body unfolds its bottom action panel.
        tap(0, R.id.list_item);
        assertEquals(View.VISIBLE, mList.getChildAt(0).findViewById(R.id.bottom_action_panel).getVisibility());

        // Right shares: a chooser wraps an intent whose text contains the paused app's getApk()
        // value.
        tap(0, R.id.bottom_action_right);
        Intent share = shadowOf(mPhone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(apps[0].getApk()));

        // Left downloads again after its confirm dialog, and the wait ends when the app joins the
        // downloaded group as a full .apk.
        tap(0, R.id.bottom_action_left);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> row(0, R.id.header_text).equals(label(R.string.downloaded_title, 2)));
        assertEquals(apps[0].getSize(), new File(mPhone.apps, apps[0].getPackageName() + ".apk").length());

        File apk = new File(mPhone.apps, apps[1].getPackageName() + ".apk");
        // Once both apps are done the test does not rely on their order, so it looks for the row
        // named after the done app.
        int done = row(0, R.id.name).equals(apps[1].getName()) ? 0 : 1;
        tap(done, R.id.list_item);
        tap(done, R.id.bottom_action_middle);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ticking delete before confirming removes the .apk together with the task; the wait needs
        // one row left and the file gone.
        dialog.findViewById(R.id.delete_download_file_txt).performClick();
        dialog.findViewById(R.id.delete_download_define).performClick();
        waitUntil(() -> mList.getChildCount() == 1 && !apk.exists());
        assertEquals(apps[0].getName(), row(0, R.id.name));
        // The deleted task leaves status 6 in the provider, as a cancel does.
        assertEquals(6, mPhone.status(apps[1].getPackageName()));
    }
}
