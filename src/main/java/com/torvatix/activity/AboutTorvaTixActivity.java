/*
 * Shows a static about screen: the app version inserted into a format string, a logo image, and an
 * action bar whose home button goes back. The logo bitmap is decoded in initView and kept in
 * mBitmap so that onDestroy can recycle it.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

/* 关于tclmarket的界面 
 * 
 */
public class AboutTorvaTixActivity extends Activity{

    private TextView mVersionTextView;
    private ImageView mAboutImageView;
    private Bitmap mBitmap;
    private TclActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_torvatix_activity);
        AndroidUtil.shieldSystemFont(this);
        setActionBar();
        initView();
    }

    private void initView() {
        mVersionTextView = (TextView) findViewById(R.id.about_version);
        String versionStr = getResources().getString(R.string.about_version);
        // The about_version resource is a format pattern, and the version name from AndroidUtil
        // fills its placeholder.
        mVersionTextView.setText(String.format(versionStr, AndroidUtil.getVersionName(this)));
        mAboutImageView = (ImageView) findViewById(R.id.aboutUs_img);
        mBitmap = Utils.readBitMapById(this, R.drawable.start_logo,1);
        mAboutImageView.setImageBitmap(mBitmap);
    }
    
    
    private void setActionBar(){
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(false);
        mActionBar.setActionBarTitle(R.string.about_app_label);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow behaves like the back key and closes this screen.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the decoded logo's pixel memory once the screen is gone; the null and
        // isRecycled checks keep a repeated call from recycling twice.
        if(mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }
    }
 
   
}
