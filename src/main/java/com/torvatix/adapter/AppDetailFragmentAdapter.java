/*
 * Supplies the pages of an app detail screen to a ViewPager through FragmentPagerAdapter. Position
 * 0 builds an AppDetailFragment and every other position builds an AppCommentFragment, and both
 * receive the current AppDetail as an argument. The tab titles set the page count and the labels;
 * with null titles the count is 0.
 */
package com.torvatix.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torvatix.core.model.AppDetail;
import com.torvatix.fragment.AppCommentFragment;
import com.torvatix.fragment.AppDetailFragment;
import com.torvatix.utils.EnterUserCenterDialog;

public abstract class AppDetailFragmentAdapter extends FragmentPagerAdapter {
	
	private String[] mTabTitle;
	private AppCommentFragment mAppCommentFragment;
	private AppDetailFragment mAppDetailFragment;
	private AppDetail mAppDetail;
	private EnterUserCenterDialog mEnterUserCenterDialog;

	public AppDetailFragmentAdapter(FragmentManager fm, String[] tabTitle) {
		super(fm);
		mTabTitle = tabTitle;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		Bundle args = new Bundle();
		if(mTabTitle == null) {
			fragment = null;
		} else if(position == 0) {
			// Each call replaces the stored fragment reference with the newest instance.
			mAppDetailFragment = new AppDetailFragment();
			args.putParcelable("appDetail", mAppDetail);
			mAppDetailFragment.setArguments(args);
			fragment = mAppDetailFragment;
		} else {
			mAppCommentFragment = new AppCommentFragment();
			// mAppDetail must be set through setAppDetail before any non-zero page is built, since
			// getAppId is called on it here.
			args.putLong("appId", mAppDetail.getAppId());
			args.putParcelable("appDetail", mAppDetail);
			mAppCommentFragment.setArguments(args);
			fragment = mAppCommentFragment;
		}
		
		return fragment;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The title array is indexed directly, so positions must stay below its length.
		return mTabTitle != null ? mTabTitle[position] : super.getPageTitle(position);
	}

	@Override
	public int getCount() {
		return mTabTitle != null ? mTabTitle.length : 0;
	}
	
	public void setAppDetail(AppDetail appDetail) {
		mAppDetail = appDetail;
	}
	
	public void setEnterUserCenterDialog(EnterUserCenterDialog enterUserCenterDialog) {
		this.mEnterUserCenterDialog = enterUserCenterDialog;
	}

}
