/*
 * Listens for the user center's logout broadcast. When it carries a non-empty username, it resets
 * the stored login name to the no-user value and sends this app's own logout broadcast.
 */
package com.torvatix.core.userlogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvatix.utils.Constant;
import com.torvatix.utils.Utils;

/**
 * U点登出广播接收
 */
public class UserLogoutBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * This app's own logout action. It is sent with no extras, so receivers learn only that a
	 * logout happened.
	 */
	public final static String INTENT_LOGOUT = "com.torvatix.user.logout"; 
	
    /**
     * The only incoming action handled here; any other action is ignored.
     */
    private static final String INTENT_USER_LOGOUT = "cn.tcl.usercenter.user.logout";
    
    private static final String USER_NAME = "username";

    private static final String TAG = "UserLogoutBroadcastReceiver";

    @Override
    public void onReceive(Context mContext, Intent intent) {
        String action = intent.getAction().toString();
        if (INTENT_USER_LOGOUT.equals(action)) {
        	// The extra key holding the name of the account being logged out.
        	String name = intent.getStringExtra(USER_NAME);
        	// An empty or missing username is ignored. Only a real logout resets the stored login
        	// name to "noUser" and re-broadcasts it as INTENT_LOGOUT.
        	if (name != null && name.length() > 0) {
        		Log.i(TAG, "onReceive:" + name);
        		Utils.setLoginName(mContext, Constant.LOGIN_NAME.NO_USER);
        		Intent i = new Intent();
        		i.setAction(INTENT_LOGOUT);
        		mContext.sendBroadcast(i);
        	}
        	
        }
    }

}
