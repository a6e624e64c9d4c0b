/*
 * Lists the user's starred apps with name, size, version and icon, plus two row buttons. One
 * button removes the app from favorites after a confirmation dialog. The other button's label and
 * action follow the app's install and download state. Deleting only passes a request to the data
 * requester; updateList, called separately with the app id, then drops the id from the local
 * favorite store and the row from the list. Download clicks open, install, pause or start a
 * download through the shared download manager. refreshItem lets a caller redraw just the state
 * button of one visible row.
 */
package com.torvatix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.FavoriteAppManager;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;

public class MyStarredAppAdapter extends BaseAdapter {

    private Context mContext;

    private Handler mHandler;

    private ArrayList<App> mAppList;

    /**
     * Shared download manager instance used for every start and stop request made from the rows.
     */
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager
            .getInstance();

    private AsyncImageLoader mAsyncImageLoader;

    private DataRequestManager mDataRequester;

    private FavoriteAppManager mFavoriteAppManager;

    /**
     * isBusy, firstItem and bottomItem are only held for the caller; no method in this adapter
     * reads them apart from their getters.
     */
    private boolean isBusy = false;

    private int firstItem = 0;

    private int bottomItem = 0;

    public final static String TAG = "torvaTix";

    public final static String TAG_ADDITION = "RankAdapter";

    /**
     * Sets only the context and the image loader. The list, handler, requester and favorite
     * manager stay null, so setData must supply a list before the adapter is shown, and the delete
     * and updateList paths need the other constructor.
     */
    public MyStarredAppAdapter(Context context){
    	mContext = context;
    	mAsyncImageLoader = new AsyncImageLoader(mContext, true);
    }
    
    public MyStarredAppAdapter(Context context, ArrayList<App> mAppList,
            Handler handler, DataRequestManager dataRequester) {
        mContext = context;
        this.mAppList = mAppList;
        mHandler = handler;
        mDataRequester = dataRequester;

        mFavoriteAppManager = new FavoriteAppManager(mContext);

        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
    }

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
     * 从我的收藏中删除应用，并从列表中移除该应用
     * 
     * @param id
     *            要删除的应用ID
     */
    public void updateList(long id) {
        // Removes the id under the current login name first, then drops the first list entry whose
        // app id matches, skipping null entries. If no entry matches, the list is unchanged but
        // the view is still refreshed.
        String loginName = Utils.getLoginName(mContext);
        mFavoriteAppManager.removeFavoriteAppId(loginName, id);

        for (int i = 0; i < mAppList.size(); i++) {
            App app = mAppList.get(i);
            if (app != null
                    && id == app.getAppId()) {
                mAppList.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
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
    public View getView(int position, View view, ViewGroup parent) {
        // The app is read before the view is reused, so every field bound below comes from the
        // current position.
        App app = mAppList.get(position);
        AppListItemViewCache cache;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.installed_apk_list_item, parent, false);
            cache = new AppListItemViewCache(view);
            view.setTag(cache);
        } else {
            cache = (AppListItemViewCache) view.getTag();
        }

        cache.name.setText(app.getName());

        // Both listeners are rebuilt on each bind, so a recycled row acts on the app it now shows
        // and not on the one it held before.
        cache.actionTwoContainer
                .setOnClickListener(new DownloadButtonOnClickListener(app,
                        position, cache));

        cache.actionTwoContainer.setVisibility(View.VISIBLE);
        cache.deleteContainer.setVisibility(View.VISIBLE);

        cache.deleteContainer
                .setOnClickListener(new DeleteOnClickListener(app, position,
                        cache));

        // The size in bytes is shown in megabytes with two decimals, e.g. 5,242,880 / 1024 / 1024
        // = 5.00 MB.
        cache.size.setText(String.format("%.2f MB",
                (float) (app.getSize()) / 1024f / 1024f));

        cache.version.setText(app.getVersionName());

        // The button's look depends on the install and download state, worked out in
        // updateDownloadState.
        updateDownloadState(app, cache);

        cache.icon.setTag(app.getIcon());
        // Both the icon URL and the getTpIcon value are packed into one IconPath for the loader.
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(app.getIcon());
        iconPath.setTpIconServerUrl(app.getTpIcon());
        Bitmap bmp = mAsyncImageLoader.getBitmap(mContext, cache.icon,
                iconPath, 1);
        // A null return sets the default app icon, which also replaces any icon left on a recycled
        // row from its previous app.
        if (bmp == null) {
            cache.icon.setImageResource(R.drawable.ic_list_app_default);
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    public void setData(ArrayList<App> data) {
        mAppList = data;
        notifyDataSetChanged();
    }

    public void onDestroy() {
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.recycleBitmap();
        }
    }

    class AppListItemViewCache {
        private BaseImageView icon;
        private TextView name;
        private TextView size;
        private TextView version;
        private Button action;
        private TextView action_text;
        private LinearLayout actionTwoContainer;
        private LinearLayout deleteContainer;

        public AppListItemViewCache(View view) {
            icon = (BaseImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            size = (TextView) view.findViewById(R.id.size);
            version = (TextView) view.findViewById(R.id.version);
            action = (Button) view.findViewById(R.id.actionTwo);
            action_text = (TextView) view.findViewById(R.id.actionTwo_text);
            actionTwoContainer = (LinearLayout) view
                    .findViewById(R.id.actionTwoContainer);
            deleteContainer = (LinearLayout) view
                    .findViewById(R.id.actionOneContainer);
        }
    }

    class DeleteOnClickListener implements View.OnClickListener {

        private App mApp;
        private int mPosition;

        public DeleteOnClickListener(App app, int position,
                AppListItemViewCache cache) {
            mApp = app;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
        	// Confirmation dialog; only the positive button acts, and the negative button just
        	// closes it.
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
            builder.setTitle(R.string.dialog_remove_favorite_apk_title);
            builder.setMessage(R.string.dialog_remove_favorite_apk_message);
            builder.setPositiveButton(R.string.button_define,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The position is checked again because the list may have shrunk
                            // between the click and the confirmation. The request itself uses the
                            // stored app's id, not the position.
                            if (mPosition < 0
                                    || mPosition >= mAppList.size()) {
                                return;
                            }
                            // 获取记住用户的用户名
                            String loginName = Utils
                                    .getLoginName(mContext);
                            // Only sends the delete request; the row stays in the list until
                            // updateList is called with this id.
                            mDataRequester.requestDeleteFavorite(
                                    mApp.getAppId(), loginName);

                        }
                    });
            builder.setNegativeButton(R.string.button_cancle,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    class DownloadButtonOnClickListener implements View.OnClickListener {

        private App mApp;
        private AppListItemViewCache mViewCache;
        private int mPosition;
        private String mComeFrom;

        public DownloadButtonOnClickListener(App app, int position,
                AppListItemViewCache cache) {
            mApp = app;
            mViewCache = cache;
            mPosition = position;
            // Source label passed to download and install calls, holding the 1-based row number;
            // e.g. position 0 gives "favorite@1".
            mComeFrom = "favorite@" + String.valueOf(mPosition + 1);
        }

        @Override
        public void onClick(View v) {
            // Shows the pause look and percentage at once. notifyDataSetChanged then rebinds the
            // rows, so updateDownloadState redraws each button from the app's actual state.
            mViewCache.action.setBackgroundResource(R.drawable.ic_app_pause);
            mViewCache.action_text.setText(mApp.getDownLoadPercent() + "%");
            notifyDataSetChanged();

            // Order of checks: an installed app with no pending update is opened; an app already
            // installing ignores the click; a finished download is installed; a running or queued
            // one is paused; anything else starts a download.
            if (mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED
                    && !UpdateAppManager.getInstance().isAppUpdate(
                            mApp.getPackageName())) {
                AndroidUtil.openApp(mApp.getPackageName(), mContext);
                return;
            }

            if (mApp.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
                return;
            }

            if (mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) {
                AndroidUtil.install(mApp, mContext, mHandler, mComeFrom);
            } else if (mApp.getDownloadStatus() == Constant.DownloadConstants.START
                    || mApp.getDownloadStatus() == Constant.DownloadConstants.PENDING) {
                // 处于等待或下载状态时暂停下载
                mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                // The pause status is stored on the app object held in the list, so later binds
                // show the continue button for this row.
                mDownloadLoaderManager.stopDownload(mContext, mApp);
            } else {
                // 开始下载
                if (mApp.getStatus() != 1) {
                    Toast.makeText(mContext, R.string.app_status_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    mDownloadLoaderManager.startDownLoad(mContext, mApp,
                            mComeFrom);
                }
            }
        }
    }

    /**
     * Picks the button background and label. An installed app with no update shows the open
     * button; otherwise the download status decides. A NO status shows the update look instead of
     * download when an update exists for the package, and unknown statuses fall back to the
     * download look.
     */
    private void updateDownloadState(App app, AppListItemViewCache viewCache) {

        if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED
                && !UpdateAppManager.getInstance().isAppUpdate(
                        app.getPackageName())) {
            viewCache.action.setBackgroundResource(R.drawable.open);
            viewCache.action_text.setText(R.string.package_status_installed);
        } else {
            int downloadStatus = app.getDownloadStatus();
            switch (downloadStatus) {
            // 等待下载
            case Constant.DownloadConstants.PENDING:
                viewCache.action.setBackgroundResource(R.drawable.download_pending);
                viewCache.action_text.setText(R.string.download_status_pending);
                break;
            // 正在下载
            case Constant.DownloadConstants.START:
                viewCache.action.setBackgroundResource(R.drawable.pause);
                viewCache.action_text.setText(app.getDownLoadPercent() + "%");
                break;
            // 暂停下载
            case Constant.DownloadConstants.PAUSE:
                viewCache.action
                        .setBackgroundResource(R.drawable.download_continue);
                viewCache.action_text.setText(R.string.download_status_pause);
                break;
            // 下载完成
            case Constant.DownloadConstants.DONE:
                viewCache.action.setBackgroundResource(R.drawable.setup);
                viewCache.action_text.setText(R.string.download_status_done);
                break;
            // 等待安装
            case Constant.DownloadConstants.INSTALL:
                viewCache.action.setBackgroundResource(R.drawable.setup);
                viewCache.action_text.setText(R.string.download_status_installing);
                break;
            // 未下载
            case Constant.DownloadConstants.NO:
                if (UpdateAppManager.getInstance().isAppUpdate(
                        app.getPackageName())) {
                    viewCache.action.setBackgroundResource(R.drawable.update);
                    viewCache.action_text.setText(R.string.update_status_no);
                } else {
                    viewCache.action.setBackgroundResource(R.drawable.download);
                    viewCache.action_text.setText(R.string.download_status_no);
                }
                break;
            default:
                viewCache.action.setBackgroundResource(R.drawable.download);
                viewCache.action_text.setText(R.string.download_status_no);
                break;
            }
        }
    }

    /**
     * Redraws only the state button of one row. The caller must pass a row view this adapter
     * inflated; null inputs or an untagged view are ignored.
     */
    public void refreshItem(App app, View view) {
        if (view == null || app == null)
            return;
        AppListItemViewCache appViewCache = (AppListItemViewCache) view.getTag();
        if (appViewCache == null)
            return;

        updateDownloadState(app, appViewCache);
    }
}
