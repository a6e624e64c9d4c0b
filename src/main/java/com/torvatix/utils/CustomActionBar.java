/*
 * Wires the search and settings views of an activity's action bar to open the search and
 * user-settings screens. On the first such tap while a network is connected, it submits one usage
 * statistic and clears the shared MarketHomeActivity.isFirstOperate flag. The static factory
 * builds an instance whose only reference is its role as the click listener of those views. It
 * must therefore run after the activity's content view is set, or findViewById finds nothing and
 * no tap is wired.
 */
package com.torvatix.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torvatix.R;
import com.torvatix.activity.AppSearchActivity;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.activity.UserSettingsActivity;
import com.torvatix.core.DataRequestManager;

public class CustomActionBar implements View.OnClickListener {
    public static final String TAG = "CustomActionBar";
    public Activity mActivity;
    
    private View mSearchView;
    private View mSettingView;

    public static void initCustomActionBar(Activity activity) {
        new CustomActionBar(activity);
    }

    private CustomActionBar(Activity activity) {
        this.mActivity = activity;
        initActionBar();
    }

    private void initActionBar() {
        // action bar search set.
        mSearchView = mActivity.findViewById(R.id.actionbar_search_layout);
        // action bar setting set.
        mSettingView = mActivity.findViewById(R.id.actionbar_settings);

        // Either view may be absent from a given layout; a missing one is left without a listener
        // rather than failing.
        if (mSearchView != null) {
            mSearchView.setOnClickListener(this);
        }
        if (mSettingView != null) {
            mSettingView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_settings:
                //enter to user center
                mActivity.startActivity(new Intent(mActivity, UserSettingsActivity.class));
                // Statistics are sent once per isFirstOperate cycle: whichever of settings or
                // search is tapped first reports and clears the flag, so the other tap reports
                // nothing until something sets the flag again.
                if (Utils.isNetworkConnected(mActivity) && MarketHomeActivity.isFirstOperate) {
                    DataRequestManager.submitStatistics(mActivity, -1L, "setting", null, -1, 1);
                    MarketHomeActivity.isFirstOperate = false;
                }
                break;
            case R.id.actionbar_search_layout:
                //open the app search page
                mActivity.startActivity(new Intent(mActivity, AppSearchActivity.class));
                if (Utils.isNetworkConnected(mActivity) && MarketHomeActivity.isFirstOperate) {
                    DataRequestManager.submitStatistics(mActivity, -1L, "search", null, -1, 1);
                    MarketHomeActivity.isFirstOperate = false;
                }
                break;
            default:
                break;
        }
    }

}
