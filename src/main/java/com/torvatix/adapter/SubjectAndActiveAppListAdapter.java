/*
 * Fills the rows of an app list shown on subject or activity pages with a number, name, rating,
 * size, download count, an optional comment, an icon and an action button. The button's image and
 * label follow the app's install and download state, worked out by updateDownloadState both while
 * binding and from refreshItem, which repaints only the button of a visible row. The page type
 * decides the layout variant and also the source string passed along when installing or
 * downloading. Clicking the action area dispatches on the same state: it opens an installed app
 * that has no update, installs a finished download, pauses a running or pending one and otherwise
 * starts a download.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;

/**
 * desc: List内容填充
 */

public class SubjectAndActiveAppListAdapter extends BaseAdapter {
    public static final String TAG = "torvaTix";
    public static final String TAG_ADDITION = "AppListAdapter";

    private ArrayList<App> mAppList;
    private Handler mHandler;
    private String mPageType;
    private String mComeFrom;
    private AsyncImageLoader mAsyncImageLoader;
    /**
     * The download manager singleton is fetched once when the adapter is created and is shared by
     * every click listener.
     */
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager
            .getInstance();
    private Context mContext = null;

    // whether the list is scrolling
    private boolean isBusy = false;
    /**
     * These position fields and the busy flag are only set and returned here; no adapter code
     * reads them.
     */
    private int firstItem = 0;
    private int bottomItem = 0;

    public void setFirstItem(int firstItem) {
        this.firstItem = firstItem;
    }

    public int getFirstItem() {
        return this.firstItem;
    }

    public void setBottomItem(int bottomItem) {
        this.bottomItem = bottomItem;
    }

    public int getBottomItem() {
        return this.bottomItem;
    }

    public void setIsBusy(boolean isBusy) {
        this.isBusy = isBusy;
    }

    public boolean getIsBusy() {
        return this.isBusy;
    }

    /**
     * The handler is kept for install calls made on click, while dataRequester is not stored;
     * pageType must not be null because getView and each click listener call equals on it.
     */
    public SubjectAndActiveAppListAdapter(Context context, ArrayList<App> data,
            Handler handler, DataRequestManager dataRequester,
            String pageType, String comeFrom) {
        mContext = context;
        mAppList = data;
        mHandler = handler;
        mPageType = pageType;
        mComeFrom = comeFrom;
        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
    }

    public SubjectAndActiveAppListAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        return mAppList.size();
    }

    public Object getItem(int position) {
        return mAppList.get(position);
    }

    /**
     * The id is the position, so it is not stable across list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        App app = mAppList.get(position);

        AppListItemViewCache cache = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.subject_app_list_item, parent, false);
            cache = new AppListItemViewCache(convertView); // can reuse
            convertView.setTag(cache);
        } else {

            cache = (AppListItemViewCache) convertView.getTag();
        }

        // On activity pages the left padding is added and the number, dashed line and comment are
        // hidden; other page types show the comment and its dashed line only when the app has one.
        if (mPageType.equals("activity")) {
            convertView.setPadding(20, 0, 0, 0);
            cache.number_textView.setVisibility(View.GONE);
            cache.dashedLineView.setVisibility(View.GONE);
            cache.evaluate.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(app.getSubComment())) {
                cache.evaluate.setText(app.getSubComment());
                cache.dashedLineView.setVisibility(View.VISIBLE);
                cache.evaluate.setVisibility(View.VISIBLE);
            } else {
                cache.dashedLineView.setVisibility(View.GONE);
                cache.evaluate.setVisibility(View.GONE);
            }
        }
        // The shown number is the 1-based position, and it is set even on activity pages where the
        // view is hidden.
        cache.number_textView.setText(String.valueOf(position + 1));
        cache.name.setText(app.getName());
        cache.rating.setRating(app.getStars());

        // A new listener is made on every bind because the holder is reused for other positions
        // and the listener must capture this row's app and position.
        cache.actionContainer
                .setOnClickListener(new DownloadButtonOnClickListener(app,
                        position, cache));

        // The size is divided twice by 1024 and shown with two decimals, e.g. 5242880 gives "5.00
        // MB".
        float size = app.getSize() / 1024f / 1024f;
        cache.size.setText(String.format("%.2f MB", size));
        String text = mContext.getString(R.string.app_download_times);
        text = String.format(
                text,
                Utils.getDownloadTimes(mContext, app.getDownloadTime()));
        // Characters from 0 to length minus 2 get the colour, so the last two characters of the
        // formatted string keep their default colour; a 10-character text colours its first 8.
        int color = this.mContext.getResources().getColor(R.color.argb_ff1785d7);
        Utils.setColorForPartText(cache.times, text, 0, text.length() - 2, color);

        // update state
        updateDownloadState(app, cache);

        // set App icon
        cache.icon.setTag(app.getIcon());
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(app.getIcon());
        // Both the regular and the tp icon URLs go into the IconPath handed to the loader; a null
        // bitmap leaves the default app icon in place.
        iconPath.setTpIconServerUrl(app.getTpIcon());
        Bitmap bitmap = mAsyncImageLoader.getBitmap(mContext, cache.icon, iconPath, 1);

        if (bitmap == null) {
            cache.icon
                    .setImageResource(R.drawable.ic_list_app_default);
        }

        return convertView;
    }

    // setButton State
    private void updateDownloadState(App app, AppListItemViewCache cache) {

        if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED) {
        	if(!UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())){
                cache.action
                        .setImageResource(R.drawable.open);
                cache.action_text.setText(R.string.package_status_installed);
                return;        		
        	}
        }

        // The download status chooses the image and label, e.g. PAUSE shows the continue image and
        // the pause label.
        switch (app.getDownloadStatus()) {
            case Constant.DownloadConstants.START:
                cache.action
                        .setImageResource(R.drawable.pause);
                // While running, the label is the percentage, e.g. 42 shows "42%".
                cache.action_text.setText(app.getDownLoadPercent() + "%");
                break;
            case Constant.DownloadConstants.PENDING:
                cache.action_text.setText(R.string.download_status_pending);
                cache.action
                        .setImageResource(R.drawable.download_pending);
                break;
            case Constant.DownloadConstants.PAUSE:
                cache.action
                        .setImageResource(R.drawable.download_continue);
                cache.action_text.setText(R.string.download_status_pause);
                break;
            case Constant.DownloadConstants.DONE:
                cache.action
                        .setImageResource(R.drawable.setup);
                cache.action_text.setText(R.string.download_status_done);
                break;
            case Constant.DownloadConstants.INSTALL:
                cache.action
                        .setImageResource(R.drawable.setup);
                cache.action_text.setText(R.string.download_status_installing);
                break;
            case Constant.DownloadConstants.NO:
                // Only the NO state checks for an update, showing the update button instead of the
                // plain download one.
                if(UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())){
                	cache.action
                    .setImageResource(R.drawable.update);
            			cache.action_text.setText(R.string.update_status_no);
                }else{
    	            	cache.action
    	                    .setImageResource(R.drawable.download);
    	                cache.action_text.setText(R.string.download_status_no);            		
                }
                break;
            // An unknown status is drawn like a fresh download.
            default:
                cache.action
                        .setImageResource(R.drawable.download);
                cache.action_text.setText(R.string.download_status_no);
                break;
        }
    }

    /**
     * Repaints only the button image and label of a row built by getView, leaving its text and
     * icon alone; a null app or view is ignored, a view without a holder tag is skipped, and a tag
     * of any other type makes the cast throw.
     */
    public void refreshItem(App app, View view) {

        if ((null == view) || (null == app)) {
            return;
        }

        AppListItemViewCache cache = (AppListItemViewCache) view.getTag();
        if (null != cache) {
            updateDownloadState(app, cache);
        }
    }

    class AppListItemViewCache {
        private BaseImageView icon;
        private TextView name;
        private TextView size;
        private RatingBar rating;
        private ImageView action;
        private TextView action_text;
        private TextView times;
        private View actionContainer;
        private TextView number_textView;
        private TextView evaluate;
        private View dashedLineView;

        public AppListItemViewCache(View base) {
            icon = (BaseImageView) base.findViewById(R.id.icon);
            name = (TextView) base.findViewById(R.id.name);
            size = (TextView) base.findViewById(R.id.size);
            rating = (RatingBar) base.findViewById(R.id.star_ratingbar);
            action = (ImageView) base.findViewById(R.id.action);
            action_text = (TextView) base.findViewById(R.id.action_text);
            times = (TextView) base.findViewById(R.id.download_times);
            // 扩大下载按钮点击区域ID
            actionContainer = base.findViewById(R.id.actionContainer);
            number_textView = (TextView) base
                    .findViewById(R.id.subject_app_number_ico);
            evaluate = (TextView) base.findViewById(R.id.app_evaluate);
            dashedLineView = base.findViewById(R.id.dashed_line);
        }
    }

    /**
     * Fails with a NullPointerException for an adapter built with the one-argument constructor,
     * since no loader is created there.
     */
    public void onDestroy() {
        mAsyncImageLoader.recycleBitmap();
    }

    /**
     * Handles clicks on the enlarged action area, acting on the app's state at click time rather
     * than at bind time.
     */
    class DownloadButtonOnClickListener implements View.OnClickListener {
        private App mApp;
        private int mPosition;
        private String comeFrom;

        public DownloadButtonOnClickListener(App app, int position,
                AppListItemViewCache cache) {
            mApp = app;
            mPosition = position;
            // The source string appends the 1-based position to the adapter's source, e.g. a
            // source of "home" at position 2 on a subject page gives "home,subject@3"; page types
            // other than subject and banner_subject use "activity@".
            if (mPageType.equals("subject")
                    || mPageType.equals("banner_subject")) {
                comeFrom = mComeFrom + ",subject@" + (position + 1);
            } else {
                comeFrom = mComeFrom + ",activity@" + (position + 1);
            }

        }

        @Override
        public void onClick(View v) {
            // The same open rule as updateDownloadState, so a button drawn as open really opens
            // the app.
            if ((mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED)
                    && !UpdateAppManager.getInstance().isAppUpdate(
                            mApp.getPackageName())) {
                AndroidUtil.openApp(mApp.getPackageName(), mContext);
                return;
            }

            // Checked in this order: DONE installs, INSTALL does nothing while installing, START
            // or PENDING pauses, and any other status starts a download.
            if (mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) {

                // Install gets the handler and the source string built in the constructor.
                AndroidUtil.install(mApp, mContext, mHandler, comeFrom);
            } else if (mApp.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {

            } else if (mApp.getDownloadStatus() == Constant.DownloadConstants.START
                    || mApp.getDownloadStatus() == Constant.DownloadConstants.PENDING) {
                // The status is set to PAUSE before stopping, so refreshing this row with the same
                // App draws the continue state.
                mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                mDownloadLoaderManager.stopDownload(mContext, mApp);
            } else {
                // Reached for NO, PAUSE and unknown statuses, so one click both starts and
                // resumes, tagged with this row's source string.
                mDownloadLoaderManager.startDownLoad(mContext, mApp, comeFrom);
            }
        }
    }
}
