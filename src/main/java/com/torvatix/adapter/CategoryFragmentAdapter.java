/*
 * Feeds a ViewPager with one CategoryFragment per tab title and serves the titles and icon
 * resource ids to a pager indicator. The title array set through setTabTitleList decides the page
 * count, so until it is set there are no pages and getItem returns null.
 */
package com.torvatix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torvatix.fragment.CategoryFragment;
import com.torvatix.widget.viewpagerindicator.IconPagerAdapter;

public class CategoryFragmentAdapter extends FragmentPagerAdapter implements
		IconPagerAdapter {
	private String[] mTabTitle;
	private int[] mTabIcons;

	public CategoryFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return mTabTitle == null ? null : CategoryFragment
				.newInstance(position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public int getCount() {
		return mTabTitle != null ? mTabTitle.length : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabTitle != null ? mTabTitle[position] : super
				.getPageTitle(position);
	}

	@Override
	public int getIconResId(int index) {
		// The index must fall within the array passed to setTabIconList, which needs one entry for
		// each title.
		return mTabIcons[index];
	}

	public void setTabTitleList(String[] titleList) {
		this.mTabTitle = titleList;
	}

	public void setTabIconList(int[] iconList) {
		this.mTabIcons = iconList;
	}

}
