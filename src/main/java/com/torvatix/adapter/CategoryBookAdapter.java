/*
 * Shows a list of books (App records) with a name, cleaned HTML description, category text, size
 * and icon, plus an action button whose picture and label follow each app's install and download
 * state. getView binds a row through a holder kept in the view's tag. updateDownloadState maps the
 * states to the button, and refreshItem reuses it to repaint one row after a status change.
 * Tapping the button opens, installs, pauses or starts the download through AndroidUtil and
 * DownloadLoaderManager, tagging the request with the screen's come-from string plus the row's
 * 1-based position. onRecycleBitmap trims the icon cache around the visible rows, and onDestroy
 * releases it.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;

public class CategoryBookAdapter extends DefaultAppListAdapter {
    public static final String TAG_ADDITION = "RankBookAdapter";
    public static final String TAG = "torvaTix";
    private ArrayList<App> mAppList;
    private String mComeFrom;
    private Context mContext;
    private Handler mHandler;
    private AsyncImageLoader mAsyncImageLoader;
    /**
     * Shared download manager instance, used by the button listener to stop or start downloads.
     */
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();
    /**
     * Scroll state that the owning list sets through the setters below and reads back, unchanged,
     * through the getters.
     */
    private boolean isBusy = false;
    private int firstItem = 0;
    private int bottomItem = 0;

    public CategoryBookAdapter(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Passes the same list, handler and come-from string to the parent and also keeps its own
     * references, which getView, the listener and onRecycleBitmap read.
     */
    public CategoryBookAdapter(Context context, ArrayList<App> appList,
                               Handler handler, DataRequestManager dataRequester, String comeFrom) {
        super(context, appList, handler, dataRequester, comeFrom);
        mContext = context;
        mAppList = appList;
        mHandler = handler;
        mComeFrom = comeFrom;
        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
    }

    @Override
    public void setFirstItem(int firstItem) {
        this.firstItem = firstItem;
    }

    @Override
    public int getFirstItem() {
        return firstItem;
    }

    @Override
    public void setBottomItem(int bottomItem) {
        this.bottomItem = bottomItem;
    }

    @Override
    public int getBottomItem() {
        return bottomItem;
    }

    @Override
    public void setIsBusy(boolean isbusy) {
        this.isBusy = isbusy;
    }

    @Override
    public boolean getIsBusy() {
        return isBusy;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppListItemViewCache viewCache;
        final App app = mAppList.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.rank_book_list_item, parent, false);
            viewCache = new AppListItemViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            // A reused row still shows its previous book, so every field and the button listener
            // below are set again on each call.
            viewCache = (AppListItemViewCache) convertView.getTag();
        }

        viewCache.name.setText(app.getName());
        if (!TextUtils.isEmpty(app.getDescription())) {
            // Strips literal "<br>" tags and empty "<p>&nbsp;</p>" paragraphs before HTML parsing,
            // so "<p>Plot</p><br><p>&nbsp;</p>" renders as just "Plot".
            String content = app.getDescription()
                    .replace("<br>", "").replace("<p>&nbsp;</p>", "");
            viewCache.bookContent.setText(Html.fromHtml(content));
        } else {
            viewCache.bookContent.setText("");
        }
        if (!TextUtils.isEmpty(app.getAppCategories())) {
            viewCache.bookType.setText(app.getAppCategories());
        } else {
            viewCache.bookType.setText("");
        }
        // The layout includes a ranking number, which this list hides.
        viewCache.number.setVisibility(View.GONE);
        viewCache.actionContainer.setOnClickListener(new DownloadButtonOnClickListener(app, position, viewCache));

        // Multiplying by 1.0f makes the division floating point: a size of 3670016 bytes gives 3.5
        // and shows as "3.50 MB".
        viewCache.size.setText(String.format("%.2f MB", 1.0f * app.getSize() / 1024 / 1024));
        updateDownloadState(app, viewCache);

        // icon
        viewCache.icon.setTag(app.getIcon());
        // The icon view's tag holds the icon URL, and the IconPath gives the loader both that
        // server URL and the getTpIcon value.
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(app.getIcon());
        iconPath.setTpIconServerUrl(app.getTpIcon());

        Bitmap icon = mAsyncImageLoader.getBitmap(mContext, viewCache.icon,
                iconPath, 1);
        // When getBitmap returns null, the default app drawable is shown in its place.
        if (icon == null) {
            viewCache.icon.setImageResource(R.drawable.ic_list_app_default);
        }
        return convertView;
    }

    @Override
    public void onRecycleBitmap(int firstVisibleItem) {
        // Trimming starts only once the loader holds more than MAX_CACHE_BITMAP_NUM bitmaps.
        if (mAsyncImageLoader != null && mAsyncImageLoader.getCacheNum() > AsyncImageLoader.MAX_CACHE_BITMAP_NUM) {
            // The window starts 10 rows above the first visible one, clamped at 0, spans 40 rows
            // and stops at the list end: a first visible row of 25 gives rows 15 to 54, and 4
            // gives rows 0 to 39.
            int min = firstVisibleItem - 10 < 0 ? 0 : firstVisibleItem - 10;
            int max = min + 40;
            ArrayList<String> cacheArrayList = new ArrayList<String>();
            for (int i = min; i < max && i < mAppList.size(); i++) {
                cacheArrayList.add(mAppList.get(i).getIcon());
            }
            // The icon URLs of that window are handed to the loader's recycleBitmapByCacheArray.
            mAsyncImageLoader.recycleBitmapByCacheArray(cacheArrayList);
        }
    }

    @Override
    public void onDestroy() {
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.recycleBitmap();
        }
    }

    /**
     * An installed app with no pending update always shows Open. Otherwise the button follows the
     * download status, and only the NO status checks for an update again, to choose between
     * Download and Update. Any status not listed falls back to Download.
     */
    private void updateDownloadState(App app, AppListItemViewCache viewCache) {
        if(app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED &&
                !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
            viewCache.action.setBackgroundResource(R.drawable.open);
            viewCache.action_text.setText(R.string.package_status_installed);
        }else{
            switch (app.getDownloadStatus()) {
                case Constant.DownloadConstants.START:
                    viewCache.action.setBackgroundResource(R.drawable.pause);
                    // A running download shows its percentage, for example "42%".
                    viewCache.action_text.setText(app.getDownLoadPercent()+"%");
                    break;
                case Constant.DownloadConstants.DONE:
                    viewCache.action.setBackgroundResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_done);
                    break;
                case Constant.DownloadConstants.PAUSE:
                    viewCache.action.setBackgroundResource(R.drawable.download_continue);
                    viewCache.action_text.setText(R.string.download_status_pause);
                    break;
                case Constant.DownloadConstants.PENDING:
                    viewCache.action.setBackgroundResource(R.drawable.download_pending);
                    viewCache.action_text.setText(R.string.download_status_pending);
                    break;
                case Constant.DownloadConstants.INSTALL:
                    viewCache.action.setBackgroundResource(R.drawable.setup);
                    viewCache.action_text.setText(R.string.download_status_installing);
                    break;
                case Constant.DownloadConstants.NO:
                    if(!UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())){
                        viewCache.action.setBackgroundResource(R.drawable.download);
                        viewCache.action_text.setText(R.string.download_status_no);
                    }else{
                        viewCache.action.setBackgroundResource(R.drawable.update);
                        viewCache.action_text.setText(R.string.update_status_no);
                    }
                    break;
                default:
                    viewCache.action.setBackgroundResource(R.drawable.download);
                    viewCache.action_text.setText(R.string.download_status_no);
                    break;
            }
        }
    }

    @Override
    public void refreshItem(App app, View view) {
        // Lets a caller repaint one row's button after a status change without rebinding the whole
        // list; a null view or app is ignored.
        if (view == null || app == null) {
            return;
        }
        // The tag is the holder that getView stored, so the view must come from this adapter; a
        // view without a tag is skipped.
        AppListItemViewCache appViewCache = (AppListItemViewCache) view.getTag();

        if (appViewCache != null) {
            updateDownloadState(app, appViewCache);
        }
    }

    /**
     * Filled once per inflated row, so rebinding needs no findViewById lookups.
     */
    class AppListItemViewCache {
        private BaseImageView icon;
        private TextView name;
        private TextView size;
        private TextView bookContent;
        private TextView bookType;
        private TextView action_text;
        private TextView number;
        private ImageView action;
        private View actionContainer;

        public AppListItemViewCache(View view) {
            this.icon = (BaseImageView) view.findViewById(R.id.icon);
            this.name = (TextView) view.findViewById(R.id.name);
            this.size = (TextView) view.findViewById(R.id.size);
            this.action = (ImageView) view.findViewById(R.id.action);
            this.action_text = (TextView) view.findViewById(R.id.action_text);
            this.actionContainer = view.findViewById(R.id.actionContainer);
            this.number = (TextView) view.findViewById(R.id.ranking_number);
            this.bookContent = (TextView) view.findViewById(R.id.book_content);
            this.bookType = (TextView) view.findViewById(R.id.book_type);
        }
    }

    class DownloadButtonOnClickListener implements View.OnClickListener {
        private App mApp;
        private int mPosition;
        private AppListItemViewCache mViewCache;
        private String comeFrom;

        /**
         * The come-from tag is built once per bind: mComeFrom "book_tab" and position 0 give
         * "book_tab,ebook_category@1".
         */
        public DownloadButtonOnClickListener(App app, int position,
                                             AppListItemViewCache viewCache) {
            mApp = app;
            mViewCache = viewCache;
            mPosition = position;
            comeFrom = mComeFrom+",ebook_category@"+(mPosition+1);
        }

        @Override
        public void onClick(View v) {
            // The button shows the pause picture and the current percent at once, then
            // notifyDataSetChanged makes the list rebind its rows from each app's state.
            mViewCache.action.setBackgroundResource(R.drawable.ic_app_pause);
            mViewCache.action_text.setText(mApp.getDownLoadPercent() + "%");
            notifyDataSetChanged();

            // While the status is INSTALL, a tap does nothing beyond that repaint.
            if (mApp.getDownloadStatus() != Constant.DownloadConstants.INSTALL) {
                // The order matters: an installed app without an update is opened before the
                // download status is checked, a finished download is installed, a running or
                // queued one is set to PAUSE and stopped, and any other state starts or resumes a
                // download.
                if (mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED
                        && !UpdateAppManager.getInstance().isAppUpdate(mApp.getPackageName())) {
                            /* open app */
                    AndroidUtil.openApp(mApp.getPackageName(), mContext);
                } else if (mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) {
                    /* update app ,install app*/
                    AndroidUtil.install(mApp, mContext, mHandler, comeFrom);
                } else if (mApp.getDownloadStatus() == Constant.DownloadConstants.START
                        || mApp.getDownloadStatus() == Constant.DownloadConstants.PENDING) {
                            /* pause download */
                    mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                    mDownloadLoaderManager.stopDownload(mContext, mApp);
                } else {
                    mDownloadLoaderManager.startDownLoad(mContext, mApp,comeFrom);
                }
            }
        }
    }


}
