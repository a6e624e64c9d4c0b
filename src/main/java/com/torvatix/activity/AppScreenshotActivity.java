/*
 * Shows full-size app screenshots in a swipeable pager, with a row of dots marking the current
 * page. The intent supplies a start position and two parallel URL arrays, and the page count is
 * the length of the longer array. Each page is an image view loaded through mAsyncImageLoader,
 * whose bitmaps are recycled in onDestroy. Touching the pager layout closes the screen.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvatix.R;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

/**
 * 
 * ClassName:AppScreenshotActivity <br/>
 * Function: 预览大图页面.
 *
 */
public class AppScreenshotActivity extends Activity{

	private Context mContext;
	
	private AsyncImageLoader mAsyncImageLoader;
	
	private ViewPager mViewPager;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_screenshot);
        AndroidUtil.shieldSystemFont(this);
        mContext = this;
        mAsyncImageLoader = new AsyncImageLoader(getApplicationContext(), true);
        findViewById(R.id.view_pager_layout).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so any tap on the layout closes the preview.
				AppScreenshotActivity.this.finish();
				return true;
			}
		});
        
        Intent intent = getIntent();
        int currentIndex = intent.getIntExtra("position", 0);
        String[] screenshotUrls = intent.getStringArrayExtra("screenshot");
        String[] tpScreenshotUrls = intent.getStringArrayExtra("tpScreenshot");
        int length = 0;
        length = screenshotUrls == null ? length : screenshotUrls.length;
        length = Math.max(length, tpScreenshotUrls == null ? 0 : tpScreenshotUrls.length);
        // When neither array has entries, the indicator and pager are never set up and the screen
        // stays blank.
        if (0 == length) {
        	return;
        }
        
        initPageIndicator(currentIndex, screenshotUrls, tpScreenshotUrls);

        initViewPager(currentIndex, screenshotUrls, tpScreenshotUrls);
    }
    
    public void onDestroy(){
    	mAsyncImageLoader.recycleBitmap();
    	super.onDestroy();
    }
    
    private void initPageIndicator(int currentIndex, String[] screenshotUrls, String[] tpScreenshotUrls) {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.page_indicator);
    	
    	int length = 0;
        length = screenshotUrls == null ? length : screenshotUrls.length;
        length = Math.max(length, tpScreenshotUrls == null ? 0 : tpScreenshotUrls.length);
        
        for(int i = 0; i < length; i++) {
        	ImageView imgView = new ImageView(this);
        	// Only the dot at the start position gets the "focus" tag; onPageSelected uses that
        	// tag to find the dot to clear.
        	if(i == currentIndex) {
        		imgView.setTag("focus");
        		imgView.setImageResource(R.drawable.banner_current);
        	} else {
        		imgView.setImageResource(R.drawable.banner_other);
        	}
        	layout.addView(imgView);
        }
    }
    
    private void initViewPager(int currentIndex, String[] screenshotUrls, String[] tpScreenshotUrls) {
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Moves the "focus" tag and highlighted drawable from the old dot to the dot at
				// the same index as the selected page.
				LinearLayout layout = (LinearLayout) findViewById(R.id.page_indicator);
				ImageView imgView = (ImageView) layout.findViewWithTag("focus");
	    		imgView.setTag(null);
	    		imgView.setImageResource(R.drawable.banner_other);

	    	    imgView = (ImageView) layout.getChildAt(position);
				imgView.setTag("focus");
	    		imgView.setImageResource(R.drawable.banner_current);
			}
        	
        });
        ScreenshotPagerAdapter adapter = new ScreenshotPagerAdapter(screenshotUrls, tpScreenshotUrls);
        mViewPager.setAdapter(adapter);
        // Selecting the start page after the adapter is attached makes the pager open on the dot
        // marked in initPageIndicator.
        mViewPager.setCurrentItem(currentIndex);
    }
    
    private class ScreenshotPagerAdapter extends PagerAdapter {

		private String[] mScreenshot;
		private String[] mTpScreenshot;
		private int mViewWidth;
		private int mViewHeight;
		private int mPaddingLR;
		private int mPaddingTB;
		
		public ScreenshotPagerAdapter(String[] screenshotUrls, String[] tpScreenshotUrls) {
			mScreenshot = screenshotUrls;
            mTpScreenshot = tpScreenshotUrls;
            
            // Pages are 80% of screen width, and their height uses an 800:480 ratio to width. The
            // ratio part is integer math before the 0.8f scale. For a 720x1280 screen: width 576,
            // 720*800/480 = 1200, height 960, side padding 72, top and bottom padding 160,
            // indicator bottom padding 80.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mViewWidth = Math.round(metrics.widthPixels * 0.8f);
            mViewHeight = Math.round((metrics.widthPixels * 800 / 480) * 0.8f);
            mPaddingLR = (metrics.widthPixels - mViewWidth) / 2;
            mPaddingTB = (metrics.heightPixels - mViewHeight) / 2;
            View layout = findViewById(R.id.view_pager_layout);
            layout.setPadding(0, mPaddingTB, 0, mPaddingTB);
            layout = findViewById(R.id.page_indicator);
            layout.setPadding(0, 0, 0, mPaddingTB / 2);
		}
		
		@Override
		public int getCount() {
			int length = 0;
            length = mScreenshot == null ? length : mScreenshot.length;
            length = Math.max(length, mTpScreenshot == null ? 0 : mTpScreenshot.length);
			return length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return view == object;
		}
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
		
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
			BaseImageView imgView = new BaseImageView(AppScreenshotActivity.this);
			imgView.setTag(position);
			// The side padding narrows the full-width page to mViewWidth, and FIT_XY stretches the
			// image to fill that area.
			imgView.setPadding(mPaddingLR, 0, mPaddingLR, 0);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
    		// When one array is shorter, the missing entry is passed as null and the other URL is
    		// still tried.
    		requestAppScreenshot(imgView, 
    				mScreenshot != null && mScreenshot.length > position ? mScreenshot[position] : null,
    				mTpScreenshot != null && mTpScreenshot.length > position ? mTpScreenshot[position] : null);
    		container.addView(imgView);                
            return imgView;
	    }

    }
    
    /**
     * 
    * Title: requestAppScreenshot <br/>
    * Description: 拉取应用截图信息
    * <br/><b>Parameters:</b><br/>
    * @param imgView
    * @param serverUrl
    * @param tpServerUrl
     */
    private void requestAppScreenshot(BaseImageView imgView, String serverUrl, String tpServerUrl) {
    	if (null == imgView) {
    		return;
    	}
    	// With no URL at all the view is left without an image, and its tag stays the page index.
    	if (serverUrl == null && tpServerUrl == null) {
    		return;
    	}
    	
    	// Replaces the index tag set in instantiateItem with the primary URL.
    	imgView.setTag(serverUrl);
    	
    	Bitmap bitmap = null;
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(serverUrl);
        iconPath.setTpIconServerUrl(tpServerUrl);
        
        bitmap = mAsyncImageLoader.getBitmap(this.getApplicationContext(), imgView, iconPath, 2);
        // A null result shows the default screenshot drawable in the meantime.
        if (null == bitmap){
            imgView.setImageBitmap(Utils.readBitMapById(mContext,
                    R.drawable.screenshot_default, 2));
        }
    }
}
