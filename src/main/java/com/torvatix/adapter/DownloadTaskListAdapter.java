/*
 * Adapts two download lists into a single list: rows for downloads still in progress come first,
 * followed by rows for finished downloads. Each shown row has a section header, size and progress
 * details, a main action button and a foldable bottom panel with re-download, delete and share
 * actions. getView binds a recycled row from an App's download and install status. One
 * MyButtonOnClickListener per bound row turns taps into calls to DownloadLoaderManager,
 * AndroidUtil and Utils, or into fold toggles. The toggles are kept per package name in
 * mFoldStatus, so they survive row recycling.
 */
package com.torvatix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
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
import com.torvatix.widget.DeleteDownloadDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Positions 0 to inProgress-1 map to the in-progress list and the rest map to the finished list,
 * in that order. getView, getItem and the click listener all rely on this layout.
 */
public class DownloadTaskListAdapter extends BaseAdapter {
    private Context mContext;
    private Handler mHandler;
    /**
     * Fold state per package name. A missing entry or true means folded, with the bottom panel
     * hidden; false means expanded. Two rows with the same package name share one entry.
     */
    private HashMap<String, Boolean> mFoldStatus;

    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();

    private AsyncImageLoader mAsyncImageLoader;

    private DeleteDownloadDialog mDeleteDownloadDialog;

    /**
     * The adapter stores the caller's list references as given, so it reads whatever they hold at
     * the time getView or getCount runs.
     */
    private ArrayList<App> mInprogressList;
    private ArrayList<App> mOverList;

    /**
     * Optional callback, null until setClickScrollListener is called; the click listener checks
     * for null before using it.
     */
    private ClickScrollListener mClickScrollListener;

    public static final String TAG = "torvaTix";
    public static final String TAG_ADDITION = "RankAdapter";

    public DownloadTaskListAdapter(Context context) {
        mContext = context;
    }

    /**
     * The context must be an Activity, because it is cast to one to build the delete dialog; any
     * other Context throws ClassCastException here. dataRequester is accepted but not stored.
     */
    public DownloadTaskListAdapter(Context context,
                                   ArrayList<App> inlist, ArrayList<App> overlist, Handler handler,
                                    DataRequestManager dataRequester) {
        mContext = context;
        mHandler = handler;
        mInprogressList = inlist;
        mOverList = overlist;
        mFoldStatus = new HashMap<String, Boolean>();
        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
        mDeleteDownloadDialog = new DeleteDownloadDialog((Activity) context);
    }

    @Override
    public int getCount() {
        // Both lists must be non-null. For example, 3 in-progress and 2 finished apps give 5 rows.
        return mInprogressList.size() + mOverList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Active downloads get the progress-bar drawable and orange text for the percent and
     * downloaded size. changeColorForNoDownload sets the grey counterparts, so every bound row
     * gets one of the two styles.
     */
    private void changeColorForDownloading(AppListItemViewCache viewCache) {
        viewCache.mDownloadingProgressBar.setProgressDrawable(
                mContext.getResources().getDrawable(R.drawable.downloading_prog_bar));
        viewCache.mDownloadPercent.setTextColor(mContext.getResources().getColor(R.color.argb_ffff9900));
        viewCache.mDownloadingSize.setTextColor(mContext.getResources().getColor(R.color.argb_ffff9900));
    }

    private void changeColorForNoDownload(AppListItemViewCache viewCache) {
        viewCache.mDownloadingProgressBar.setProgressDrawable(
                mContext.getResources().getDrawable(R.drawable.no_download_prog_bar));
        viewCache.mDownloadPercent.setTextColor(mContext.getResources().getColor(R.color.argb_ff999999));
        viewCache.mDownloadingSize.setTextColor(mContext.getResources().getColor(R.color.argb_ff999999));
    }

    /**
     * Colours only the characters from start up to end, exclusive. Both indices must fall within
     * oldString, or setSpan throws.
     */
    private SpannableString setPartTextColor(String oldString, int start, int end, int colorId){
        SpannableString titleString = new SpannableString(oldString);
        titleString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(colorId)), start , end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return titleString;
    }

    /**
     * Every row is rebound in full from its App, because a recycled view still holds the state of
     * whatever row it showed last. Each visibility, colour and label set here exists to overwrite
     * that leftover state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int inProgressCount = mInprogressList.size();
        int overCount = mOverList.size();

        final AppListItemViewCache viewCache;

        // The first inflation stores the looked-up child views in the tag. Later calls reuse that
        // cache instead of calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.download_task_list_item, parent, false);
            viewCache = new AppListItemViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (AppListItemViewCache) convertView.getTag();
        }

        App app;

        // With 3 in-progress apps, position 4 maps to mOverList.get(1).
        if (position < inProgressCount) {
            app = mInprogressList.get(position);
        } else {
            app = mOverList.get(position - inProgressCount);
        }

        // Set Data.
        viewCache.mName.setText(app.getName());

        // A new listener is created per bind so the app, position and view cache it captures match
        // the row as it is now. A listener left over from the view's previous row would act on the
        // wrong app.
        MyButtonOnClickListener btnListener = new MyButtonOnClickListener(app, position, viewCache);

        viewCache.mActionOneView.setOnClickListener(btnListener);

        viewCache.mBottomActionLeft.setOnClickListener(btnListener);
        viewCache.mBottomActionMiddle.setOnClickListener(btnListener);
        viewCache.mBottomActionRight.setOnClickListener(btnListener);

        viewCache.mListItemClickArea.setOnClickListener(btnListener);

        viewCache.mBottomBtnLeft.setBackgroundResource(R.drawable.redownload);
        viewCache.mBottomTextLeft.setText(R.string.re_download);
        viewCache.mBottomBtnMiddle.setBackgroundResource(R.drawable.delete);
        viewCache.mBottomTextMiddle.setText(R.string.delete);
        viewCache.mBottomBtnRight.setBackgroundResource(R.drawable.share);
        viewCache.mBottomTextRight.setText(R.string.share);

        // Update size and progress info.
        viewCache.mDownloadingSize.setText(String.format("%.2fMB", app.getDownloadSize() / 1024f / 1024f));
        // Sizes are byte counts divided by 1024 twice, shown to two decimals. For example, 5242880
        // bytes gives "5.00MB".
        viewCache.mTotalSize.setText(String.format("/%.2fMB", app.getSize() / 1024f / 1024f));
        viewCache.mDownloadPercent.setText(app.getDownLoadPercent() + " %");
        viewCache.mDownloadingProgressBar.setProgress(app.getDownLoadPercent());

        viewCache.mSize.setText(String.format("%.2fMB", app.getSize() / 1024f / 1024f));

        if (viewCache.mFoldTagView != null) {
            viewCache.mFoldTagView.setVisibility(View.VISIBLE);
        }

        // Only an explicit false in mFoldStatus shows the panel. Packages never toggled stay
        // folded.
        if (mFoldStatus.containsKey(app.getPackageName()) && !mFoldStatus.get(app.getPackageName())) {
            viewCache.mBottomActionPanel.setVisibility(View.VISIBLE);

            if (viewCache.mFoldTagBtn != null) {
                viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.up);
            }
        } else {
            viewCache.mBottomActionPanel.setVisibility(View.GONE);

            if (viewCache.mFoldTagBtn != null) {
                viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
            }
        }

        // Install status 1: installed.
        if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED
                && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
            // An installed app with no pending update shows the open action. It takes precedence
            // over any download status; otherwise the download status picks the icon and label.
            viewCache.mActionBtn.setBackgroundResource(R.drawable.open);
            viewCache.mActionText.setText(R.string.package_status_installed);
        } else {
            // 1 start - 2 pending - 3 pause - 4 done - 5 installing - 6 not downloaded
            switch (app.getDownloadStatus()) {
                // Only START uses the orange downloading style. Every other status uses the grey
                // style.
                case Constant.DownloadConstants.START:
                    viewCache.mActionBtn.setBackgroundResource(R.drawable.pause);
                    viewCache.mActionText.setText(R.string.download_status_start);

                    changeColorForDownloading(viewCache);
                    break;
                case Constant.DownloadConstants.PENDING:
                    viewCache.mActionBtn.setBackgroundResource(R.drawable.download_pending);
                    viewCache.mActionText.setText(R.string.download_status_pending);

                    changeColorForNoDownload(viewCache);
                    break;
                case Constant.DownloadConstants.PAUSE:
                    viewCache.mActionBtn.setBackgroundResource(R.drawable.download_continue);
                    viewCache.mActionText.setText(R.string.download_status_pause);

                    changeColorForNoDownload(viewCache);
                    break;
                case Constant.DownloadConstants.DONE:
                    viewCache.mActionBtn.setBackgroundResource(R.drawable.setup);
                    viewCache.mActionText.setText(R.string.download_status_done);

                    changeColorForNoDownload(viewCache);
                    break;
                case Constant.DownloadConstants.INSTALL:
                    viewCache.mActionBtn.setBackgroundResource(R.drawable.setup);
                    viewCache.mActionText.setText(R.string.download_status_installing);

                    changeColorForNoDownload(viewCache);
                    break;
                // A not-downloaded app shows an update action if UpdateAppManager reports an
                // update for its package, and a plain download action otherwise.
                case Constant.DownloadConstants.NO:
                    if (UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.update);
                        viewCache.mActionText.setText(R.string.update_status_no);
                    } else {
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.download);
                        viewCache.mActionText.setText(R.string.download_status_no);
                    }

                    changeColorForNoDownload(viewCache);
                    break;
                // Any status outside the listed constants shows the update icon with the
                // not-downloaded label.
                default:
                    viewCache.mActionBtn.setBackgroundResource(R.drawable.update);
                    viewCache.mActionText.setText(R.string.download_status_no);

                    changeColorForNoDownload(viewCache);
                    break;
            }
        }

        // Set the icon.
        viewCache.mIcon.setTag(app.getIcon());

        // The icon request carries both the icon URL and the tp icon URL for the loader to use.
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(app.getIcon());
        iconPath.setTpIconServerUrl(app.getTpIcon());

        // The view is tagged with the icon URL before the request. A null return means no bitmap
        // is available yet, so the default icon is shown for the time being.
        Bitmap cachedImage = mAsyncImageLoader.getBitmap(mContext, viewCache.mIcon, iconPath, 1);
        if (cachedImage == null) {
            viewCache.mIcon.setImageResource(R.drawable.ic_list_app_default);
        }

        // Set the header info.
        if (position < 0) {
            convertView = null;
        } else if (position == 0 && inProgressCount > 0) {
            // The first in-progress row carries the "downloading" header with its count. It shows
            // percent, size and progress details and the re-download action, and hides the plain
            // size.
            viewCache.mHeader.setVisibility(View.VISIBLE);
            // DownLoading(n)
            String title = mContext.getResources().getString(R.string.downloading_title, inProgressCount);
            // The coloured span runs from character index 5 to just before the last character of
            // the formatted title.
            viewCache.mHeaderText.setText(setPartTextColor(title, 5, title.length()-1, R.color.argb_ffff9900));

            viewCache.mDownloadPercent.setVisibility(View.VISIBLE);
            viewCache.mSizeContainer.setVisibility(View.VISIBLE);
            viewCache.mDownloadingProgressBar.setVisibility(View.VISIBLE);
            viewCache.mBottomActionLeft.setVisibility(View.VISIBLE);

            viewCache.mSize.setVisibility(View.GONE);
        } else if (position < inProgressCount && inProgressCount > 0) {
            viewCache.mHeader.setVisibility(View.GONE);

            viewCache.mDownloadPercent.setVisibility(View.VISIBLE);
            viewCache.mSizeContainer.setVisibility(View.VISIBLE);
            viewCache.mDownloadingProgressBar.setVisibility(View.VISIBLE);
            viewCache.mBottomActionLeft.setVisibility(View.VISIBLE);

            viewCache.mSize.setVisibility(View.GONE);
        } else if (position == inProgressCount && overCount > 0) {
            // The first finished row carries the "downloaded" header. When nothing is in progress,
            // position 0 lands here, because 0 equals inProgressCount. Finished rows hide progress
            // details and the re-download action and show the total size only.
            viewCache.mHeader.setVisibility(View.VISIBLE);
            String title = mContext.getResources().getString(R.string.downloaded_title, overCount);
            viewCache.mHeaderText.setText(setPartTextColor(title, 6, title.length()-1, R.color.argb_ffff9900));

            viewCache.mDownloadPercent.setVisibility(View.GONE);
            viewCache.mSizeContainer.setVisibility(View.GONE);
            viewCache.mDownloadingProgressBar.setVisibility(View.GONE);
            viewCache.mBottomActionLeft.setVisibility(View.GONE);

            viewCache.mSize.setVisibility(View.VISIBLE);
        } else if (position > inProgressCount && overCount > 0) {
            viewCache.mHeader.setVisibility(View.GONE);

            viewCache.mDownloadPercent.setVisibility(View.GONE);
            viewCache.mSizeContainer.setVisibility(View.GONE);
            viewCache.mDownloadingProgressBar.setVisibility(View.GONE);
            viewCache.mBottomActionLeft.setVisibility(View.GONE);

            viewCache.mSize.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Uses the same position split as getView. It throws IndexOutOfBoundsException for a position
     * at or beyond getCount().
     */
    @Override
    public Object getItem(int position) {
        int inProgressCount = mInprogressList.size();
        Object item;
        if (position < inProgressCount) {
            item = mInprogressList.get(position);
        } else {
            item = mOverList.get(position - inProgressCount);
        }
        return item;
    }

    /**
     * Holds the child views of one inflated row, stored as that row's tag. mFoldTagView and
     * mFoldTagBtn are null-checked wherever they are used, so a layout may omit them.
     */
    class AppListItemViewCache {
        private BaseImageView mIcon;
        private TextView mName;
        private TextView mDownloadPercent;
        private View mSizeContainer;
        private TextView mDownloadingSize;
        private TextView mTotalSize;
        private ProgressBar mDownloadingProgressBar;
        private TextView mSize;
        private Button mActionBtn;
        private TextView mActionText;

        private View mActionOneView;
        private View mFoldTagView;
        private Button mFoldTagBtn;

        private View mHeader;
        private TextView mHeaderText;

        // List item click to show/hide the bottom action panel.
        private View mListItemClickArea;

        // Bottom action panel.
        private View mBottomActionPanel;

        private View mBottomActionLeft;
        private Button mBottomBtnLeft;
        private TextView mBottomTextLeft;

        private View mBottomActionMiddle;
        private Button mBottomBtnMiddle;
        private TextView mBottomTextMiddle;

        private View mBottomActionRight;
        private Button mBottomBtnRight;
        private TextView mBottomTextRight;

        public AppListItemViewCache(View view) {
            mIcon = (BaseImageView) view.findViewById(R.id.icon);
            mName = (TextView) view.findViewById(R.id.name);

            mDownloadPercent = (TextView) view.findViewById(R.id.downloadPercent);
            mSizeContainer = view.findViewById(R.id.sizeContainer);
            mDownloadingSize = (TextView) view.findViewById(R.id.downloadingSize);
            mTotalSize = (TextView) view.findViewById(R.id.totalSize);
            mDownloadingProgressBar = (ProgressBar) view.findViewById(R.id.downloadingProgress);

            mSize = (TextView) view.findViewById(R.id.size);

            mActionBtn = (Button) view.findViewById(R.id.actionOne);
            mActionText = (TextView) view.findViewById(R.id.actionOne_text);
            mActionOneView = view.findViewById(R.id.actionOneContainer);

            mFoldTagView = view.findViewById(R.id.fold_tag);
            mFoldTagBtn = (Button) view.findViewById(R.id.fold_tag_btn);

            // Set the header list.
            mHeader = view.findViewById(R.id.listHeader);
            mHeaderText = (TextView) view.findViewById(R.id.header_text);

            // ListItemClickArea.
            mListItemClickArea = view.findViewById(R.id.list_item);

            // Bottom Action panel.
            mBottomActionPanel = view.findViewById(R.id.bottom_action_panel);

            mBottomActionLeft = view.findViewById(R.id.bottom_action_left);
            mBottomBtnLeft = (Button) view.findViewById(R.id.bottom_btn_left);
            mBottomTextLeft = (TextView) view.findViewById(R.id.bottom_text_left);

            mBottomActionMiddle = view.findViewById(R.id.bottom_action_middle);
            mBottomBtnMiddle = (Button) view.findViewById(R.id.bottom_btn_middle);
            mBottomTextMiddle = (TextView) view.findViewById(R.id.bottom_text_middle);

            mBottomActionRight = view.findViewById(R.id.bottom_action_right);
            mBottomBtnRight = (Button) view.findViewById(R.id.bottom_btn_right);
            mBottomTextRight = (TextView) view.findViewById(R.id.bottom_text_right);
        }
    }

    /**
     * One instance handles the action button, the row body and the three bottom actions of a
     * single row, telling them apart by view id.
     */
    class MyButtonOnClickListener implements View.OnClickListener {
        private App mApp;
        private AppListItemViewCache mViewCache;
        private String mComeFrom;
        private int mPosition;

        public MyButtonOnClickListener(App app, int position, AppListItemViewCache viewCache) {
            mApp = app;
            mViewCache = viewCache;
            mPosition = position;
            // Tags download and install requests with the 1-based row number. Position 0 gives
            // "manage_download@1".
            mComeFrom = "manage_download@" + (mPosition + 1);
        }

        @Override
        public void onClick(View view) {
            // The pause icon and label are set straight away, then notifyDataSetChanged asks the
            // list to rebind its rows from App state.
            if (view.getId() == R.id.actionOneContainer) {
                mViewCache.mActionBtn.setBackgroundResource(R.drawable.ic_app_pause);
                mViewCache.mActionText.setText(R.string.download_status_start);
                // The status checks below run in order. An installed app with no update opens. An
                // app being installed does nothing. A finished download installs. START or PENDING
                // is marked PAUSE before stopDownload. Any other status starts or resumes the
                // download.
                notifyDataSetChanged();
                // The installed app have the highest priority, the after are download app and update app.
                if (mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED
                        && !UpdateAppManager.getInstance().isAppUpdate(mApp.getPackageName())) { // InstalledApp Open
                    AndroidUtil.openApp(mApp.getPackageName(), mContext);
                } else if (mApp.getDownloadStatus() != Constant.DownloadConstants.INSTALL) { // Not installing.
                    if (mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) { // Downloaded, install.
                        AndroidUtil.install(mApp, mContext, mHandler, mComeFrom);
                    } else {
                        if (mApp.getDownloadStatus() == Constant.DownloadConstants.START
                                || mApp.getDownloadStatus() == Constant.DownloadConstants.PENDING) { // Stop Download
                            mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            mDownloadLoaderManager.stopDownload(mContext, mApp);
                        } else {
                            mDownloadLoaderManager.startDownLoad(mContext, mApp, mComeFrom);
                        }
                    }
                }
            } else if (view.getId() == R.id.list_item) {
                // Show/Hide the bottom action panel.
                boolean isFold;

                // A missing entry counts as folded, matching getView, so the first tap on a row
                // expands it.
                if (mFoldStatus.get(mApp.getPackageName()) == null) {
                    isFold = true;
                } else {
                    isFold = mFoldStatus.get(mApp.getPackageName());
                }

                if (isFold) {
                    mViewCache.mBottomActionPanel.setVisibility(View.VISIBLE);

                    if (mViewCache.mFoldTagBtn != null) {
                        mViewCache.mFoldTagBtn.setBackgroundResource(R.drawable.up);
                    }

                    mFoldStatus.put(mApp.getPackageName(), false);

                    // Only an expansion of the last row (position getCount()-1) is reported to the
                    // scroll listener, and only when one is set.
                    if (mClickScrollListener != null && mPosition == getCount() - 1) {
                        mClickScrollListener.onScrollToPosition(mPosition);
                    }
                } else {
                    mViewCache.mBottomActionPanel.setVisibility(View.GONE);

                    if (mViewCache.mFoldTagBtn != null) {
                        mViewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
                    }

                    mFoldStatus.put(mApp.getPackageName(), true);
                }
            } else if (view.getId() == R.id.bottom_action_left) {
                // Re-download
                reDownloadApp(mApp, mViewCache, mComeFrom);
            } else if (view.getId() == R.id.bottom_action_middle) {
                // Delete
                cancelAppDownloading(mApp, mViewCache);
            } else if (view.getId() == R.id.bottom_action_right) {
                // Share
                shareApp(mApp);
            }
        }
    }

    /**
     * Share the selected app.
     *
     * @param mAppDetail : Application bean.
     */
    private void shareApp(App app) {
        // The apk URL is preferred; the tp apk URL is used only when the apk URL is null or empty.
        String url = app.getApk();
        if (TextUtils.isEmpty(url)) {
            url = app.getTpApk();
        }
        Utils.shareApp(mContext, app.getName(), url);
    }

    /**
     * Cancel the download of selected app and, if chosen in the dialog, remove the apk file.
     */
    private void cancelAppDownloading(final App app, final AppListItemViewCache viewCache) {
        // The confirm listener is attached after the dialog is shown, and each call replaces the
        // previous one on the shared dialog. Nothing happens unless the user confirms.
        if (mDeleteDownloadDialog != null) {
            mDeleteDownloadDialog.showDialog();
            mDeleteDownloadDialog.setDefineClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewCache.mBottomActionPanel.setVisibility(View.GONE);
                    mFoldStatus.put(app.getPackageName(), true);

                    // Before cancelling, the row is folded in both the view and mFoldStatus. The
                    // delete-apk choice is read from the dialog when the user confirms, not when
                    // the dialog opens.
                    mDownloadLoaderManager.cancelDownload(mContext, app, mDeleteDownloadDialog.getIsDeleteApk(), true);
                    mDeleteDownloadDialog.hideDialog();
                }
            });
        }
    }

    /**
     * AlertDialog to warn user.
     */
    private void reDownloadApp(final App app, final AppListItemViewCache viewCache, final String comeFrom) {
        // Asks for confirmation first; the negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
        builder.setTitle(R.string.load_reload_dialog_title);
        builder.setMessage(R.string.load_reload_dialog_message);

        // Add Ok button.
        builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
        // If define, then reset current app status.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewCache.mBottomActionPanel.setVisibility(View.GONE);
                mFoldStatus.put(app.getPackageName(), true);
                // Collapsing the panel and recording it as folded keeps the row folded after later
                // rebinds.
                mDownloadLoaderManager.reDownload(mContext, app, comeFrom);
            }
        });

        // Add Cancel button.
        builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });

        builder.show();
    }

    /**
     * The owner should call this when the list is torn down so the image loader can recycle the
     * bitmaps it holds. It is a no-op if the loader was never created, as with the one-argument
     * constructor.
     */
    public void onDestroy() {
        if (mAsyncImageLoader != null) {
            mAsyncImageLoader.recycleBitmap();
        }
    }

    /**
     * Implemented by the list's owner to be told which row position to scroll to after the last
     * row expands.
     */
    public interface ClickScrollListener {
        void onScrollToPosition(int position);
    }

    public void setClickScrollListener(ClickScrollListener listener) {
        mClickScrollListener = listener;
    }
}
