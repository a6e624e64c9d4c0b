/*
 * Shows a tabbed ranking screen: onCreate loads the category names, builds the fragment adapter
 * with titles and icons, then binds a ViewPager to a tab indicator and an underline indicator. The
 * download icon animates on resume only while the home screen's current tab is "ranking", or when
 * setDownloadAnimation is called. Two back presses within two seconds clear notifications and end
 * the process.
 */
package com.torvatix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.RankFragmentAdapter;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.CustomActionBar;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.MyNotificationManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.viewpagerindicator.TabPageIndicator;
import com.torvatix.widget.viewpagerindicator.UnderlinePageIndicator;

public class RankActivity extends FragmentActivity {

	public static final String TAG = "CategoryActivity";
	private RankFragmentAdapter mRanFragAdapter;
	private TabPageIndicator mTabPageIndicator;
	private UnderlinePageIndicator mUnderlinePageIndicator;
	private ViewPager mViewPager;
	// 排行分类的名字
	private String[] mRankType;
	// 图片
	private int[] mRankIconID = { R.drawable.ico_game, R.drawable.ico_app,
			R.drawable.ico_book };
	// 获取焦点的图片
	private int[] mRankFocusIconID = { R.drawable.ico_gamehover,
			R.drawable.ico_apphover, R.drawable.ico_bookhover };
	// 上次按返回键的时间
	private long mExitTime;

	private View mDownloadIconView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_tab);
		AndroidUtil.shieldSystemFont(this);
		CustomActionBar.initCustomActionBar(this);
		// initData must run before initViewPager, which hands its adapter to the pager.
		initData();
		initView();
		initViewPager();
	}

	public void onResume() {
		// Skips the animation when another home tab is showing.
		if(MarketHomeActivity.getCurrentTab().equals("ranking")){
			Utils.setDownloadAnimation(this, DownloadLoaderManager.getInstance(),
				mDownloadIconView);
		}
		super.onResume();
	};

	private void initView() {
		mDownloadIconView = findViewById(R.id.download_image_icon);
	};

	public void setDownloadAnimation() {
		Utils.setDownloadAnimation(this, DownloadLoaderManager.getInstance(),
				mDownloadIconView);
	}

	private void initData() {
		mRankType = getResources().getStringArray(R.array.category_type);
		mRanFragAdapter = new RankFragmentAdapter(this.getSupportFragmentManager());
		mRanFragAdapter.setTabTitleList(mRankType);
		mRanFragAdapter.setTabIconList(mRankIconID);
	}

	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.vPager);
		mViewPager.setAdapter(mRanFragAdapter);
		// Keeps up to three pages on each side of the current one alive, so swiping among the
		// three icon tabs does not rebuild fragments.
		mViewPager.setOffscreenPageLimit(3);
		mTabPageIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
		mTabPageIndicator.setTabPageIcon(mRankIconID, mRankFocusIconID);
		mTabPageIndicator.setViewPager(mViewPager);
		mUnderlinePageIndicator = (UnderlinePageIndicator) findViewById(R.id.underline_indicator);
		mUnderlinePageIndicator.setViewPager(mViewPager);
		mUnderlinePageIndicator.setFades(false);
		// The underline indicator hears of page changes through the tab indicator rather than from
		// the pager directly.
		mTabPageIndicator.setOnPageChangeListener(mUnderlinePageIndicator);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 短时间内点两次返回键 就会退出该应用
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first press always shows the toast; a second press
			// 1500 ms later exits, but one 2500 ms later only shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				// 提示再按一次退出，并将mExitTime 设置为当前时间
				Toast.makeText(this, R.string.twice_touch_finish,
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else { // 短时间内连击两次会结束进程
				MyNotificationManager.getMyNotificationManager().removeNotify(this);
				finish();
				// Ends the whole process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			// Consumes back so the first press does not close the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
