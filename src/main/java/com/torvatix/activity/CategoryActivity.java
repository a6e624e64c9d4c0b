/*
 * Shows the category screen as a three-tab ViewPager of fragments. Titles come from a string array
 * and icons from two index-aligned arrays, one for normal tabs and one for the focused tab. A tab
 * indicator and an underline indicator both follow the pager, and the underline is set as the tab
 * indicator's page-change listener. Pressing back twice within two seconds clears notifications
 * and ends the process.
 */
package com.torvatix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.CategoryFragmentAdapter;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.CustomActionBar;
import com.torvatix.utils.MyNotificationManager;
import com.torvatix.widget.viewpagerindicator.TabPageIndicator;
import com.torvatix.widget.viewpagerindicator.UnderlinePageIndicator;

public class CategoryActivity extends FragmentActivity {

	public static final String TAG = "CategoryActivity";
	
	private ViewPager mViewPager;
    private CategoryFragmentAdapter mCatFragAdapter;
    private TabPageIndicator mTabPageIndicator;
    private UnderlinePageIndicator mUnderlinePageIndicator;
	
	private long mExitTime;
	/**
	 * Index-aligned with mCategoryFocusIconID and with the category_type titles.
	 */
	private int[] mCategoryIconID = {R.drawable.ico_game, R.drawable.ico_app, R.drawable.ico_book};
	private int[] mCategoryFocusIconID = {R.drawable.ico_gamehover, R.drawable.ico_apphover, R.drawable.ico_bookhover};
	private String[] mCategoryType;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_tab);
        AndroidUtil.shieldSystemFont(this);
        
        CustomActionBar.initCustomActionBar(this);
        
        initData();
        
        initViewPager();
    }
    
    private void initData() {
    	mCategoryType = getResources().getStringArray(R.array.category_type);
    	mCatFragAdapter = new CategoryFragmentAdapter(getSupportFragmentManager());
        mCatFragAdapter.setTabTitleList(mCategoryType);
        mCatFragAdapter.setTabIconList(mCategoryIconID);
    }

    /**
     * 
    * Title: initViewPager <br/>
    * Description: init ViewPager and TabPageIndicator.
     */
    private void initViewPager() {
    	mViewPager = (ViewPager) findViewById(R.id.vPager);
    	mViewPager.setAdapter(mCatFragAdapter);
    	// A limit of 3 keeps every category fragment alive while switching tabs.
    	mViewPager.setOffscreenPageLimit(3);
    	
    	mTabPageIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
    	mTabPageIndicator.setTabPageIcon(mCategoryIconID, mCategoryFocusIconID);
    	mTabPageIndicator.setViewPager(mViewPager);
    	
    	mUnderlinePageIndicator = (UnderlinePageIndicator) findViewById(R.id.underline_indicator);
    	mUnderlinePageIndicator.setViewPager(mViewPager);
    	mUnderlinePageIndicator.setFades(false);
    	mTabPageIndicator.setOnPageChangeListener(mUnderlinePageIndicator);
    	
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// mExitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms exits.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, R.string.twice_touch_finish,
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
		        MyNotificationManager.getMyNotificationManager().removeNotify(this);
				finish();
				// Killing the process after finish ends the whole app, not just this screen.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		// Back is always consumed here; other keys return what the superclass returns.
		return result;
	}
}
