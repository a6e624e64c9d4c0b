/*
 * Shows a login prompt dialog and, when the user accepts, starts an AppSDK login unless a login
 * name is already stored. The instance is its own Icallback, handed to AppSDK in the constructor.
 * Login results arrive at callback, which saves a non-empty user name through Utils.setLoginName
 * or shows a failure toast. Because the AppSDK is created up front, the owner must call unregister
 * when done so that it is destroyed.
 */
package com.torvatix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltaro.AppSDK;
import com.zaltaro.Icallback;
import com.torvatix.R;

public class EnterUserCenterDialog implements Icallback {
    public static final String TAG = "EnterUserCenterDialog";

    private Context mContext;
    private String mUserName;
    private AppSDK mAppSDK;
    private Icallback mIcallback;

    public EnterUserCenterDialog(Context context) {
        mContext = context;
        mIcallback = this;
        // Starts as the NO_USER sentinel until isLogin or callback replaces it with a real name.
        mUserName = Constant.LOGIN_NAME.NO_USER;
        mAppSDK = new AppSDK(context, mIcallback);
    }

    public void showEnterDialog() {
        // Any exception while building or showing the dialog is only logged, so the caller gets no
        // signal that nothing appeared.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                    R.style.BgTransparentDialog);
            builder.setCancelable(true);
            builder.setTitle(R.string.enter_user_center_title);
            String message = mContext.getResources().getString(R.string.settings_login_title)
                    + mContext.getResources().getString(R.string.settings_login_sub_title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.settings_login,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startLogin();
                        }
                    });

            builder.setNegativeButton(R.string.button_cancle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "showEnterDialog " + e.getMessage());
        }
    }

    @Override
    public void callback(String userName) {
        // A null or empty name is treated as a failed login: nothing is stored and mUserName keeps
        // its previous value.
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(mContext, R.string.settings_login_failed, Toast.LENGTH_SHORT).show();
        } else {
            // save login name to SP
            Utils.setLoginName(mContext, userName);
            mUserName = userName;
        }
    }

    private boolean isLogin() {
        String userName = Utils.getLoginName(mContext);
        // The stored NO_USER value counts as logged out, the same as a missing or empty value.
        if (!TextUtils.isEmpty(userName) && !userName.equals(Constant.LOGIN_NAME.NO_USER)) {
            mUserName = userName;
            return true;
        } else {
            return false;
        }
    }

    private void startLogin() {
        // When a name is already stored, no login is started; the only effect is refreshing
        // mUserName from storage.
        if (!isLogin()) {
            try {
                mAppSDK.login();
            } catch (Exception ex) {
                Log.e(TAG, "appSDK.login() error:" + ex);
                Toast.makeText(mContext, R.string.settings_exception_login, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public void unregister() {
        if (mAppSDK != null) {
            mAppSDK.Destroy();
        }
    }
}
