/*
 * Binds a list of NecessaryInfo apps, grouped by necessary name, into recommend_must_list_item
 * rows. Each row has a section header at the first row of each group, then name, rating, size,
 * download count, an action button and an icon. The button's picture and caption come from the
 * app's install status, the UpdateAppManager update check and its download status. A click on the
 * button opens, installs, pauses or starts the app through AndroidUtil and the shared
 * DownloadLoaderManager. refreshItem redraws only that button on a row already shown, and
 * onRecycleBitmap and onDestory release icon bitmaps from the AsyncImageLoader this adapter
 * creates.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.NecessaryInfo;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;

public class RecommendMustAdapter extends BaseAdapter {

    

	public static final String TAG = "torvaTix";
    public static final String TAG_ADDITION = "AppListAdapter";

    private ArrayList<NecessaryInfo> mAppList;
    private Context mContext;
    private Handler mHandler;
    /**
     * Shared instance from getInstance; every row's click listener starts and stops downloads
     * through it.
     */
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();
    /**
     * Created only by the full constructor and null with the one-argument constructor, which is
     * why onRecycleBitmap and onDestory check it before use.
     */
    private AsyncImageLoader mAsyncImageLoader;
    // 滚动状态
    private boolean isBusy = false;
    private int firstItem = 0;
    private int bottomItem = 0;

    /**
     * Sets only the context; the list, handler and image loader that getCount, getView and the
     * click listener rely on come from the other constructor.
     */
    public RecommendMustAdapter(Context context) {
        mContext = context;
    }

    /**
     * The list is kept by reference, not copied, so changes the caller makes to it show once the
     * view is redrawn; the handler is passed on to AndroidUtil.install when a finished download is
     * clicked.
     */
    public RecommendMustAdapter(Context context, ArrayList<NecessaryInfo> list, Handler handler, 
            DataRequestManager dataRequester, String pageType) {
        mContext = context;
        mAppList = list;
        mHandler = handler;
        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
    }

    public void setFirstItem(int first) {
        firstItem = first;
    }

    public int getFirstItem() {
        return firstItem;
    }

    public void setBottomItem(int bottom) {
        bottomItem = bottom;
    }

    public int getBottomItem() {
        return bottomItem;
    }

    public void setIsBusy(boolean isbusy) {
        isBusy = isbusy;
    }

    public boolean getIsBusy() {
        return isBusy;
    }

    @Override
    public int getCount() {
    	return mAppList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NecessaryInfo app = mAppList.get(position);

        AppListItemViewCache viewCache;
        // A row is inflated only when there is no view to recycle; the view cache goes into the
        // tag so reused rows skip the findViewById lookups and refreshItem can reach the widgets
        // later.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.recommend_must_list_item,
                    parent, false);
            viewCache = new AppListItemViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (AppListItemViewCache) convertView.getTag();
        }

        // A header marks each place where the necessary name changes: for names A, A, B, rows 0
        // and 2 show a header and row 1 hides it. The header must be hidden with GONE explicitly
        // because a recycled view may still show one from an earlier row.
        if (position == 0) {
			viewCache.headerText.setText(app.getNecessaryName());
			viewCache.listHeader.setVisibility(View.VISIBLE);
		} else {
			if (!app.getNecessaryName().equals(mAppList.get(position - 1).getNecessaryName())) {
				viewCache.headerText.setText(app.getNecessaryName());
				viewCache.listHeader.setVisibility(View.VISIBLE);
			} else {
				viewCache.listHeader.setVisibility(View.GONE);
			}
		}

        // The rating bar is optional in the layout, so it is set only when findViewById found it.
        if (viewCache.rating != null) {
            viewCache.rating.setRating(app.getStars());
        }
        viewCache.name.setText(app.getName());
        viewCache.actionContainer.setOnClickListener(new DownloadButtonOnClickListener(app, position,
                viewCache));

        // Bytes become megabytes with two decimals: a size of 5242880 gives 5.00 MB.
        viewCache.size.setText(String.format("%.2f MB", (float) app.getSize() / 1024 / 1024));
        viewCache.times.setText(Utils.getDownloadTimes(mContext,app.getDownloadTime()));

        // An installed app with no pending update shows open. Otherwise the download status picks
        // the picture and caption, and in the NO state a pending update shows the update button
        // instead of download. Statuses outside the listed cases fall back to download, the same
        // mapping updateDownloadState applies.
        if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) { // 已安装
            viewCache.action.setImageResource(R.drawable.open);
            viewCache.action_text.setText(R.string.package_status_installed);
        } else {// 未安装
            switch (app.getDownloadStatus()) { // 安装包的下载状态
                case Constant.DownloadConstants.START: // 下载中
                    viewCache.action.setImageResource(R.drawable.pause);
                    // The caption is the percentage itself, so 42 gives 42%.
                    viewCache.action_text.setText(app.getDownLoadPercent() + "%");
                    break;
                case Constant.DownloadConstants.PENDING: // 等待下载
                    viewCache.action_text.setText(R.string.download_status_pending);
                    viewCache.action.setImageResource(R.drawable.download_pending);
                    break;
                case Constant.DownloadConstants.PAUSE: // 已暂停
                    viewCache.action.setImageResource(R.drawable.download_continue);
                    viewCache.action_text.setText(R.string.download_status_pause);
                    break;
                case Constant.DownloadConstants.DONE: // 下载完成
                    viewCache.action.setImageResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_done);
                    break;
                case Constant.DownloadConstants.INSTALL: // 安装中
                    viewCache.action.setImageResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_installing);
                    break;
                case Constant.DownloadConstants.NO:
                    if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
                        viewCache.action.setImageResource(R.drawable.update);
                        viewCache.action_text.setText(R.string.update_status_no);
                    } else {
                        viewCache.action.setImageResource(R.drawable.download);
                        viewCache.action_text.setText(R.string.download_status_no);
                    }
                    break;
                default:
                    viewCache.action.setImageResource(R.drawable.download);
                    viewCache.action_text.setText(R.string.download_status_no);
                    break;
            }
        }

        // The icon view is tagged with this row's icon URL before the loader is asked for a
        // bitmap, marking which icon the recycled view should now show.
        viewCache.icon.setTag(app.getIcon());
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(app.getIcon());
        iconPath.setTpIconServerUrl(app.getTpIcon());
        Bitmap cachedImage = mAsyncImageLoader.getBitmap(mContext, viewCache.icon, iconPath, 1);
        // With no bitmap returned, the default icon is set so a recycled view does not keep the
        // previous row's picture.
        if (cachedImage == null) {
            viewCache.icon.setImageResource(R.drawable.ic_list_app_default);
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    /**
     * Redraws only the action button of a row view the caller holds, without rebinding the rest of
     * the row. The view must come from getView so its tag is the view cache; null arguments or a
     * view without a tag leave everything unchanged.
     */
    public void refreshItem(App app, View view) {
        if (view != null && app != null) {
            AppListItemViewCache appViewCache = (AppListItemViewCache) view.getTag();
            if (appViewCache != null) {
                updateDownloadState(app, appViewCache);
            }
        }
    }

    /**
     * Sets the action picture with setImageResource and the caption from install state, update
     * check and download status, following the same branches as getView.
     */
    private void updateDownloadState(App app, AppListItemViewCache viewCache) {
        if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) { // 已安装
            viewCache.action.setImageResource(R.drawable.open);
            viewCache.action_text.setText(R.string.package_status_installed);
        } else {// 未安装
            switch (app.getDownloadStatus()) { // 安装包的下载状态
                case Constant.DownloadConstants.START: // 下载中
                    viewCache.action.setImageResource(R.drawable.pause);
                    viewCache.action_text.setText(app.getDownLoadPercent() + "%");
                    break;
                case Constant.DownloadConstants.PENDING: // 等待下载
                    viewCache.action_text.setText(R.string.download_status_pending);
                    viewCache.action.setImageResource(R.drawable.download_pending);
                    break;
                case Constant.DownloadConstants.PAUSE: // 已暂停
                    viewCache.action.setImageResource(R.drawable.download_continue);
                    viewCache.action_text.setText(R.string.download_status_pause);
                    break;
                case Constant.DownloadConstants.DONE: // 下载完成
                    viewCache.action.setImageResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_done);
                    break;
                case Constant.DownloadConstants.INSTALL: // 安装中
                    viewCache.action.setImageResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_installing);
                    break;
                case Constant.DownloadConstants.NO:
                    if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
                        viewCache.action.setImageResource(R.drawable.update);
                        viewCache.action_text.setText(R.string.update_status_no);
                    } else {
                        viewCache.action.setImageResource(R.drawable.download);
                        viewCache.action_text.setText(R.string.download_status_no);
                    }
                    break;
                default:
                    viewCache.action.setImageResource(R.drawable.download);
                    viewCache.action_text.setText(R.string.download_status_no);
                    break;
            }
        }
    }

    /**
     * Runs only when the loader holds more than MAX_CACHE_BITMAP_NUM bitmaps, and passes the icon
     * URLs of a window of rows around position to recycleBitmapByCacheArray. The window starts 10
     * rows before position, never below 0, and spans 40 rows, cut at the list end. For example,
     * position 25 gives rows 15 to 54, and position 4 gives rows 0 to 39.
     */
    public void onRecycleBitmap(int position) {
        if (mAsyncImageLoader != null && mAsyncImageLoader.getCacheNum() > AsyncImageLoader.MAX_CACHE_BITMAP_NUM) {
            int start = position - 10 < 0 ? 0 : position - 10;
            int end = start + 40;
            ArrayList<String> cacheArrayList = new ArrayList<String>();
            for (int i = start; i < end && i < mAppList.size(); i++) {
                cacheArrayList.add(mAppList.get(i).getIcon());
            }

            mAsyncImageLoader.recycleBitmapByCacheArray(cacheArrayList);
        }
    }

    /**
     * Asks the loader to recycle all its bitmaps; the loader is null if the one-argument
     * constructor was used.
     */
    public void onDestory() {
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.recycleBitmap();
        }
    }

    /**
     * Holds one row's widgets, looked up once per inflated view; rating is null when the layout
     * has no rank_ratingbar, which getView allows for.
     */
    class AppListItemViewCache {
        private BaseImageView icon;
        private TextView name;
        private TextView size;
        private RatingBar rating;
        private ImageView action;
        private TextView action_text;
        private TextView times;
        private View actionContainer;
        private LinearLayout listHeader;
        private TextView headerText;

        public AppListItemViewCache(View view) {
            icon = (BaseImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            size = (TextView) view.findViewById(R.id.size);
            rating = (RatingBar) view.findViewById(R.id.rank_ratingbar);
            action = (ImageView) view.findViewById(R.id.action);
            action_text = (TextView) view.findViewById(R.id.action_text);
            times = (TextView) view.findViewById(R.id.download_times);
            actionContainer = view.findViewById(R.id.actionContainer);
            listHeader = (LinearLayout) view.findViewById(R.id.listHeader);
            headerText = (TextView) view.findViewById(R.id.header_text);
        }
    }

    /**
     * A new listener is built on each bind, so it acts on the NecessaryInfo the row showed at that
     * time.
     */
    class DownloadButtonOnClickListener implements View.OnClickListener {
        private NecessaryInfo mApp;
        private String mComeFrom = "necessaries@";

        public DownloadButtonOnClickListener(NecessaryInfo app, int position, AppListItemViewCache viewCache) {
            mApp = app;
            // Source tag passed with installs and downloads, in the form necessaries@ group
            // position, necessary_id@ id, necessary@ position; values 2, 7 and 3 give
            // necessaries@2,necessary_id@7,necessary@3.
            mComeFrom = new StringBuilder(mComeFrom).append(app.getNecessariesPosition()).append(",").
            		append("necessary_id@").
            		append(app.getNecessaryId()).append(",").
                    append("necessary@").append(app.getNecessaryPosition()).toString();
        }

        @Override
        public void onClick(View v) {
            // The click follows the same state as the button picture. It opens an installed,
            // up-to-date app, installs a finished download and ignores clicks while installing. It
            // pauses a running or pending download, and otherwise starts or resumes the download.
            if (mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(mApp.getPackageName())) {
                AndroidUtil.openApp(mApp.getPackageName(), mContext);
            } else {
                if (mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) {// 下载完成
                    AndroidUtil.install(mApp, mContext, mHandler, mComeFrom);
                } else if (mApp.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {// 安装中

                } else if (mApp.getDownloadStatus() == Constant.DownloadConstants.START || mApp.getDownloadStatus() == Constant.DownloadConstants.PENDING) {// 下载中
                    // The model is set to PAUSE before stopDownload, so it already reads paused
                    // while the stop runs and when the row is next drawn.
                    mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                    mDownloadLoaderManager.stopDownload(mContext, mApp);
                } else {
                    mDownloadLoaderManager.startDownLoad(mContext, mApp, mComeFrom);
                }
            }

        }

    }
}
