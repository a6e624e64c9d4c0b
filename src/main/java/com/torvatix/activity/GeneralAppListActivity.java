/*
 * Hosts a GeneralAppListFragment for the list type passed in the launching intent and titles the
 * action bar with the intent's "remarkName" extra. The download icon's animation is applied
 * through Utils.setDownloadAnimation on every resume and cleared on destroy.
 */
package com.torvatix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.torvatix.R;
import com.torvatix.fragment.GeneralAppListFragment;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

public class GeneralAppListActivity extends FragmentActivity {
    private TclActionBar mActionBar;
    private View mDownloadIconView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_app_list_activity);
        AndroidUtil.shieldSystemFont(this);
        Intent intent = getIntent();
        // When the caller omits "type", -1 is passed on to the fragment.
        int type = intent.getIntExtra("type", -1);
        String remarkName = intent.getStringExtra("remarkName");
        setActionBar(remarkName);
        initView();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment goes into the hotandnew_fragment container of the layout set above, so
        // setContentView must come first.
        transaction.add(R.id.hotandnew_fragment, GeneralAppListFragment.newInstance(type));
        transaction.commit();
        
    }
    private void initView() {
        mDownloadIconView = this.findViewById(R.id.download_image_icon);
    }
    @Override
    public void onResume() {
        super.onResume();
       // Done in onResume rather than onCreate, so the icon animation is reapplied each time the
       // screen returns to the foreground.
       Utils.setDownloadAnimation(this, DownloadLoaderManager.getInstance(),
                mDownloadIconView);
    }
    private void setActionBar(String remarkName) {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(true);
        mActionBar.setActionBarTitle(remarkName);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any animation left on the icon so it does not outlive the activity.
        mDownloadIconView.clearAnimation();
    }
}
