/*
 * Backs a list of apps that have updates, followed by apps whose updates were ignored, with one
 * row per entry. getView splits a position across the two lists, which are held by reference, and
 * fills a recycled row through a cached view holder. It also attaches a fresh click listener that
 * carries that row's app and position. A map keyed by package name holds each row's fold state and
 * is shared by getView, the listener and the ignore dialog. Clicks start, pause or install
 * downloads, open apps, ignore or un-ignore updates, share and uninstall, and onDestroy frees the
 * loader's bitmaps.
 */
package com.torvatix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.AppUpdateInfo;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.UpdateAppManager;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * BaseAdapter supplies notifyDataSetChanged, which the click listener calls after changing a row
 * so the host list rebinds from the model.
 */
public class UpdateTaskListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Passed on to AndroidUtil.install. It stays null when the one-argument constructor is used.
     */
    private Handler mHander;
    /**
     * Both managers are process-wide singletons fetched at construction, so download and ignore
     * state is shared with the rest of the app.
     */
    private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();
    private UpdateAppManager mUpdateAppManager = UpdateAppManager.getInstance();

    /**
     * Indices below this list's size map to it. getItem, getView and getCount all read its current
     * size on each call.
     */
    private ArrayList<AppUpdateInfo> mNeedUpdateList;// 升级列表
    private ArrayList<AppUpdateInfo> mIgnoreApdateList;// 忽略列表

    /**
     * A value of true, or no entry at all, means folded (bottom panel hidden); false means
     * expanded. The state lives here rather than in the row views because recycled views are
     * rebound to other apps.
     */
    private HashMap<String, Boolean> mFoldStatus;// 折叠状态
    /**
     * May stay null. The listener checks it before use.
     */
    private ClickScrollListener mClickScrollListener;//点击滚动时监听器
    public static final String TAG = "torvaTix";
    public static final String TAG_ADDITION = "UpdateAdapter";
    /**
     * Created only by the long constructor. onDestroy checks it for null before recycling.
     */
    private AsyncImageLoader mAsyncImageLoader;

    /**
     * Sets only the context. The lists, fold map and image loader stay null, and getCount and
     * getView read them without checks.
     */
    public UpdateTaskListAdapter(Context context) {
        mContext = context;
    }

    /**
     * The two lists are kept by reference, not copied. The caller must call notifyDataSetChanged
     * after changing them. Rows show every need-update entry first, then every ignored entry.
     */
    public UpdateTaskListAdapter(Context context, ArrayList<AppUpdateInfo> needlist,
            ArrayList<AppUpdateInfo> ignorelist, Handler handler, DataRequestManager dataRequester) {
        mContext = context;
        mHander = handler;
        mNeedUpdateList = needlist;
        mIgnoreApdateList = ignorelist;
        // A new, empty map, so every row starts folded.
        mFoldStatus = new HashMap<String, Boolean>();
        // The second argument is passed as true for this list's loader.
        mAsyncImageLoader = new AsyncImageLoader(mContext, true);
    }

    @Override
    public int getCount() {
        // Positions 0 to needCount-1 are update rows, and the rest are ignored rows. For example,
        // 3 plus 2 gives 5 rows.
        return mNeedUpdateList.size() + mIgnoreApdateList.size();
    }

    @Override
    public Object getItem(int position) {
        // Same index split as getView. With 3 need-update entries, position 3 maps to ignored
        // entry 0.
        int needUpdateCount = mNeedUpdateList.size();
        if (position < needUpdateCount) {
            return mNeedUpdateList.get(position);
        } else {
            return mIgnoreApdateList.get(position - needUpdateCount);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an app's id changes when entries move between the lists.
        return position;
    }

    // view缓存
    class AppListItemViewCache {
        private BaseImageView mIcon;
        private TextView mName;
        private TextView mVersionTabel;
        private TextView mVersion;
        private TextView mSizeTabel;
        private TextView mSize;
        private Button mActionBtn;
        private TextView mActionText;
        private View mActionOneView;
        private View mFoldTagView;
        private Button mFoldTagBtn;
        private View mHeader;
        private TextView mHeaderText;
        private View mListItemClickArea;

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

        /**
         * Looks up each child view once per inflated row. getView stores the instance as the row's
         * tag, so recycled rows skip these lookups.
         */
        public AppListItemViewCache(View view) {
            mIcon = (BaseImageView) view.findViewById(R.id.icon);
            mName = (TextView) view.findViewById(R.id.name);
            mVersionTabel = (TextView) view.findViewById(R.id.size_tabel);
            mVersion = (TextView) view.findViewById(R.id.size);
            mSizeTabel = (TextView) view.findViewById(R.id.version_tabel);
            mSize = (TextView) view.findViewById(R.id.version);
            mActionBtn = (Button) view.findViewById(R.id.actionOne);
            mActionText = (TextView) view.findViewById(R.id.actionOne_text);
            mActionOneView = view.findViewById(R.id.actionOneContainer);
            mFoldTagView = view.findViewById(R.id.fold_tag);
            mFoldTagBtn = (Button) view.findViewById(R.id.fold_tag_btn);
            mHeader = view.findViewById(R.id.listHeader);
            mHeaderText = (TextView) view.findViewById(R.id.header_text);
            mListItemClickArea = view.findViewById(R.id.list_item);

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
     * 动态设置TextView中一部分文字颜色的方法
     * 
     * @param oldString
     * @param start
     * @param end
     * @param colorId
     * @return
     */
    private SpannableString setPartTextColor(String oldString, int start, int end, int colorId) {
        // Builds a new spannable each call and leaves the input string unchanged.
        SpannableString titleString = new SpannableString(oldString);
        ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(
                colorId));
        // Colours the range [start, end). setSpan throws if end is before start or past the
        // string's length.
        titleString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return titleString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppUpdateInfo app = null;
        // Both sizes are read once and used for every split and header decision below.
        int needUpdateCount = mNeedUpdateList.size();
        int ignoreUpdateCount = mIgnoreApdateList.size();

        if (position < needUpdateCount) {
            app = mNeedUpdateList.get(position);
            // A finished download (100%) is forced to status 4 unless it is already 4 or
            // installing (5). This changes the model itself, so a later tap on the action button
            // installs instead of downloading again.
            if (app.getUpdatePercent() == 100 && app.getUpdateStatus() != Constant.DownloadConstants.INSTALL
                    && app.getUpdateStatus() != Constant.DownloadConstants.DONE) {
                // 已下载完成但未安装的apk，updatestatus设置为4（下载完成）
                app.setUpdateStatus(Constant.DownloadConstants.DONE);
            }
        } else {
            app = mIgnoreApdateList.get(position - needUpdateCount);
        }

        AppListItemViewCache viewCache;
        // A null convertView means no row can be recycled. Inflating with attachToRoot false lets
        // the parent supply layout params without adding the view twice.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.installed_apk_list_item,
                    parent, false);
            viewCache = new AppListItemViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            // Recycled rows always carry a holder, because every inflated row gets one set as its
            // tag just above.
            viewCache = (AppListItemViewCache) convertView.getTag();
        }

        // view复用的话直接设置值
        viewCache.mName.setText(app.getName());
        // The label is cleared because the next line puts both versions in one field. For example,
        // old 1.2 and new 1.3 show as "1.2 > 1.3".
        viewCache.mVersionTabel.setText("");
        viewCache.mVersion.setText(app.getOldVerionName() + " > "
                + app.getVersionName());
        viewCache.mSizeTabel.setText(R.string.new_version_size_tabel);
        // Size is in bytes. For example, 5242880 bytes shows as "5.00 MB". The decimal separator
        // follows the default locale.
        viewCache.mSize.setText(String.format("%.2f MB", app.getSize() / 1024f / 1024f));
        // 设置按钮文案
        viewCache.mBottomBtnLeft.setBackgroundResource(R.drawable.share);
        // The three bottom actions have the same icons and labels on every row. Only the middle
        // one's visibility changes, further down.
        viewCache.mBottomTextLeft.setText(R.string.share);

        viewCache.mBottomBtnMiddle.setBackgroundResource(R.drawable.ignore);
        viewCache.mBottomTextMiddle.setText(R.string.ignore);

        viewCache.mBottomBtnRight.setBackgroundResource(R.drawable.uninstall);
        viewCache.mBottomTextRight.setText(R.string.uninstall);

        // 单击事件监听
        MyButtonOnClickListener listener = new MyButtonOnClickListener(app, position, viewCache);
        viewCache.mActionOneView.setOnClickListener(listener);
        viewCache.mListItemClickArea.setOnClickListener(listener);
        viewCache.mBottomActionLeft.setOnClickListener(listener);
        viewCache.mBottomActionMiddle.setOnClickListener(listener);
        // All five targets share one listener, which tells them apart by view id.
        viewCache.mBottomActionRight.setOnClickListener(listener);

        // The fold tag is shown on every row, in both sections.
        viewCache.mFoldTagView.setVisibility(View.VISIBLE);
        // 将底部动作条隐藏起来
        if (!mFoldStatus.containsKey(app.getPackageName())
                || mFoldStatus.get(app.getPackageName()) == true) {
            // Folded: a missing entry or true hides the panel and shows the down arrow. Only an
            // explicit false reaches the expanded branch.
            viewCache.mBottomActionPanel.setVisibility(View.GONE);
            viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
        } else {
            viewCache.mBottomActionPanel.setVisibility(View.VISIBLE);
            viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.up);
        }

        // 设置图标
        viewCache.mIcon.setTag(app.getIcon());
        // 获取图标
        IconPath iconPath = new IconPath();
        iconPath.setIconServerUrl(app.getIcon());
        iconPath.setTpIconServerUrl(app.getTpIcon());
        // Both the main and third-party icon URLs go to the loader along with the target view.
        Bitmap bitmap = mAsyncImageLoader.getBitmap(mContext, viewCache.mIcon, iconPath, 1);
        // Shows the default icon until a loaded bitmap is available.
        if (bitmap == null) {
            viewCache.mIcon.setImageResource(R.drawable.ic_list_app_default);
        }
        if (position < 0) {
            return null;
        }

        // 操作按钮设置数据
        if (position < needUpdateCount) { // 需要安装展示有升级和忽略
            // Must be made visible again here because a recycled row may have hidden it while
            // showing an ignored entry.
            viewCache.mBottomActionMiddle.setVisibility(View.VISIBLE);
            // An install status of 1 overrides the download status and shows the installed state.
            if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED) {
                // The installed state wins over any download status. A tap on this button then
                // opens the app instead of downloading.
                viewCache.mActionBtn.setBackgroundResource(R.drawable.open);
                viewCache.mActionText.setText(R.string.package_status_installed);
            } else {
                int updateStatus = app.getUpdateStatus();
                // Update status codes: 1 downloading (shows percent), 2 pending, 3 paused, 4
                // downloaded, 5 installing, 6 and any other value means not started.
                switch (updateStatus) {
                    case Constant.DownloadConstants.START:
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.pause);
                        // The percent comes from the model. For example, 42 shows as "42%".
                        viewCache.mActionText.setText(app.getUpdatePercent()
                                + "%");
                        break;
                    case Constant.DownloadConstants.PENDING:
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.download_pending);
                        viewCache.mActionText.setText(R.string.download_status_pending);
                        break;
                    case Constant.DownloadConstants.PAUSE:
                        viewCache.mActionBtn
                                .setBackgroundResource(R.drawable.download_continue);
                        viewCache.mActionText.setText(R.string.download_status_pause);
                        break;
                    case Constant.DownloadConstants.DONE:
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.setup);
                        viewCache.mActionText.setText(R.string.download_status_done);
                        break;
                    case Constant.DownloadConstants.INSTALL:
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.setup);
                        viewCache.mActionText.setText(R.string.download_status_installing);
                        break;
                    // The not-started code and any unknown code show the same update button and
                    // label.
                    case Constant.DownloadConstants.NO:
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.update);
                        viewCache.mActionText.setText(R.string.update_status_no);
                        break;
                    default:
                        viewCache.mActionBtn.setBackgroundResource(R.drawable.update);
                        viewCache.mActionText.setText(R.string.update_status_no);
                        break;
                }
            }
        } else if (position < needUpdateCount + ignoreUpdateCount && position >= needUpdateCount) { // 忽略列表展示取消忽略,同时隐藏底部忽略按钮
            // Ignored rows always offer cancel-ignore, whatever their download or install status.
            viewCache.mActionBtn.setBackgroundResource(R.drawable.cancel_igore);
            viewCache.mActionText.setText(R.string.cancel_ignore);
            // Ignored rows hide the ignore action. The update branch makes it visible again when
            // the view is recycled.
            viewCache.mBottomActionMiddle.setVisibility(View.GONE);
        }

        if (position < 0) {
            return null;
        }

        // 列表头设置数据
        if (position == 0 && needUpdateCount != 0) {
            // The first branch only runs when needUpdateCount is nonzero, so this always sets the
            // header to visible.
            viewCache.mHeader.setVisibility(needUpdateCount > 0 ? View.VISIBLE : View.GONE);
            // The header lives inside the row layout, so only the first row of each section shows
            // it. The update count is formatted into the title.
            String title = mContext.getResources().getString(R.string.update_title,
                    needUpdateCount);
            // Colours from character 4 up to, but not including, the last character. For a
            // 10-character title, indices 4 to 8 are coloured. The formatted title must be long
            // enough that the end index is not below the start.
            viewCache.mHeaderText
                    .setText(setPartTextColor(title, 4, title.length() - 1, R.color.argb_ffff9900));
        } else if (position == needUpdateCount) {
            // Also reached at position 0 when the update list is empty. For example, with 0
            // updates and 2 ignored, row 0 shows the ignored header.
            viewCache.mHeader
                    .setVisibility(ignoreUpdateCount > 0 ? View.VISIBLE : View.GONE);
            String title = mContext.getResources().getString(R.string.cancel_update_title,
                    ignoreUpdateCount);
            // Colouring starts at character 5 here, against 4 for the update header. The same end
            // rule applies: the last character stays uncoloured.
            viewCache.mHeaderText
                    .setText(setPartTextColor(title, 5, title.length() - 1, R.color.argb_ffff9900));
        } else {
            // Every other row hides the header, which is needed because a recycled view may have
            // shown one.
            viewCache.mHeader.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * 忽略app升级
     * 
     * @param app
     * @param viewCache
     */
    private void ignoreAppUpdating(final AppUpdateInfo app,
            final AppListItemViewCache viewCache) {
        // The confirmation dialog uses the transparent-background theme and is built on mContext.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.BgTransparentDialog);
        builder.setTitle(R.string.update_dialog_ignore_update_title);
        builder.setMessage(R.string.update_dialog_ignore_update_message);
        builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
            // On confirm, the row is folded and recorded as folded before the app is moved to the
            // ignore list. Cancel does nothing.
            public void onClick(DialogInterface dialog, int which) {
                // The view is folded directly and the map is updated too, so the fold survives a
                // rebind of this row.
                viewCache.mBottomActionPanel.setVisibility(View.GONE);
                viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
                mFoldStatus.put(app.getPackageName(), true);
                mUpdateAppManager.ignoreUpdate(mContext, app);
            }
        });
        builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Returns at once; the work happens only in the positive button's callback.
        builder.show();
    }

    /**
     * 分享app
     * 
     * @param app
     */
    private void shareApp(AppUpdateInfo app) {
        // Falls back to the third-party APK URL when the main one is null or empty.
        String url = app.getApk();
        if (TextUtils.isEmpty(url)) {
            url = app.getTpApk();
        }
        // The url may still be null or empty if both fields are. It is handed on as is.
        Utils.shareApp(mContext, app.getName(), url);
    }

    /**
     * 卸载app
     * 
     * @param app
     */
    private void unInstallApp(AppUpdateInfo app) {
        // 卸载
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        // ACTION_UNINSTALL_PACKAGE expects a "package:" URI naming the package.
        Uri packageUri = Uri.parse("package:" + app.getPackageName());
        intent.setData(packageUri);
        // Started through mContext without extra intent flags, so the context is expected to be
        // able to start activities.
        mContext.startActivity(intent);
    }

    /**
     * 升级列表中的全部app
     */
    private void startUpdateAllApp() {
        // Starts downloads in list order until it meets an app already downloaded (status 4). It
        // installs that one app and stops, so apps after it are left untouched. Apps already
        // downloading (status 1) are skipped rather than restarted.
        for (int i = 0; i < mNeedUpdateList.size(); i++) {
            AppUpdateInfo app = mNeedUpdateList.get(i);
            // Source tag uses a 1-based position. For example, index 0 gives "manage_update@1".
            String comeFrom = "manage_update@" + (i + 1);
            // 如果遇到等待安装的app，则安装它，并退出循环
            if (app.getUpdateStatus() == Constant.DownloadConstants.DONE) { // 下载完成
                // The handler is the one given to the constructor, and is null with the short
                // constructor.
                AndroidUtil.install(app, mContext, mHander, comeFrom);
                break;
            }
            if (app.getUpdateStatus() != Constant.DownloadConstants.START) {
                // Covers pending (2), paused (3), installing (5), not started (6) and any other
                // code. For example, the statuses [3, 1, 4, 2] start index 0, skip index 1,
                // install index 2 and stop.
                mDownloadLoaderManager.startDownLoad(mContext, app, comeFrom);
            }
        }
    }

    // 条目按钮点击事件
    class MyButtonOnClickListener implements View.OnClickListener {
        /**
         * The app, row position and view holder are captured at bind time. getView replaces this
         * listener on every rebind.
         */
        private AppUpdateInfo mApp;
        private AppListItemViewCache mViewCache;
        private int mPosition;
        private String mComeFrom;

        public MyButtonOnClickListener(AppUpdateInfo app, int position, AppListItemViewCache viewCache) {
            this.mApp = app;
            this.mViewCache = viewCache;
            this.mPosition = position;
            // The position is made 1-based for the source tag. For example, row 0 gives
            // "manage_update@1".
            mComeFrom = "manage_update@" + (mPosition + 1);
        }

        @Override
        public void onClick(View v) {
            // Tells the five shared targets apart by view id. Ids that match none of the branches
            // are ignored.
            if (v.getId() == R.id.actionOneContainer) {
                // 在忽略列表点单个按钮进行取消忽略操作
                if (mApp.getIsIgnored() == Constant.UpdateAppIgnored.IGNORED) {
                    mUpdateAppManager.cancelIgnoreUpdate(mContext, mApp);
                    mViewCache.mBottomActionPanel.setVisibility(View.GONE);
                    // 点击后状态变为折叠状态
                    mViewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
                    // The map is updated as well as the view, so the fold persists when the row is
                    // rebound.
                    mFoldStatus.put(mApp.getPackageName(), true);
                } else { // 进行下载操作
                    // Sets the pause icon and start text at once. notifyDataSetChanged then asks
                    // the list to rebind, and getView redraws this button from the model status,
                    // which the branches below may change in this same call.
                    mViewCache.mActionBtn.setBackgroundResource(R.drawable.pause);
                    mViewCache.mActionText.setText(R.string.download_status_start);
                    notifyDataSetChanged();
                    // An installed app opens; one that is installing (status 5) is left alone.
                    if (mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED) {
                        AndroidUtil.openApp(mApp.getPackageName(), mContext);
                    } else if (mApp.getUpdateStatus() != Constant.DownloadConstants.INSTALL) {
                        if (mApp.getUpdateStatus() == Constant.DownloadConstants.DONE) { // 下载完成
                            // Status 4 means the file is downloaded, so this installs it rather
                            // than downloading again.
                            AndroidUtil.install(mApp, mContext, mHander, mComeFrom);
                        } else if (mApp.getUpdateStatus() == Constant.DownloadConstants.START
                                || mApp.getUpdateStatus() == Constant.DownloadConstants.PENDING) {
                            // Marks the row paused (3) before stopping, so the next tap falls to
                            // startDownLoad and resumes. The update percent and size are copied
                            // into the download fields.
                            mApp.setUpdateStatus(Constant.DownloadConstants.PAUSE);
                            mApp.setDownLoadPercent(mApp.getUpdatePercent());
                            mApp.setDownloadSize(mApp.getUpdateSize());
                            mDownloadLoaderManager.stopDownload(mContext, mApp);
                        } else {
                            // Reached for paused (3), not started (6) and unknown codes. The same
                            // tag is used as for a batch start.
                            mDownloadLoaderManager.startDownLoad(mContext, mApp, mComeFrom);
                        }
                    }
                }
            } else if (v.getId() == R.id.list_item) {
                // 点击单个条目，折叠或展开它底部的操作条
                boolean isFold = false;
                // A missing entry counts as folded, so the first tap on a row expands it.
                if (mFoldStatus.get(mApp.getPackageName()) == null) {
                    isFold = true;
                } else {
                    // Unboxes the stored value. The null check above prevents a
                    // NullPointerException for rows never toggled.
                    isFold = mFoldStatus.get(mApp.getPackageName());
                }
                if (isFold) {
                    // Expanding records false, so getView keeps this row open when it is redrawn.
                    mViewCache.mBottomActionPanel.setVisibility(View.VISIBLE);
                    mViewCache.mFoldTagBtn.setBackgroundResource(R.drawable.up);
                    mFoldStatus.put(mApp.getPackageName(), false);
                    // 如果点中的是最后一项，需要使它界面上滚
                    if (mClickScrollListener != null && mPosition == getCount() - 1) {
                        // Only the last row asks the host to scroll, since its opened panel would
                        // otherwise fall below the visible list. Other rows open in place.
                        mClickScrollListener.onScrollToPosition(mPosition);
                    }
                } else {
                    mViewCache.mBottomActionPanel.setVisibility(View.GONE);
                    mViewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
                    // Collapsing records true, which getView treats the same as a missing entry.
                    mFoldStatus.put(mApp.getPackageName(), true);
                }
            } else if (v.getId() == R.id.bottom_action_left) {
                // Share, ignore and uninstall work on the captured app and do not check which list
                // it came from.
                shareApp(mApp);
            } else if (v.getId() == R.id.bottom_action_middle) {
                // The view holder is passed so the confirm callback can fold this row's panel.
                ignoreAppUpdating(mApp, mViewCache);
            } else if (v.getId() == R.id.bottom_action_right) {
                unInstallApp(mApp);
            }
        }
    }

    /**
     * Notified when the last row is expanded, so the host can scroll it into view.
     */
    public interface ClickScrollListener {
        /**
         * Receives the adapter position of the row that was just expanded.
         */
        public void onScrollToPosition(int position);
    }

    /**
     * Replaces any earlier listener. Passing null turns off the scroll request.
     */
    public void setClickScrollListener(ClickScrollListener l) {
        mClickScrollListener = l;
    }

    /**
     * Releases the bitmaps held by the image loader. Call this only once the list is no longer
     * shown.
     */
    public void onDestroy() {
        if (mAsyncImageLoader != null) {
            // Safe to call when the short constructor left the loader null, thanks to the check
            // above.
            mAsyncImageLoader.recycleBitmap();
        }
    }
}
