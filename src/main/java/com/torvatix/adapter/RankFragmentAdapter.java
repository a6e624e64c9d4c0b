/*
 * Supplies ViewPager pages for the ranking tabs: each position gets a GeneralAppListFragment built
 * from its index, and titles and icons come from arrays set by the caller. Until setTabTitleList
 * is called, the pager has zero pages and getItem returns null.
 */
package com.torvatix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torvatix.fragment.GeneralAppListFragment;
import com.torvatix.widget.viewpagerindicator.IconPagerAdapter;

public class RankFragmentAdapter extends FragmentPagerAdapter implements
		IconPagerAdapter {

	private String[] mTabTitle;
	private int[] mTabIcons;

	public RankFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		if (mTabTitle == null) {
			return null;
		} else {
			fragment = GeneralAppListFragment.newInstance(position);
		}

		return fragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public int getCount() {
		// The page count follows the title array, so the icon array needs at least as many entries
		// for getIconResId to cover every page.
		return mTabTitle != null ? mTabTitle.length : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabTitle != null ? mTabTitle[position]
				: super.getPageTitle(position);
	}

	@Override
	public int getIconResId(int index) {
		return mTabIcons[index];
	}

	public void setTabTitleList(String[] titles) {
		this.mTabTitle = titles;
	}

	public void setTabIconList(int[] iconIds) {
		this.mTabIcons = iconIds;
	}

}
