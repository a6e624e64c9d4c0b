/*
 * Shows a full-screen splash, may ask the user about network traffic, then after a short
 * background wait opens MarketHomeActivity. onCreate builds the views and calls
 * showNetworkTrafficPromptDialog, which goes on at once when the prompt is turned off and
 * otherwise waits for the dialog: confirming goes on, while quitting or cancelling ends the
 * process. jumpToHomePage reports statistics and starts a thread that fetches search tips and app
 * updates, sleeps two seconds, and navigates only while the activity is resumed. The flags
 * isGoing, isJumped and isSent are shared between that thread and the lifecycle callbacks, so a
 * wait that ends while paused is retried from onResume.
 */
package com.torvatix.sz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.core.DataRequestManager;
import com.torvatix.utils.Constant.ActionType;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class WelcomeActivity extends Activity {
    private View mBg;
    private ImageView mStartLogo;
    private Context mContext;
    private DataRequestManager mDataRequestManager;
    private TextView mNoNetworkTv;
    private ImageView mRefreshIv;
    /**
     * True between onResume and onPause; the start thread reads it to decide whether it may
     * navigate, and volatile makes the UI thread's writes visible to that thread.
     */
    private volatile boolean isGoing = true;
    /**
     * Set by the start thread once its wait is over, whether or not it navigated; onResume then
     * starts a fresh jump.
     */
    private volatile boolean isJumped = false;
    /**
     * Lets only one start thread launch the home screen; compareAndSet turns it from false to true
     * once, until onResume resets it.
     */
    private final AtomicBoolean isSent = new AtomicBoolean(false);
    private Bitmap mBgBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        initView(true);
        mRefreshIv.setVisibility(View.GONE);
        mNoNetworkTv.setVisibility(View.GONE);
        showNetworkTrafficPromptDialog();
    }

    /**
     * 激活提交服务器
     */
    private void submitFirstActiveApkInfoToServer() {
        // ACTIVE is sent only when the stored first-active flag is set and the device is
        // connected. The flag is cleared before submitting, so this code never sends ACTIVE again,
        // even if that submission fails. LAUNCH is sent on every call, and each jumpToHomePage
        // call makes one.
        if (Utils.getIsFirstActiveApk(getApplicationContext()) && Utils.isNetworkConnected(this)) {
            Utils.setIsFirstActiveApk(getApplicationContext(), false);
            // 激活提交服务器
            DataRequestManager.submitStatistics(getApplicationContext(), -1L,
                    ActionType.ACTIVE, null, -1, 0);
        }
        // 启动提交服务器
        DataRequestManager.submitStatistics(getApplicationContext(), -1L,
                ActionType.LAUNCH, null, -1, 0);
    }


    @Override
    protected void onResume() {
        isGoing = true;

        // If an earlier start thread finished while the activity was paused, isSent is cleared and
        // a new jump runs. That jump also repeats the statistics calls and the two-second wait.
        if (isJumped) {
            isSent.set(false);
            jumpToHomePage(WelcomeActivity.this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        isGoing = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
            mBgBitmap.recycle();
            mBgBitmap = null;
        }
        if (mBg != null) {
            mBg.setBackgroundDrawable(null);
        }

        if (mStartLogo != null) {
            // The cast needs the logo background set in initView to be a BitmapDrawable. The
            // bitmap is recycled and the background cleared so the view no longer refers to it.
            Bitmap bp = ((BitmapDrawable) mStartLogo.getBackground()).getBitmap();
            if (bp != null && !bp.isRecycled()) {
                bp.recycle();
            }
            mStartLogo.setBackgroundDrawable(null);
        }
        System.gc();
        super.onDestroy();
    }

    public void initView(boolean isFullScreen) {
        if (isFullScreen) {
            // Window features must be requested before setContentView, so this runs first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.welcome);
        mStartLogo = (ImageView) this.findViewById(R.id.start_logo);
        mRefreshIv = (ImageView) this.findViewById(R.id.refresh_network);
        mNoNetworkTv = (TextView) this.findViewById(R.id.network_disconnected);
        Utils.setViewBackground(mContext, mStartLogo, R.drawable.start_logo, 1);
        // Reuses the background bitmap unless it is missing or recycled; onDestroy recycles it and
        // sets the field to null.
        if (mBgBitmap == null || mBgBitmap.isRecycled()) {
            mBgBitmap = Utils.readBitMapById(mContext, R.drawable.start_bg, 1);
        }
        mBg = this.findViewById(R.id.start_full_bg);
        if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
            mBg.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
        }
    }

    private void requestSearchTips() {
        long currentTime = System.currentTimeMillis();
        long updateSearchTipsTime = Utils.getUpdateSearchTipsTime(mContext);
        // Refreshes at most once per 24 hours (86,400,000 ms). A stored time of 0 means never
        // refreshed, so the first launch always qualifies. Example: a stored time of 1,000 and a
        // current time of 86,401,000 give exactly one day, so the tips refresh.
        if (updateSearchTipsTime == 0L || currentTime - updateSearchTipsTime >= 1000L * 60 * 60 * 24) {
            if (Utils.isNetworkConnected(mContext)) {
                // 有网络是才更新关键字
                Utils.setUpdateSearchTipsTime(mContext, currentTime);
                // The time is stored before the request, so a request that fails still waits a
                // full day. This runs on the start thread, after jumpToHomePage has set the
                // manager.
                if (mDataRequestManager != null)
                    mDataRequestManager.requestSearchTips(true);
            }
        }
    }

    private void jumpToHomePage(final Context context) {
        // A new manager is made on every jump, and the background thread below reads this field
        // rather than a local copy.
        mDataRequestManager = new DataRequestManager(mContext);
        submitFirstActiveApkInfoToServer();
        new Thread() {
            @Override
            public void run() {
                try {
                    requestSearchTips();
                    UpdateAppManager.getInstance().getTheAppUpdates(mContext, mDataRequestManager);
                    // Keeps the splash up for two seconds after the tips and update calls return.
                    // An interrupt skips the rest of the wait but still goes on to the navigation
                    // check.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Navigate only while resumed and only once, even with two start threads.
                if (isGoing && isSent.compareAndSet(false, true)) {
                    Intent intent = new Intent();
                    intent.setClass(WelcomeActivity.this, MarketHomeActivity.class);
                    if (!Utils.isNetworkConnected(WelcomeActivity.this)) {
                        // Adds current_host 4 to the home-screen intent only when the device is
                        // offline.
                        intent.putExtra("current_host", 4);
                    }
                    startActivity(intent);
                    finish();
                }
                // Set even when navigation was skipped because the activity was paused, so
                // onResume can retry.
                isJumped = true;
            }
        }.start();
    }

    /**
     * 显示流量提示对话框
     */
    private void showNetworkTrafficPromptDialog() {
        // When the prompt is turned off, the dialog is skipped and the jump to the home page
        // starts at once.
        if (!Utils.getShowNetWorkTrafficDialogTag(mContext)) {
            mRefreshIv.setVisibility(View.GONE);
            mNoNetworkTv.setVisibility(View.GONE);
            jumpToHomePage(WelcomeActivity.this);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.net_traffic_prompt_dialog, null);
        ScrollView scroll = (ScrollView) v.findViewById(R.id.scroll);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scroll.setLayoutParams(scrollParams);
        final CheckBox noPrompt = (CheckBox) v.findViewById(R.id.no_prompt);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
        builder.setIcon(R.drawable.ic_dialog_warning);
        builder.setTitle(R.string.net_traffic_prompt_title);
        builder.setView(v);
        builder.setPositiveButton(R.string.define, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Ticking the checkbox stores false, so the dialog is not shown on the next
                // launch; each of the three exit paths stores the choice the same way.
                Utils.setShowNetWorkTrafficDialogTag(mContext, !noPrompt.isChecked());
                jumpToHomePage(WelcomeActivity.this);
            }
        });
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.setShowNetWorkTrafficDialogTag(mContext, !noPrompt.isChecked());
                WelcomeActivity.this.finish();
                // Quitting finishes the activity and then ends the whole process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                Utils.setShowNetWorkTrafficDialogTag(mContext, !noPrompt.isChecked());
                WelcomeActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Touching outside the dialog does not dismiss it. The back key still cancels it, which
        // runs the same quit path as the negative button.
        alertDialog.setCanceledOnTouchOutside(false);

    }
}
