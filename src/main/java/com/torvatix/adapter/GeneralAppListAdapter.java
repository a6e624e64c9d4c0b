/*
 * Binds a list of App records to rows of the general_app_list_item layout and turns each row's
 * action button into a download, pause, install or open control. getView reuses rows through a
 * holder kept in the row's tag. It fills the name, an optional rank badge, rating, label, size,
 * download count and icon, then calls updateDownloadState, which picks the button image and text
 * from the install and download status. The click listener reads the same statuses to choose its
 * action, so the two must stay in step. refreshItem repaints only the button of a row already on
 * screen, and onRecycleBitmap and onDestroy release icons cached by the image loader.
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
 * 所有rank列表页的公用adapter
 * 
 */
public class GeneralAppListAdapter extends BaseAdapter {
    public static final String TAG_ADDITION = "RankAdapter";

    public static final String TAG = "torvaTix";

    private ArrayList<App> mAppList;

    private Context mContext;

    /**
     * Shared instance from getInstance; the click listener uses it to start and stop downloads.
     */
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();

    /**
     * Created only by the five-argument constructor; onRecycleBitmap and onDestroy check it for
     * null before use.
     */
    private AsyncImageLoader mAsyncImageLoader;

    /**
     * The click listeners pass it to AndroidUtil.install.
     */
    private Handler mHandler;

    /**
     * isBusy, firstItem and bottomItem are only stored and returned by their accessors; nothing
     * else in this class reads them.
     */
    private boolean isBusy = false;

    private int firstItem = 0;

    private int bottomItem = 0;

    /**
     * Prefix of the source label that the click listener passes to install and download calls,
     * joined to the one-based rank with an @.
     */
    private String pageType;

    /**
     * When true, rows show a numbered rank badge; when false, the badge view is hidden.
     */
    private boolean RankingNumberViewFlag = false;

    /**
     * Sets only the context. The list, image loader and handler stay unset.
     */
    public GeneralAppListAdapter(Context context) {
        mContext = context;
    }
    
    /**
     * Builds an adapter ready for getView: it keeps the given list by reference, keeps the handler
     * used for installs, and creates a new image loader for row icons.
     */
    public GeneralAppListAdapter(Context context, ArrayList<App> appList, Handler handler,
            DataRequestManager dataRequestManager, boolean RankingNumberViewFlag) {
        mContext = context;
        mAppList = appList;
        mHandler = handler;
        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
        this.RankingNumberViewFlag = RankingNumberViewFlag;
    }

    /**
     * Gives the context and handler back to the screen that shows this adapter.
     */
    public void updateHandle(Context context, Handler handler) {
        // Listeners read mContext and mHandler when a click fires, so listeners already attached
        // to rows also pick up the new values.
        mContext = context;
        mHandler = handler;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setFirstItem(int first) {
        this.firstItem = first;
    }

    public int getFirstItem() {
        return this.firstItem;
    }

    public void setBottomItem(int bottom) {
        this.bottomItem = bottom;
    }

    public int getBottomItem() {
        return this.bottomItem;
    }

    public void setIsBusy(boolean isbusy) {
        this.isBusy = isbusy;
    }

    public boolean getIsBusy() {
        return this.isBusy;
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot and not the app when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        App app = mAppList.get(position);
        AppListItemViewCache viewCache;
        // A new row is inflated and its child views are looked up once into a holder stored as the
        // tag; a recycled row gets its holder back from that tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.general_app_list_item, parent, false);
            viewCache = new AppListItemViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (AppListItemViewCache) convertView.getTag();
        }
        if (RankingNumberViewFlag) {
            viewCache.name.setText(app.getName());
            // Positions 0 to 2, shown as ranks 1 to 3, get the highlighted badge and white text,
            // and every other row gets the plain badge. Both branches set the background and the
            // color because a recycled row may carry the other style.
            if (position <= 2) {
                viewCache.number.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.ic_app_number_bg));
                viewCache.number.setTextColor(mContext.getResources().getColor(R.color.rank_text_white));
            } else {
                viewCache.number.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.other));
                viewCache.number.setTextColor(mContext.getResources().getColor(R.color.rank_text_898989));
            }
            // Rank is one-based, so position 4 displays 5.
            viewCache.number.setText("" + (position + 1));
        } else {
            viewCache.name.setText(app.getName());
            viewCache.number.setVisibility(View.GONE);
        }
        
        // The rating bar is updated only when findViewById found it in the layout.
        if (viewCache.rating != null) {
            viewCache.rating.setRating(app.getStars());
        }
        // 显示应用标签，标签对应的图片由Utils工具类决定
        if (!TextUtils.isEmpty(app.getTag())) {
            // A tag with no matching drawable yields an id of zero or less and the label is
            // hidden. Every path sets visibility, so a recycled row never keeps an old label.
            int resid = Utils.getAppTagId(app.getTag());
            if (resid > 0) {
                viewCache.tag.setBackgroundResource(resid);
                viewCache.tag.setVisibility(View.VISIBLE);
            } else {
                viewCache.tag.setVisibility(View.GONE);
            }
        } else {
            viewCache.tag.setVisibility(View.GONE);
        }
        // 点击按钮时根据应用状态执行打开、安装、下载或暂停
        viewCache.actionContainer.setOnClickListener(new DownloadButtonOnClickListener(app, position, viewCache));
        // Bytes become megabytes with two decimals: 5242880 bytes gives 5.00 MB.
        viewCache.size.setText(String.format("%.2f MB", app.getSize() / 1024.0f / 1024.0f));
        viewCache.times.setText(Utils.getDownloadTimes(mContext, app.getDownloadTime()));

        updateDownloadState(app, viewCache);

        // The icon view is tagged with this row's icon address before the loader is asked for a
        // bitmap. When getBitmap returns null, the default icon is set so a recycled row does not
        // keep the previous app's image.
        viewCache.icon.setTag(app.getIcon());
        IconPath icon = new IconPath();
        icon.setIconServerUrl(app.getIcon());
        icon.setTpIconServerUrl(app.getTpIcon());
        Bitmap bitmap = mAsyncImageLoader.getBitmap(mContext, viewCache.icon, icon, 1);
        if (bitmap == null) {
            viewCache.icon.setImageResource(R.drawable.ic_list_app_default);
        }
        return convertView;
    }

    /**
     * Updates only the action button and its text, leaving the other row views as they are. A null
     * view, a null app or a view with no holder tag is ignored.
     */
    public void refreshItem(App app, View convertView) {
        if (convertView != null && app != null) {
            AppListItemViewCache viewCache = (AppListItemViewCache) convertView.getTag();
            if (viewCache != null) {
                updateDownloadState(app, viewCache);
            }
        }
    }

    private void updateDownloadState(App app, AppListItemViewCache viewCache) {

        // An installed app with an update reported falls through to the download-status switch, so
        // it can show download progress or the update button instead of Open.
        if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
            // 安装之后显示打开
            viewCache.action.setBackgroundResource(R.drawable.open);
            viewCache.action_text.setText(R.string.package_status_installed);

        } else {
            switch (app.getDownloadStatus()) {
                // 正在下载
                case Constant.DownloadConstants.START:
                    viewCache.action.setBackgroundResource(R.drawable.pause);
                    // Progress text is the percentage itself, e.g. 42 gives 42%.
                    viewCache.action_text.setText(app.getDownLoadPercent() + "%");
                    break;
                // 等待下载
                case Constant.DownloadConstants.PENDING:
                    viewCache.action_text.setText(R.string.download_status_pending);
                    viewCache.action.setBackgroundResource(R.drawable.download_pending);
                    break;
                // 暂停
                case Constant.DownloadConstants.PAUSE:
                    viewCache.action.setBackgroundResource(R.drawable.download_continue);
                    viewCache.action_text.setText(R.string.download_status_pause);
                    break;
                // 下载完毕
                case Constant.DownloadConstants.DONE:
                    viewCache.action.setBackgroundResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_done);
                    break;
                // 安装中
                case Constant.DownloadConstants.INSTALL:
                    viewCache.action.setBackgroundResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_installing);
                    break;

                // 未下载
                case Constant.DownloadConstants.NO:
                    // 检查是否需要更新
                    if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
                        viewCache.action.setBackgroundResource(R.drawable.update);
                        viewCache.action_text.setText(R.string.update_status_no);
                    } else {
                        viewCache.action.setBackgroundResource(R.drawable.download);
                        viewCache.action_text.setText(R.string.download_status_no);
                    }
                    break;
                // Any other status is shown as not downloaded.
                default:
                    viewCache.action.setBackgroundResource(R.drawable.download);
                    viewCache.action_text.setText(R.string.download_status_no);
                    break;
            }
        }
    }

    public void onRecycleBitmap(int index) {
        /*
         * 缓存超过40个bitmap时，从当前位置往上10个元素开始，取40个图标地址交给AsyncImageLoader回收处理
         */

        if ((mAsyncImageLoader != null) && (mAsyncImageLoader.getCacheNum() > AsyncImageLoader.MAX_CACHE_BITMAP_NUM)) {
            int min = index - 10;
            int max = 40;
            if (min < 0) {
                min = 0;
            }
            max = min + max;
            ArrayList<String> cacheArrayList = new ArrayList<String>();
            for (int k = min; (k < max) && k < mAppList.size(); k++) {
                cacheArrayList.add(mAppList.get(k).getIcon());
            }
            mAsyncImageLoader.recycleBitmapByCacheArray(cacheArrayList);
        }
    }

    public void onDestroy() {
        if (mAsyncImageLoader != null) {
            // Does nothing when the adapter was built without a loader.
            mAsyncImageLoader.recycleBitmap();
        }
    }

    /**
     * One holder per inflated row, stored as the row's tag and read back by getView and
     * refreshItem.
     */
    class AppListItemViewCache {
        private BaseImageView icon;
        private TextView name;
        private TextView size;
        private TextView number;
        private RatingBar rating;
        private ImageView tag;
        private ImageView action;
        private TextView action_text;
        private TextView times;
        private View actionContainer;

        public AppListItemViewCache(View view) {
            icon = (BaseImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            size = (TextView) view.findViewById(R.id.size);
            rating = (RatingBar) view.findViewById(R.id.rank_ratingbar);// 评星级别
            action = (ImageView) view.findViewById(R.id.action);
            action_text = (TextView) view.findViewById(R.id.action_text);
            times = (TextView) view.findViewById(R.id.download_times);// 下载次数
            actionContainer = view.findViewById(R.id.actionContainer);
            number = (TextView) view.findViewById(R.id.ranking_number);// 排名数
            tag = (ImageView) view.findViewById(R.id.app_tag);// 应用标签
        }
    }

    /**
     * Chooses the click action from the same statuses updateDownloadState shows. It opens an
     * installed app with no update, ignores clicks while installing and installs a finished
     * download. It pauses a running or pending download and starts a download in every other case.
     */
    class DownloadButtonOnClickListener implements View.OnClickListener {

        private App mApp;

        private int mPosition;

        private String mComeFrom;

        public DownloadButtonOnClickListener(App app, int positon, AppListItemViewCache cache) {
            mApp = app;
            mPosition = positon;
            // For example, page type rank at position 2 gives rank@3; if setPageType was never
            // called, the prefix is the text null.
            mComeFrom = pageType + "@" + (mPosition + 1);
        }

        @Override
        public void onClick(View v) {
            if (mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(mApp.getPackageName())) {
                AndroidUtil.openApp(mApp.getPackageName(), mContext);
            } else if (mApp.getDownloadStatus() != Constant.DownloadConstants.INSTALL) {
                if (mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) {
                    AndroidUtil.install(mApp, mContext, mHandler, mComeFrom);
                } else if ((mApp.getDownloadStatus() == Constant.DownloadConstants.START)
                        || (mApp.getDownloadStatus() == Constant.DownloadConstants.PENDING)) {
                    // The status is set to PAUSE before stopDownload is called, so the next bind
                    // or refreshItem draws the paused button.
                    mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                    mDownloadLoaderManager.stopDownload(mContext, mApp);
                } else {
                    mDownloadLoaderManager.startDownLoad(mContext, mApp, mComeFrom);
                }
            }
        }

    }

}
