/*
 * Shows a row of equal-width text tabs, one per page of the attached ViewPager, inside a
 * horizontal scroll view, and keeps the selected tab in step with the pager. setViewPager makes
 * this view the pager's page-change listener and builds the tabs from the adapter's count and
 * titles; setTabPageIcon rebuilds them if a pager is already set. Each onPageSelected stores the
 * index, recolors every tab, swaps its icon and scrolls the selected tab to the center, then
 * passes the call on to the caller's listener. The tab count is read only while building, that is,
 * in setViewPager or setTabPageIcon.
 */
package com.torvatix.widget.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvatix.R;

/**
 * One tab per pager page: the page title, with an icon when the adapter is an IconPagerAdapter or
 * setTabPageIcon gave icons. The selected tab shows its focused icon; tapping a tab selects its
 * page.
 * <p>
 * The ViewPager has a single listener slot. This indicator keeps it and forwards every call to the
 * listener given to setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements OnPageChangeListener {

    private final LinearLayout mTabLayout;

    private ViewPager mViewPager;

    private OnPageChangeListener mListener;

    /**
     * Indexed by tab. A tab past the end of the array falls back to the adapter's icon.
     */
    private int[] mNormalIcons;

    /** 获取焦点的图片 */
    private int[] mFocusedIcons;

    /**
     * Set from the pager's current item when tabs are built and from onPageSelected. updateTabs
     * reads it.
     */
    private int mSelectedIndex;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the tab row to the scroll view's width, so the weighted tabs
        // share it when they fit.
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTabPageIcon(int[] normalIcons, int[] focusedIcons) {
        mNormalIcons = normalIcons;
        mFocusedIcons = focusedIcons;
        // Without a pager there are no tabs yet. setViewPager builds them later with these icons.
        if (mViewPager != null) {
            buildTabs();
        }
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        view.setOnPageChangeListener(this);
        // buildTabs reads mViewPager, so it is assigned first.
        buildTabs();
    }

    /**
     * Also takes the pager's slot back, in case another indicator registered itself after
     * setViewPager.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(this);
        }
    }

    private void buildTabs() {
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        // A pager without an adapter gets no tabs, though the selected index is still taken from
        // its current item.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setSingleLine(true);
            // 4dp between icon and title, in pixels: density 2.0 gives 8px.
            tab.setCompoundDrawablePadding((int) (4 * getResources().getDisplayMetrics().density));
            // A final copy of i, so each tab's click selects its own page.
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share: four tabs in 720px get 180px
            // each.
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        mSelectedIndex = mViewPager.getCurrentItem();
        updateTabs();
    }

    private int getIcon(int index, boolean focused) {
        // The focused array is used only for the selected tab and only if it was given. Otherwise
        // the normal array is used, then the adapter, then 0 for no icon. With three normal icons,
        // tab 1 shows normalIcons[1] and tab 4 asks the adapter.
        int[] icons = focused && mFocusedIcons != null ? mFocusedIcons : mNormalIcons;
        if (icons != null && index < icons.length) {
            return icons[index];
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter instanceof IconPagerAdapter ? ((IconPagerAdapter) adapter).getIconResId(index) : 0;
    }

    private void updateTabs() {
        int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tab = (TextView) mTabLayout.getChildAt(i);
            boolean selected = i == mSelectedIndex;
            tab.setSelected(selected);
            tab.setTextColor(getResources().getColor(selected ? R.color.argb_ff1785d7 : R.color.argb_ff666666));
            tab.setCompoundDrawablesWithIntrinsicBounds(getIcon(i, selected), 0, 0, 0);
            if (selected) {
                // Centers the tab: with left 300, tab width 100 and view width 400, it scrolls to
                // 300 - (400 - 100) / 2 = 150.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before updateTabs reads it and before the caller's listener runs, so the tabs
        // already show the new page when that listener is called.
        mSelectedIndex = position;
        updateTabs();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
