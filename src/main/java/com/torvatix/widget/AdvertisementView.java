/*
 * Builds a home-screen header made of a banner pager that scrolls by itself, a row of dot
 * indicators, and a block of up to four shortcut tiles. Before data arrives it holds a hidden
 * placeholder image. updateHeaderView removes every child and rebuilds the pager, the dots and the
 * tiles from the drawables, ads and featured entries it is given. A background thread posts page
 * indexes to a Handler on the UI thread, which turns the pager's pages. Touches pause that thread
 * through a shared flag, and page changes write the selected index back into a shared atomic
 * counter. Taps on banners or tiles start other activities and may submit one statistics event;
 * destroy stops the thread and releases loaded bitmaps.
 */
package com.torvatix.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.activity.ActiveActivity;
import com.torvatix.activity.AppDetailActivity;
import com.torvatix.activity.GeneralAppListActivity;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.activity.RecommendMustActivity;
import com.torvatix.activity.SubjectAndActiveDetailActivity;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Advertisement;
import com.torvatix.core.model.FeaturedInfo;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.Constant;
import com.torvatix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Children are placed by RelativeLayout rules tied to view id 1, which updateHeaderView gives the
 * pager; the indicator row and the tile block are both positioned below it.
 */
public class AdvertisementView extends RelativeLayout {

    private com.torvatix.widget.AdvertisementView.ADViewPager mViewPager;
    private ArrayList<Advertisement> mListAD;
    /**
     * Delay in milliseconds between auto-scroll steps; it stays 2000 until updateHeaderView
     * derives it from the server interval.
     */
    private int mSleepInterval = 2000;

    private ArrayList<FeaturedInfo> mFeaturedInfos;
    /**
     * Indicator dots, one per banner drawable and indexed like the drawable list; null until the
     * first update where both lists are non-empty.
     */
    private ImageView[] imageViews = null;
    /**
     * Scratch reference reused only while the dots are being built.
     */
    private ImageView imageView = null;
    /**
     * Page index shared by two threads: the scroll thread posts and increments it, and the UI
     * thread overwrites it in onPageSelected.
     */
    private AtomicInteger mAutoScrollPage = new AtomicInteger(0);
    /**
     * Pause flag for the scroll loop, cleared while a finger is down or moving on the pager and
     * set again on release.
     */
    private boolean isContinue = true;
    /**
     * Holds one loop at a time; a new loop replaces the old one only after the old one has been
     * interrupted.
     */
    private Thread mScrollThread;

    private BaseImageView mFeatureImageView1;
    private BaseImageView mFeatureImageView2;
    private BaseImageView mFeatureImageView3;
    private BaseImageView mFeatureImageView4;
    private TextView mFeatureTextView1;
    private TextView mFeatureTextView2;
    private TextView mFeatureTextView3;
    private TextView mFeatureTextView4;
    private View mViewRecommend;

    private AsyncImageLoader mAsyncImageLoader;
    private List<Drawable> adDrawableList;
    private Context mContext;
    private int mTopMargin;
    private int mScreenWidth;
    private int mHeight;

    private LinearLayout mIndicatesGroup;
    private ImageView mInitView;

    /**
     * Maps each tile id to the featured entry at the same index, so tile 1 uses entry 0, and so
     * on. When the list is shorter than the tile's position, the default "recommend" remark stays
     * in place, matches no branch in goFeatureUI, and the tap does nothing.
     */
    View.OnClickListener mLickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String remark = "recommend";
            String remarkName = "recommendName";
            switch (view.getId()) {
                case R.id.recommend_1: {
                    if (mFeaturedInfos.size() > 0) {
                        remark = mFeaturedInfos.get(0).getRemark();
                        remarkName = mFeaturedInfos.get(0).getName();
                    }
                    goFeatureUI(remark, remarkName);
                }
                    break;
                case R.id.recommend_2: {
                    if (mFeaturedInfos.size() > 1) {
                        remark = mFeaturedInfos.get(1).getRemark();
                        remarkName = mFeaturedInfos.get(1).getName();
                    }
                    goFeatureUI(remark, remarkName);
                }
                    break;
                case R.id.recommend_3: {
                    if (mFeaturedInfos.size() > 2) {
                        remark = mFeaturedInfos.get(2).getRemark();
                        remarkName = mFeaturedInfos.get(2).getName();
                    }
                    goFeatureUI(remark, remarkName);
                }
                    break;
                case R.id.recommend_4: {
                    if (mFeaturedInfos.size() > 3) {
                        remark = mFeaturedInfos.get(3).getRemark();
                        remarkName = mFeaturedInfos.get(3).getName();
                    }
                    goFeatureUI(remark, remarkName);
                }
                    break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    public AdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Converts 15 dp to pixels for this screen, for example 30 px at density 2.0; the value is
        // used negated to pull the indicator row up over the banner's bottom edge.
        this.mTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.mContext.getResources()
                .getDisplayMetrics());
        this.mScreenWidth = this.mContext.getResources().getDisplayMetrics().widthPixels;
        // Banner keeps a 21:8 ratio plus 16 px, as in the code constructor.
        this.mHeight = (int) (16 + mScreenWidth * (8.0f / 21));
        this.mAsyncImageLoader = new AsyncImageLoader(context, true);
        // Adds the hidden placeholder as the only child; it stays until an update or a reset
        // clears all children.
        initHeaderView();

    }

    public AdvertisementView(Context context) {
        super(context);
        this.mContext = context;
        this.mTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.mContext.getResources()
                .getDisplayMetrics());
        this.mScreenWidth = this.mContext.getResources().getDisplayMetrics().widthPixels;
        // Uses the same banner height as the other constructor; for a 1080 px wide screen, 1080 ×
        // 8 / 21 ≈ 411.4, plus 16 gives 427.4, truncated to 427 px.
        this.mHeight = (int) (16 + mScreenWidth * (8.0f / 21));
        this.mAsyncImageLoader = new AsyncImageLoader(context, true);
        initHeaderView();
    }

    /**
     * Creates the placeholder banner 8 px narrower than the screen and keeps it hidden until
     * setLoadingHeaderView shows it; tapping it only shows a toast.
     */
    public void initHeaderView() {
        Bitmap defaultBitmap = Utils.readBitMapById(mContext, R.drawable.banner_default, 2);
        mInitView = new ImageView(mContext);
        mInitView.setLayoutParams(new LayoutParams(mScreenWidth - 8, mHeight));
        mInitView.setImageBitmap(defaultBitmap);
        mInitView.setVisibility(View.GONE);
        mInitView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, R.string.advertisement_downloading, Toast.LENGTH_SHORT).show();

            }
        });
        this.addView(mInitView);
    }

    /**
     * Once an update or a reset has removed all children, the placeholder is still referenced but
     * no longer attached, so making it visible shows nothing.
     */
    public void setLoadingHeaderView() {
        if (mInitView != null) {
            mInitView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces every child, including the placeholder and any banner or tiles, with one static
     * default image wired to the caller's listener.
     */
    public void setDefaultHeaderView(View.OnClickListener listener) {
        this.removeAllViews();
        this.removeAllViewsInLayout();
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(new LayoutParams(mScreenWidth - 8, mHeight));
        view.setImageBitmap(Utils.readBitMapById(mContext, R.drawable.banner_default, 2));
        view.setOnClickListener(listener);
        this.addView(view);
    }

    /**
     * Routes a tile tap by its remark. "activity" opens ActiveActivity, "new" and "hot" open
     * GeneralAppListActivity with a list type, and "necessary" opens RecommendMustActivity; any
     * other value starts nothing. Each branch then submits one statistics event, but only when the
     * network is connected and the shared static flag is still true. It clears the flag
     * afterwards, so later taps skip the submit until something sets the flag again.
     */
    private void goFeatureUI(String remark, String remarkName) {
        if (remark.equals("activity")) {
            mContext.startActivity(new Intent(mContext, ActiveActivity.class));
            if (Utils.isNetworkConnected(mContext)) {
                if (MarketHomeActivity.isFirstOperate) {
                    DataRequestManager.submitStatistics(mContext, -1L, "activity", null, -1, 1);
                    MarketHomeActivity.isFirstOperate = false;
                }
            }
        } else if (remark.equals("new")) {
            Intent myNewIntent = new Intent(mContext, GeneralAppListActivity.class);
            myNewIntent.putExtra("type", Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.NEW);
            myNewIntent.putExtra("remarkName", remarkName);
            mContext.startActivity(myNewIntent);
            if (Utils.isNetworkConnected(mContext)) {
                if (MarketHomeActivity.isFirstOperate) {
                    DataRequestManager.submitStatistics(mContext, -1L, "new_featured", null, -1, 1);
                    MarketHomeActivity.isFirstOperate = false;
                }
            }
        } else if (remark.equals("hot")) {
            Intent myHotIntent = new Intent(mContext, GeneralAppListActivity.class);
            myHotIntent.putExtra("type", Constant.GENERAL_APP_LIST_ACTIVITY_TYPE.HOT);
            myHotIntent.putExtra("remarkName", remarkName);
            mContext.startActivity(myHotIntent);
            if (Utils.isNetworkConnected(mContext)) {
                if (MarketHomeActivity.isFirstOperate) {
                    DataRequestManager.submitStatistics(mContext, -1L, "hot_featured", null, -1, 1);
                    MarketHomeActivity.isFirstOperate = false;
                }
            }
        } else if (remark.equals("necessary")) {
            Intent myMustIntent = new Intent(mContext, RecommendMustActivity.class);
            myMustIntent.putExtra("remarkName", remarkName);
            mContext.startActivity(myMustIntent);
            if (Utils.isNetworkConnected(mContext)) {
                if (MarketHomeActivity.isFirstOperate) {
                    DataRequestManager.submitStatistics(mContext, -1L, "necessary", null, -1, 1);
                    MarketHomeActivity.isFirstOperate = false;
                }
            }
        }
    }

    /**
     * Inflates the four-tile block and fills slot n from entry n−1 for as many entries as exist,
     * up to four. Extra entries are ignored, and slots with no entry keep the layout's own
     * content.
     */
    private void initFeatureList(ArrayList<FeaturedInfo> featuredInfos) {
        mViewRecommend = inflate(mContext, R.layout.recommend_actives, null);
        View view1 = mViewRecommend.findViewById(R.id.recommend_1);
        View view2 = mViewRecommend.findViewById(R.id.recommend_2);
        View view3 = mViewRecommend.findViewById(R.id.recommend_3);
        View view4 = mViewRecommend.findViewById(R.id.recommend_4);
        mFeatureImageView1 = (BaseImageView) mViewRecommend.findViewById(R.id.icon1);
        mFeatureTextView1 = (TextView) mViewRecommend.findViewById(R.id.recommend_text1);
        mFeatureImageView2 = (BaseImageView) mViewRecommend.findViewById(R.id.icon2);
        mFeatureTextView2 = (TextView) mViewRecommend.findViewById(R.id.recommend_text2);
        mFeatureImageView3 = (BaseImageView) mViewRecommend.findViewById(R.id.icon3);
        mFeatureTextView3 = (TextView) mViewRecommend.findViewById(R.id.recommend_text3);
        mFeatureImageView4 = (BaseImageView) mViewRecommend.findViewById(R.id.icon4);
        mFeatureTextView4 = (TextView) mViewRecommend.findViewById(R.id.recommend_text4);
        FeaturedInfo info;
        if (featuredInfos.size() > 0) {
            info = featuredInfos.get(0);
            // Wraps the icon URL in an IconPath and loads it into the slot's image view
            // asynchronously.
            IconPath iconPath = new IconPath();
            iconPath.setIconServerUrl(info.getIcon());
            mAsyncImageLoader.getBitmap(mContext, mFeatureImageView1, iconPath, 1);
            // A null or empty name leaves the layout's text in place.
            if (!TextUtils.isEmpty(info.getName())) {
                mFeatureTextView1.setText(info.getName());
            }
        }

        if (featuredInfos.size() > 1) {
            info = featuredInfos.get(1);
            IconPath iconPath = new IconPath();
            iconPath.setIconServerUrl(info.getIcon());
            mAsyncImageLoader.getBitmap(mContext, mFeatureImageView2, iconPath, 1);
            if (!TextUtils.isEmpty(info.getName())) {
                mFeatureTextView2.setText(info.getName());
            }
        }
        if (featuredInfos.size() > 2) {
            info = featuredInfos.get(2);
            IconPath iconPath = new IconPath();
            iconPath.setIconServerUrl(info.getIcon());
            mAsyncImageLoader.getBitmap(mContext, mFeatureImageView3, iconPath, 1);
            if (!TextUtils.isEmpty(info.getName())) {
                mFeatureTextView3.setText(info.getName());
            }
        }
        if (featuredInfos.size() > 3) {
            info = featuredInfos.get(3);
            IconPath iconPath = new IconPath();
            iconPath.setIconServerUrl(info.getIcon());
            mAsyncImageLoader.getBitmap(mContext, mFeatureImageView4, iconPath, 1);
            if (!TextUtils.isEmpty(info.getName())) {
                mFeatureTextView4.setText(info.getName());
            }
        }

        // All four tiles share one listener, which tells them apart by view id.
        view1.setOnClickListener(mLickListener);

        view2.setOnClickListener(mLickListener);
        view3.setOnClickListener(mLickListener);
        view4.setOnClickListener(mLickListener);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the tile block 3 px below the view with id 1, which is the pager created in
        // updateHeaderView.
        param.addRule(RelativeLayout.BELOW, 1);
        param.topMargin = 3;
        mViewRecommend.setLayoutParams(param);
        addView(mViewRecommend);
    }

    /**
     * Rebuilds the header from scratch. It clears all children, adds the pager (id 1) and the
     * indicator row below it, and adds tiles if there are featured entries. Only when both the
     * banner drawables and the ads are non-empty does it build the dots, the adapter, the touch
     * handling and a fresh scroll thread. It expects non-null lists, and listAD at least as long
     * as bannerDrawableList, because the tap index comes from the drawable count.
     */
    public void updateHeaderView(ArrayList<Drawable> bannerDrawableList, ArrayList<Advertisement> listAD,
            int adInterval, ArrayList<FeaturedInfo> featuredInfos) {
        this.mFeaturedInfos = featuredInfos;
        // Shortens intervals above one second by 230 ms for each whole second: 3000 becomes 3000 −
        // 3 × 230 = 2310 ms, and 1500 becomes 1500 − 230 = 1270 ms; 1000 or less is used
        // unchanged.
        if (adInterval > 1000) {
            this.mSleepInterval = adInterval - adInterval / 1000 * 230;
        }else {
            this.mSleepInterval = adInterval;
        }
        this.removeAllViews();
        this.removeAllViewsInLayout();
        mViewPager = new ADViewPager(this.mContext);
        mViewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mHeight));
        // Id 1 is the anchor that the BELOW rules of the indicator row and the tile block point
        // to.
        mViewPager.setId(1);
        addView(mViewPager);
        mIndicatesGroup = new LinearLayout(this.mContext);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 1);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The negative margin moves the dots up by mTopMargin so they overlap the bottom of the
        // banner.
        params.topMargin = -mTopMargin;
        mIndicatesGroup.setLayoutParams(params);
        addView(mIndicatesGroup);
        if (!featuredInfos.isEmpty()) {
            initFeatureList(featuredInfos);
        }
        adDrawableList = bannerDrawableList;
        mListAD = listAD;

        if (!adDrawableList.isEmpty() && !mListAD.isEmpty()) {
            imageViews = new ImageView[adDrawableList.size()];

            // 圆点和图片绑定在一起
            for (int i = 0; i < adDrawableList.size(); i++) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                imageView.setPadding(5, 5, 5, 5);
                imageViews[i] = imageView;
                // The first dot starts as current because the pager begins at item 0.
                if (i == 0) {
                    imageViews[i].setBackgroundResource(R.drawable.banner_current);
                } else {
                    imageViews[i].setBackgroundResource(R.drawable.banner_other);
                }
                mIndicatesGroup.addView(imageViews[i]);
            }

            // 设置填充ViewPager页面的适配器
            mViewPager.setAdapter(new AdAdapter(adDrawableList, listAD));
            // 设置一个监听器，当ViewPager中的页面改变时调用
            mViewPager.setOnPageChangeListener(new GuidePageChangeListener());

            // Runs before the pager's onTouchEvent, and returning false lets the event continue to
            // it. Down and move pause auto-scroll; up and every other action, cancel included,
            // resume it.
            mViewPager.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            isContinue = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            isContinue = true;
                            break;
                        default:
                            isContinue = true;
                            break;
                    }
                    return false;
                }

            });

            mViewPager.setOnSingleTouchListener(new OnSingleTouchListener() {

                public void onSingleTouch() {
                    // Maps the large virtual position back to a banner index; for example, item 7
                    // with 3 banners gives 7 % 3 = 1, the second ad.
                    int curLocation = mViewPager.getCurrentItem() % adDrawableList.size();
                    if (adDrawableList.size() > 0) {
                        Advertisement ad = mListAD.get(curLocation);
                        if (ad.getFeaturedType() == Constant.FeaturedType.APP) {
                            Intent intent = new Intent(mContext, AppDetailActivity.class);
                            intent.putExtra("detailUrl", ad.getDetailUrl());
                            // Builds the origin tag from the 1-based slot and the ad id; for
                            // example, index 1 with id 42 gives "ad@2,ad_id@42".
                            StringBuilder builder = new StringBuilder("ad");
                            builder.append("@").append(curLocation + 1);
                            builder.append(",").append("ad_id").append("@").append(ad.getAdvertisementId());
                            String comeFrom = builder.toString();
                            intent.putExtra("come_from", comeFrom);
                            mContext.startActivity(intent);
                        } else if (ad.getFeaturedType() == Constant.FeaturedType.SUBJECT) {
                            Intent intent = new Intent(mContext, SubjectAndActiveDetailActivity.class);
                            Long subjectId = ad.getFeaturedId();
                            intent.putExtra("app_list_url", ad.getDetailUrl());
                            intent.putExtra("title_name", ad.getTitle());
                            intent.putExtra("page_type", "banner_subject");
                            intent.putExtra("subject_icon", ad.getFeaturedIcon());
                            intent.putExtra("subject_introduction", ad.getDescription());
                            StringBuilder builder = new StringBuilder("ad");
                            builder.append("@").append(curLocation + 1);
                            builder.append(",").append("ad_id").append("@").append(ad.getAdvertisementId());
                            // Subject banners also append the featured id, for example
                            // "ad@2,ad_id@42,subject_id@7".
                            builder.append(",").append("subject_id").append("@").append(subjectId);
                            String comeFrom = builder.toString();
                            intent.putExtra("come_from", comeFrom);
                            mContext.startActivity(intent);
                        }

                        // Reached for every banner type, including those that started no activity;
                        // the event goes out once and then waits until the shared flag is true
                        // again.
                        if (Utils.isNetworkConnected(mContext)) {
                            if (MarketHomeActivity.isFirstOperate) {
                                DataRequestManager
                                        .submitStatistics(mContext, -1L, "ad", null, -1, 1);
                                MarketHomeActivity.isFirstOperate = false;
                            }
                        }
                    } else {
                        Toast.makeText(mContext, R.string.advertisement_downloading, Toast.LENGTH_LONG).show();
                    }

                }

            });

            // Auto-scroll loop. It posts the current index to the UI-thread handler, then advances
            // and sleeps, until the next update or destroy interrupts it.
            if (mScrollThread != null) {
                // Interrupting the previous loop before replacing the field keeps a single loop
                // posting to the handler; the interrupt wakes it from its sleep and ends its while
                // check.
                mScrollThread.interrupt();
            }
            mScrollThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Background priority keeps this loop, which only posts messages and sleeps,
                    // from competing with UI work.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    while (!Thread.currentThread().isInterrupted()) {
                        // While paused, the loop keeps checking without sleeping until isContinue
                        // turns true or the thread is interrupted.
                        if (isContinue) {
                            // The page index travels in msg.what so that the UI thread does the
                            // actual paging.
                            viewHandler.sendEmptyMessage(mAutoScrollPage.get());
                            advanceAndSleep();
                        }
                    }
                }

            });
            mScrollThread.start();

        }
    }

    /**
     * Increments before sleeping so the next post selects the following page. An interrupt ends
     * the auto-scroll loop.
     */
    private void advanceAndSleep() {
        mAutoScrollPage.incrementAndGet();
        try {
            // Reads the interval on every step, so a new value set by updateHeaderView takes
            // effect on the next sleep.
            Thread.sleep(mSleepInterval);
        } catch (InterruptedException e) {
            // sleep clears the interrupt flag when it throws; setting the flag again lets the
            // loop's isInterrupted() check see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the view,
     * normally the UI thread, where pager calls must run.
     */
    private final Handler viewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Selecting a different page fires onPageSelected, which updates the dots and the
            // shared counter.
            mViewPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }

    };

    /**
     * Call this when the host screen goes away; it stops the scroll loop and asks the image loader
     * to recycle its bitmaps.
     */
    public void destroy() {
        if (mScrollThread != null) {
            mScrollThread.interrupt();
        }
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.recycleBitmap();
        }
    }

    /**
     * Callback for a tap on the banner, as detected by ADViewPager.
     */
    public interface OnSingleTouchListener {

        public void onSingleTouch();
    }

    /**
     * A pager that takes every touch for itself and tells a short tap apart from a swipe.
     */
    class ADViewPager extends ViewPager {

        PointF downP = new PointF();
        PointF curP = new PointF();
        OnSingleTouchListener onSingleTouchListener;

        public ADViewPager(Context context) {
            super(context);
        }

        public ADViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Always intercepting sends every event to this pager's onTouchEvent, so the page
         * ImageViews never receive their own clicks; taps are reported through the single-touch
         * callback instead.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            curP.x = evt.getX();
            curP.y = evt.getY();
            boolean isProcessed = true;
            int act = evt.getAction();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    downP.x = evt.getX();
                    downP.y = evt.getY();
                    // Asks the ancestors not to intercept, so a scrolling container around the
                    // header cannot take over a drag that started here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Counts as a tap when the finger lifts within 10 px of the down point on both
                    // axes: down (100, 50) and up (106, 55) is a tap, while up (115, 50) is not. A
                    // tap returns early, so ViewPager never sees that up event.
                    if ((Math.abs(downP.x - curP.x)) < 10 && (Math.abs(downP.y - curP.y)) < 10) {
                        onSingleTouch();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                default:
                    break;
            }
            // Every other event, including ups that moved too far, goes to ViewPager's own paging
            // logic.
            isProcessed = super.onTouchEvent(evt);

            return isProcessed;
        }

        public void onSingleTouch() {
            if (onSingleTouchListener != null) {
                onSingleTouchListener.onSingleTouch();
            }
        }

        public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
            this.onSingleTouchListener = onSingleTouchListener;
        }

    }

    /**
     * Presents the banners as an endless strip by using a huge item count and wrapping each
     * position onto the drawable list.
     */
    private final class AdAdapter extends PagerAdapter {

        private List<Drawable> adDrawable = null;
        /**
         * Stores page views by virtual position so that destroyItem removes exactly the view it
         * created.
         */
        private Map<Integer, ImageView> mPageViews = new HashMap<Integer, ImageView>();
        private ArrayList<Advertisement> mListAD;

        public AdAdapter(List<Drawable> drawables, ArrayList<Advertisement> listAD) {
            adDrawable = drawables;
            this.mListAD = listAD;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView iv = mPageViews.get(position);
            container.removeView(iv);
            mPageViews.remove(Integer.valueOf(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // The near-infinite count lets both the user and the scroll loop keep moving forward;
            // positions are folded back to real banners with modulo.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = null;
            if (adDrawable.size() > 0) {
                // For example, with 3 drawables, position 7 gives 7 % 3 = 1, so the same drawable
                // backs many positions.
                int location = position % adDrawable.size();
                Drawable d = adDrawable.get(location);
                view = new ImageView(mContext);
                view.setLayoutParams(new LayoutParams(mScreenWidth - 8, mHeight));
                view.setBackgroundDrawable(d);
                mPageViews.put(position, view);
                container.addView(view);
            }

            // Returns the view itself as the page key, which matches the identity test in
            // isViewFromObject; returns null when there are no drawables.
            return view;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {

            // Stores the selected virtual index so the scroll loop continues from the page the
            // user or the handler landed on.
            mAutoScrollPage.getAndSet(index);

            // Marks the dot at index % dot count as current and every other dot as plain; for
            // example, with 3 dots, index 7 makes dot 1 current.
            for (int i = 0; i < imageViews.length; i++) {
                int location = index % imageViews.length;
                imageViews[location].setBackgroundResource(R.drawable.banner_current);

                if (location != i) {
                    imageViews[i].setBackgroundResource(R.drawable.banner_other);
                }

            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

}
