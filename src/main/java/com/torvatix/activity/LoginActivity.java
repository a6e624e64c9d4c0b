/*
 * A menu screen whose login button starts an AppSDK login and whose other three buttons open the
 * starred-apps, about and feedback screens. The activity passes itself to AppSDK as the Icallback.
 * When callback(userName) is invoked, it writes the name into the login button text and marks the
 * user as logged in on the UserInfo singleton.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltaro.AppSDK;
import com.zaltaro.Icallback;
import com.torvatix.R;
import com.torvatix.core.model.UserInfo;
import com.torvatix.utils.AndroidUtil;

public class LoginActivity extends Activity implements Icallback,View.OnClickListener {
    private AppSDK appSDK;
    private Icallback callback;
    private Button mLoginBtn;
    private Button mStarredBtn;
    private Button mAbountUsBtn;
    private Button mFeedbackBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        AndroidUtil.shieldSystemFont(this);
        callback = this;
        // callback is this activity, so AppSDK reports the login result directly to callback
        // below.
        appSDK = new AppSDK(this, callback);
        mLoginBtn = (Button)findViewById(R.id.login);
        mLoginBtn.setOnClickListener(this);
        mStarredBtn = (Button)findViewById(R.id.my_starred);
        mStarredBtn.setOnClickListener(this);
        mAbountUsBtn = (Button) findViewById(R.id.about_us);
        mAbountUsBtn.setOnClickListener(this);
        mFeedbackBtn = (Button) findViewById(R.id.feedback);
        mFeedbackBtn.setOnClickListener(this);
    }

    @Override
    public void callback(String userName) {
        // The button text becomes the user name, a comma and a fixed success phrase.
        mLoginBtn.setText(userName + "," + "登录成功");
        // UserInfo is a shared singleton, so the name and login flag set here are visible to other
        // screens that read it.
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.setName(userName);
        userInfo.setLogin(true);
    }

    @Override
    public void onClick(View v) {
        // A view id not listed here does nothing.
        switch (v.getId()) {
            case R.id.login:
                appSDK.login();
                break;
            case R.id.my_starred:
                Intent starredAppIntent = new Intent();
                starredAppIntent.setClass(this, MyStarredAppActivity.class);
                startActivity(starredAppIntent);
                break;
            case R.id.about_us:
                Intent aboutUsIntent = new Intent();
                aboutUsIntent.setClass(this, AboutTorvaTixActivity.class);
                startActivity(aboutUsIntent);
                break;
            case R.id.feedback:
                Intent feedbackIntent = new Intent();
                feedbackIntent.setClass(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
        }
    }

}
