/*
 * Draws a filled bar, one page wide, across the view's padded width at the pager's page plus
 * scroll offset, and can fade it out once scrolling stops. The pager drives it through the three
 * listener callbacks: onPageScrolled moves the bar and restores full opacity,
 * onPageScrollStateChanged records the state and schedules the fade when idle, and onPageSelected
 * moves the bar only while idle. The paint's alpha is the fade progress, shared by the fade
 * runnable, setFades and onPageScrolled. Nothing is drawn until setViewPager gives it a pager
 * whose adapter has pages.
 */
package com.torvatix.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.torvatix.R;

/**
 * Draws an underline, one page wide, under the current page and moves it with the pager's scroll.
 * With fades on, the line fades out once the pager stops.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Wait in milliseconds after the pager goes idle before the first fade step.
     */
    private static final int FADE_DELAY = 300;

    private static final int FADE_FRAME = 30;

    /**
     * Alpha drop per frame: from 255 the steps run 223, 191, 159, 127, 95, 63, 31, 0, so a full
     * fade takes 8 frames, about 240 ms after the delay.
     */
    private static final int FADE_STEP = 0x20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mFades = true;

    private ViewPager mViewPager;

    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private int mCurrentPage;

    private float mPositionOffset;

    /**
     * Each run lowers the alpha by FADE_STEP, clamped at 0, redraws and reposts itself until the
     * bar is transparent; with fades off, a run already queued stops at its next tick.
     */
    private final Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mFades) {
                return;
            }
            int alpha = Math.max(mPaint.getAlpha() - FADE_STEP, 0);
            mPaint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_FRAME);
            }
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.argb_ff1785d7));
    }

    /**
     * Cancels any fade in progress and restores full opacity, then restarts the fade only if the
     * pager is already idle, because otherwise the next change to idle schedules it.
     */
    public void setFades(boolean fades) {
        mFades = fades;
        removeCallbacks(mFadeRunnable);
        mPaint.setAlpha(0xFF);
        if (fades && mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            postDelayed(mFadeRunnable, FADE_DELAY);
        }
        invalidate();
    }

    /**
     * Registers on the pager. A TabPageIndicator given this view as its listener takes the pager's
     * single slot back and forwards the calls here.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        mPositionOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        // Example: 360 px wide, no padding, 3 pages gives 120 px per page; page 1 at offset 0.5
        // puts the bar from 180 to 300.
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        if (mFades) {
            // Any scroll movement cancels a pending fade and shows the bar fully again.
            removeCallbacks(mFadeRunnable);
            mPaint.setAlpha(0xFF);
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // While dragging or settling, onPageScrolled already moves the line.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPositionOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (mFades && state == ViewPager.SCROLL_STATE_IDLE) {
            postDelayed(mFadeRunnable, FADE_DELAY);
        }
    }
}
