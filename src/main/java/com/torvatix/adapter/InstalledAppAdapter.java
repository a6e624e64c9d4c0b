/*
 * Lists installed packages from ApkInfo records, each row with a panel of extra actions that opens
 * and closes on a tap. getView reuses rows through a holder kept in the row's tag, fills icon,
 * name, size and version, and wires the clickable parts to one MyButtonOnClickListener per bind,
 * which tells them apart by view id. Fold state lives in mFoldStatus keyed by package name, so it
 * outlives row recycling and is reapplied on each bind. Row actions open the app, open the system
 * app-details screen or start the system uninstall screen. Expanding the last row calls an
 * optional ClickScrollListener.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.model.ApkInfo;
import com.torvatix.utils.AndroidUtil;

import java.util.HashMap;
import java.util.List;

/***
 * 当前已安装应用适配的adapter
 * 
 */
public class InstalledAppAdapter extends BaseAdapter {

    private Context mContext;

    private List<ApkInfo> mApkInfoList;

    /**
     * Maps a package name to its folded flag; only list_item clicks write it, and getView reads it
     * to restore each row's panel.
     */
    private HashMap<String, Boolean> mFoldStatus;

    /**
     * Optional; set through setClickScrollListener and may stay null.
     */
    private ClickScrollListener mClickScrollListener;

    /**
     * 
     * @param context
     * @param list
     * @param handler
     */
    public InstalledAppAdapter(Context context, List<ApkInfo> list, Handler handler) {
        // The list is kept by reference, not copied; fold state starts empty, so every row begins
        // folded.
        mContext = context;
        mApkInfoList = list;
        mFoldStatus = new HashMap<String, Boolean>();
    }

    @Override
    public int getCount() {
        return mApkInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mApkInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApkListItemViewCache viewCache;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.installed_apk_list_item, parent, false);
            viewCache = new ApkListItemViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ApkListItemViewCache) convertView.getTag();
        }
        // A recycled view whose tag holds no holder is swapped for a freshly inflated row, so the
        // field access below never meets a null holder.
        if (viewCache == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.installed_apk_list_item, parent, false);
            viewCache = new ApkListItemViewCache(convertView);
            convertView.setTag(viewCache);
        }
        // A missing list, an out-of-range position or a null entry returns the row without binding
        // it.
        if (mApkInfoList == null || position >= mApkInfoList.size() || mApkInfoList.get(position) == null) {
            return convertView;
        }
        final ApkInfo apkinfo = mApkInfoList.get(position);
        MyButtonOnClickListener myClickListener = new MyButtonOnClickListener(apkinfo, position, viewCache);
        viewCache.mIcon.setImageDrawable(apkinfo.getIcon());
        viewCache.mName.setText(apkinfo.getName());
        // Bytes become megabytes with two decimals, e.g. 1572864 bytes shows 1.50MB.
        viewCache.mSize.setText(String.format("%.2fMB", apkinfo.getSize() / 1024.0f / 1024.0f));
        // A null or empty version name shows 1.0.
        if (TextUtils.isEmpty(apkinfo.getVersionName())) {
            viewCache.mVersion.setText("1.0");
        } else {
            viewCache.mVersion.setText(apkinfo.getVersionName());
        }
        viewCache.mUninstallBtn.setBackgroundResource(R.drawable.uninstall);
        // System apps get the cannot-uninstall label, and their uninstall area is made unclickable
        // further down.
        viewCache.mUninstallText.setText(apkinfo.getIsSystemApp() ? R.string.can_not_uninstall : R.string.uninstall);
        viewCache.mFoldTagView.setVisibility(View.VISIBLE);
        viewCache.mBottomActionLeft.setVisibility(View.VISIBLE);
        viewCache.mBottomBtnLeft.setBackgroundResource(R.drawable.open_extends);
        viewCache.mBottomTextLeft.setText(R.string.draweropen);
        viewCache.mBottomActionMiddle.setVisibility(View.GONE);
        viewCache.mBottomActionRight.setVisibility(View.VISIBLE);
        // The right-hand label follows where the package is installed: external storage offers
        // moving to memory, otherwise moving to the card. The click on that area opens the
        // app-details screen.
        if (AndroidUtil.isAppInstalledExternal(mContext, apkinfo.getPackageName())) {
            viewCache.mBottomBtnRight.setBackgroundResource(R.drawable.mobile);
            viewCache.mBottomTextRight.setText(R.string.move_to_memory);
        } else {
            viewCache.mBottomBtnRight.setBackgroundResource(R.drawable.sdcard);
            viewCache.mBottomTextRight.setText(R.string.move_to_sdcard);
        }
        viewCache.mBottomActionLeft.setOnClickListener(myClickListener);
        // true是可以启动移动apk true is move
        if (apkinfo.getIsCanMove()) {
            // Movable apps get the normal background and the shared listener. For all others the
            // listener is cleared so a recycled row does not keep the previous app's action.
            viewCache.mBottomActionRight.setBackgroundResource(R.drawable.button_in_list_bg_normal);
            viewCache.mBottomActionRight.setOnClickListener(myClickListener);
        } else {
            viewCache.mBottomActionRight.setBackgroundResource(R.drawable.footerblackbg);
            viewCache.mBottomActionRight.setOnClickListener(null);
        }
        viewCache.mListItemClickArea.setOnClickListener(myClickListener);
        viewCache.mActionOneView.setOnClickListener(myClickListener);
        // 是否折叠的问题
        if (mFoldStatus.containsKey(apkinfo.getPackageName())) {
            if (mFoldStatus.get(apkinfo.getPackageName()) == false) {
                viewCache.mBottomActionPanel.setVisibility(View.VISIBLE);
                viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.up);
            } else {
                viewCache.mBottomActionPanel.setVisibility(View.GONE);
                viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
            }
        } else {
            viewCache.mBottomActionPanel.setVisibility(View.GONE);
            viewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
        }
        // This must come after setOnClickListener on the same view, because Android makes a view
        // clickable when a listener is set, which would undo an earlier setClickable(false).
        if (apkinfo.getIsSystemApp()) {
            viewCache.mActionOneView.setClickable(false);
        } else {
            viewCache.mActionOneView.setClickable(true);
        }
        return convertView;
    }

    /**
     * 打开安装好的应用
     * 
     * @param apkinfo
     */
    private void openInstallApk(ApkInfo apkinfo) {
        AndroidUtil.openApp(apkinfo.getPackageName(), mContext);
    }

    /**
     * 卸载指定包名的程序
     * 
     * @param apkinfo
     */
    private void unInstallApp(ApkInfo apkinfo) {
        // Starts the system uninstall screen for the package, addressed as a package: URI; the
        // user confirms there.
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        Uri packageUri = Uri.parse("package:" + apkinfo.getPackageName());
        intent.setData(packageUri);
        mContext.startActivity(intent);
    }

    /**
     * mean of button on item is click
     * 
     */
    class MyButtonOnClickListener implements View.OnClickListener {
        /**
         * Captures the app, its position and the holder of the row bound when the listener was
         * made, so fold changes update that row's views directly.
         */
        private ApkInfo mApkInfo;

        private ApkListItemViewCache mViewCache;

        private int mPosition;

        public MyButtonOnClickListener(ApkInfo apkinfo, int position, ApkListItemViewCache viewCache) {
            this.mApkInfo = apkinfo;
            this.mPosition = position;
            this.mViewCache = viewCache;
        }

        public void onClick(View v) {
            // One listener serves four views and branches on the clicked view's id; any other id
            // does nothing.
            switch (v.getId()) {
                case R.id.bottom_action_left:
                    openInstallApk(mApkInfo);
                    break;
                case R.id.bottom_action_right:
                    String packageName = mApkInfo.getPackageName();
                    // Opens the system settings page for this package. FLAG_ACTIVITY_NEW_TASK
                    // allows the start from a non-activity context, and
                    // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the page out of the recent-tasks
                    // list.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", packageName, null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    mContext.startActivity(intent);
                    break;
                case R.id.actionOneContainer:
                    unInstallApp(mApkInfo);
                    break;
                case R.id.list_item:
                    // No entry counts as folded, so the first tap on a row expands it. The flag is
                    // then inverted: expanding stores false and folding stores true.
                    boolean isFold = false;
                    if (mFoldStatus.get(mApkInfo.getPackageName()) == null) {
                        isFold = true;
                    } else {
                        isFold = mFoldStatus.get(mApkInfo.getPackageName());
                    }
                    if (isFold) {
                        mViewCache.mBottomActionPanel.setVisibility(View.VISIBLE);
                        mViewCache.mFoldTagBtn.setBackgroundResource(R.drawable.up);
                        mFoldStatus.put(mApkInfo.getPackageName(), false);
                        // Only expanding the last row calls the scroll listener: with 8 rows, a
                        // tap on position 7 passes 7 to onScrollToPosition.
                        if (mClickScrollListener != null && mPosition == (getCount() - 1)) {
                            mClickScrollListener.onScrollToPosition(mPosition);
                        }
                    } else {
                        mViewCache.mBottomActionPanel.setVisibility(View.GONE);
                        mViewCache.mFoldTagBtn.setBackgroundResource(R.drawable.down);
                        mFoldStatus.put(mApkInfo.getPackageName(), true);
                    }
                    break;
            }
        }
    }

    /**
     * item cache view
     * 
     */
    class ApkListItemViewCache {
        private ImageView mIcon;

        private TextView mName;

        private TextView mSize;

        private TextView mVersion;

        private Button mUninstallBtn;

        private TextView mUninstallText;

        private View mActionOneView;

        private View mFoldTagView;

        private Button mFoldTagBtn;

        private View mListItemClickArea;

        private View mBottomActionPanel;

        private View mBottomActionLeft;

        private Button mBottomBtnLeft;

        private TextView mBottomTextLeft;

        private View mBottomActionMiddle;

        private View mBottomActionRight;

        private Button mBottomBtnRight;

        private TextView mBottomTextRight;

        /**
         * Looks up every child view once, when the row is inflated; getView and the click listener
         * then use these references.
         */
        public ApkListItemViewCache(View view) {
            mIcon = (ImageView) view.findViewById(R.id.icon);
            mName = (TextView) view.findViewById(R.id.name);
            mSize = (TextView) view.findViewById(R.id.size);
            mVersion = (TextView) view.findViewById(R.id.version);
            mUninstallBtn = (Button) view.findViewById(R.id.actionOne);
            mUninstallText = (TextView) view.findViewById(R.id.actionOne_text);
            mActionOneView = view.findViewById(R.id.actionOneContainer);
            mFoldTagView = view.findViewById(R.id.fold_tag);
            mFoldTagBtn = (Button) view.findViewById(R.id.fold_tag_btn);
            mListItemClickArea = view.findViewById(R.id.list_item);
            mBottomActionPanel = view.findViewById(R.id.bottom_action_panel);
            mBottomActionLeft = view.findViewById(R.id.bottom_action_left);
            mBottomBtnLeft = (Button) view.findViewById(R.id.bottom_btn_left);
            mBottomTextLeft = (TextView) view.findViewById(R.id.bottom_text_left);
            mBottomActionMiddle = view.findViewById(R.id.bottom_action_middle);
            mBottomActionRight = view.findViewById(R.id.bottom_action_right);
            mBottomBtnRight = (Button) view.findViewById(R.id.bottom_btn_right);
            mBottomTextRight = (TextView) view.findViewById(R.id.bottom_text_right);
        }
    }

    /**
     * Called only from a list_item click, with the last row's position, after that row's panel is
     * expanded.
     */
    public interface ClickScrollListener {
        void onScrollToPosition(int position);
    }

    public void setClickScrollListener(ClickScrollListener listener) {
        // Passing null stops the callbacks, since the listener is checked for null before each
        // call.
        this.mClickScrollListener = listener;
    }
}
