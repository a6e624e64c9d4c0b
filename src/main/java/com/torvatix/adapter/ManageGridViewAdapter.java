/*
 * Fills a five-cell management grid where each cell shows an icon and a caption and, on tap, opens
 * one of five list screens: download tasks, updates, installed apps, APK scan and starred apps.
 * The cell count comes from the icon array, while the captions come from a string array the caller
 * passes in through setManageTextList before the grid is drawn. getView builds or reuses a cell
 * and attaches its tap handler by position. refreshItem later updates the number badge on a cell
 * view that the caller passes back in.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.activity.ApkScanListActivity;
import com.torvatix.activity.DownloadTaskListActivity;
import com.torvatix.activity.InstalledAppListActivity;
import com.torvatix.activity.MyStarredAppActivity;
import com.torvatix.activity.UpdateListActivity;

public class ManageGridViewAdapter extends BaseAdapter {

    /**
     * Position codes for the tap switch. Each must equal the index of its icon in
     * mManageIconIdList, so position 0, the download icon, opens the download task list.
     */
    private static final int START_DOWNLOAD_TASK = 0;
    private static final int START_UPDATA_LIST = 1;
    private static final int START_INSTALLED = 2;
    private static final int START_APK_SCAN = 3;
    private static final int START_MY_FAVORITE = 4;

    private Context mContext;

    /**
     * The fixed icon order decides both the number of cells and which screen each position opens.
     */
    private int[] mManageIconIdList = { R.drawable.manage_download,
            R.drawable.manage_update, R.drawable.manage_setup,
            R.drawable.manage_scan, R.drawable.manage_fav };

    /**
     * Must be set before the first getView call and hold at least five entries, one caption per
     * icon index, or the caption lookup at bind time fails.
     */
    private String[] mManageTextList;

    public ManageGridViewAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mManageIconIdList.length;
    }

    @Override
    public Object getItem(int position) {
        // No item objects exist here; cells are identified by position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ManageGridViewCache cache;
        // A new cell is inflated only when the grid has no view to recycle. The holder stored in
        // the tag saves repeating findViewById when a view is reused.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.manage_activity_item, parent,false);
            cache = new ManageGridViewCache(view);
            view.setTag(cache);
        } else {
            cache = (ManageGridViewCache) view.getTag();
        }
        cache.manageIcon.setImageResource(mManageIconIdList[position]);
        // A fresh listener is set on every bind, so a recycled view always opens the screen for
        // its current position rather than the one it was first built for.
        cache.manageIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (position) {

                case START_DOWNLOAD_TASK:
                    Intent downloadIntent = new Intent(mContext,
                            DownloadTaskListActivity.class);
                    mContext.startActivity(downloadIntent);
                    break;

                case START_UPDATA_LIST:
                    Intent updateIntent = new Intent(mContext,
                            UpdateListActivity.class);
                    mContext.startActivity(updateIntent);
                    break;

                case START_INSTALLED:
                    Intent intent = new Intent(mContext,
                            InstalledAppListActivity.class);
                    mContext.startActivity(intent);
                    break;

                case START_APK_SCAN:
                    Intent ApkScanIntent = new Intent(mContext,
                            ApkScanListActivity.class);
                    mContext.startActivity(ApkScanIntent);
                    break;

                case START_MY_FAVORITE:
                    Intent myFavoriteIntent = new Intent(mContext,
                            MyStarredAppActivity.class);
                    mContext.startActivity(myFavoriteIntent);
                    break;

                default:
                    break;
                }

            }
        });
        cache.manageText.setText(mManageTextList[position]);

        return view;
    }

    public void setManageTextList(String[] manageTextList) {
        this.mManageTextList = manageTextList;
    }

    class ManageGridViewCache {
        private ImageView manageIcon;
        private ImageView numBg;
        private TextView num;
        private TextView manageText;

        public ManageGridViewCache(View view) {
            manageIcon = (ImageView) view.findViewById(R.id.manage_image);
            numBg=(ImageView) view.findViewById(R.id.num_bg);
            num=(TextView) view.findViewById(R.id.num);
            manageText = (TextView) view.findViewById(R.id.manage_text);
        }
    }
    /**
     * Shows the count on the cell's badge when it is above zero, and hides the badge and clears
     * the text otherwise. The view must be one built by this adapter, since a missing or foreign
     * tag makes the call return without change. The position argument is not read.
     */
    public void refreshItem(int postion, int count, View itemView) {
        final Object tag = itemView.getTag();
        if (tag == null || !(tag instanceof ManageGridViewCache))
            return;

        ManageGridViewCache cache = (ManageGridViewCache) tag;

        if (count > 0) {
            cache.num.setText(String.valueOf(count));
          cache.numBg.setVisibility(View.VISIBLE);
        } else {
           cache.numBg.setVisibility(View.GONE);
            cache.num.setText(null);
        }
    }

}
