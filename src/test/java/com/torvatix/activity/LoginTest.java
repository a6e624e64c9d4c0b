/*
 * Tests login and logout as the manage tab, the detail page's star button, LoginActivity and
 * AppSDK see them, with LoginServiceStandIn answering the login service. It is connected as a
 * field, so every test has it before any screen starts. A login set off by a click completes only
 * inside serve(), which idles the main looper, lets LoginServiceStandIn answer what was started,
 * then idles again to deliver the answer. Setting login.mUserName before a click picks the name
 * the answer carries; left unset, the login fails and the name stays noUser.
 */
package com.torvatix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.sdk.LoginServiceStandIn;
import com.torvatix.R;
import com.torvatix.StandIns;
import com.torvatix.core.model.UserInfo;
import com.torvatix.utils.Utils;
import com.zaltaro.AppSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LoginServiceStandIn login = LoginServiceStandIn.connect(app);

    /** Runs the clicks' posted work, then lets the stand-in answer what AppSDK started. */
    private void serve() throws Exception {
        // The first idle runs the work the click posted, so the request has been started before
        // serveStarted looks for it; the second idle delivers the answer to the views.
        shadowOf(Looper.getMainLooper()).idle();
        login.serveStarted(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ManageActivity manageTab() throws Exception {
        StandIns.startMarket();
        // current_host 4 opens home on the manage tab, so the current activity can be cast to
        // ManageActivity.
        Intent intent = new Intent(app, MarketHomeActivity.class).putExtra("current_host", 4);
        MarketHomeActivity home = Robolectric.buildActivity(MarketHomeActivity.class, intent).setup().get();
        return (ManageActivity) home.getCurrentActivity();
    }

    /**
     * Logged out means the login layout is visible and the user name is gone; both must hold.
     */
    private static boolean loggedOutView(ManageActivity manage) {
        return manage.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE
                && manage.findViewById(R.id.user_name).getVisibility() == View.GONE;
    }

    @Test
    public void manageTabLogsInThroughTheHostAndShowsTheMaskedName() throws Exception {
        ManageActivity manage = manageTab();
        // No name is set yet, so this login fails with a toast and the name stays noUser.
        manage.findViewById(R.id.login).performClick();
        serve();
        assertEquals(app.getString(R.string.settings_login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("noUser", Utils.getLoginName(app));

        // With a name set, the register link logs in. The welcome text keeps the first three and
        // last three digits and masks the five between: 13812345678 shows as 138*****678.
        login.mUserName = "13812345678";
        manage.findViewById(R.id.register_click_feild).performClick();
        serve();
        assertEquals("13812345678", Utils.getLoginName(app));
        TextView name = (TextView) manage.findViewById(R.id.user_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(app.getString(R.string.manager_welcome_user) + "138*****678", name.getText().toString());
    }

    @Test
    public void manageTabLogoutGoesBackToNoUser() throws Exception {
        // Logged in before the tab opens, so it starts by showing the user.
        Utils.setLoginName(app, "someone@example.org");
        ManageActivity manage = manageTab();
        assertFalse(loggedOutView(manage));
        // In this screen, clicking collection_button logs out.
        manage.findViewById(R.id.collection_button).performClick();
        assertEquals("noUser", Utils.getLoginName(app));
        assertTrue(loggedOutView(manage));
    }

    @Test
    public void externalLogoutReachesTheManageTab() throws Exception {
        Utils.setLoginName(app, "someone@example.org");
        ManageActivity manage = manageTab();
        // The logout broadcast carries the user's name; idling the looper delivers it before the
        // checks.
        app.sendBroadcast(new Intent("cn.tcl.usercenter.user.logout").putExtra("username", "someone@example.org"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("noUser", Utils.getLoginName(app));
        assertTrue(loggedOutView(manage));
    }

    @Test
    public void detailStarLogsInWhenLoggedOut() throws Exception {
        StandIns.startMarket();
        // With detailUrl the page loads the app from the market server started above rather than
        // from an app extra.
        Intent intent = new Intent(app, AppDetailActivity.class)
                .putExtra("detailUrl", "http://apps.market.example/m2/apps/1001");
        ActivityController<AppDetailActivity> controller = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
        final View star = controller.get().findViewById(R.id.right_btn);
        // The star gets its click listener only after the page has loaded.
        StandIns.waitUntil(() -> star.hasOnClickListeners());
        star.performClick();
        // While logged out the star asks in a dialog; the name is set before the positive button
        // so the login it starts succeeds.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        login.mUserName = "someone@example.org";
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serve();
        assertEquals("someone@example.org", Utils.getLoginName(app));

        // Destroying the page must leave exactly one unbound service connection.
        controller.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void loginActivityShowsTheNameAndOpensItsScreens() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.mUserName = "someone";
        Button button = (Button) activity.findViewById(R.id.login);
        button.performClick();
        serve();
        // The button shows the name followed by a fixed literal suffix.
        assertEquals("someone,登录成功", button.getText().toString());
        // UserInfo's mName is private, so reflection reads it from the singleton.
        Field name = UserInfo.class.getDeclaredField("mName");
        name.setAccessible(true);
        assertEquals("someone", name.get(UserInfo.getInstance()));

        // ids and screens pair by index: each click must start the activity at the same position.
        int[] ids = {R.id.my_starred, R.id.about_us, R.id.feedback};
        Class<?>[] screens = {MyStarredAppActivity.class, AboutTorvaTixActivity.class, FeedbackActivity.class};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sdkRegistersByPhoneAndCarriesConsumerExtras() throws Exception {
        final ArrayList<String> names = new ArrayList<String>();
        // register goes through the login service, and the callback collects the name once serve()
        // delivers the answer.
        new AppSDK(app, names::add).register("13800000000");
        serve();
        assertEquals("13800000000", names.get(0));

        // The five-argument constructor carries the consumer key, secret and redirect URL; login()
        // starts a service whose intent holds them as extras, with CMD set to 1.
        new AppSDK(app, names::add, "key", "sec", "http://back.example").login();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1, started.getIntExtra("CMD", 0));
        assertEquals("key", started.getStringExtra("CONSUMER_KEY"));
        assertEquals("sec", started.getStringExtra("CONSUMER_SECRET"));
        assertEquals("http://back.example", started.getStringExtra("REDIRECTURL"));
    }
}
