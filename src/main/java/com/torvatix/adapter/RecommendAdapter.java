/*
 * Lays out a list of apps two per row for a ListView and hands the look and binding of each app to
 * a GeneralAppListAdapter built over the same ArrayList. getCount halves the app count. getView
 * inflates or reuses a row, asks the cell adapter for the view of app 2r or 2r+1 and puts it into
 * the matching cell, and gives each cell a click listener that opens AppDetailActivity for its
 * app. The list is shared by reference, so the caller's changes show on the next bind. This class
 * stores the busy flag and the first and bottom items but never reads them itself.
 */
package com.torvatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torvatix.R;
import com.torvatix.activity.AppDetailActivity;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;

import java.util.ArrayList;

/**
 * 两个应用一行的列表adapter（首页精选列表、相关应用）。
 * Row r shows apps 2r and 2r+1. Its direct children 0 and 1 are the two cells; each cell holds one
 * row of a GeneralAppListAdapter over the same list, which binds the app and its download button.
 */
public class RecommendAdapter extends BaseAdapter {

    private Context mContext;

    private ArrayList<App> mAppList;

    /**
     * Binds each cell with its own context and handler.
     */
    private GeneralAppListAdapter mCellAdapter;

    private boolean isBusy = false;

    private int firstItem = 0;

    private int bottomItem = 0;

    private String pageType;

    public RecommendAdapter(Context context, ArrayList<App> appList, Handler handler,
            DataRequestManager dataRequestManager) {
        mContext = context;
        mAppList = appList;
        mCellAdapter = new GeneralAppListAdapter(context, appList, handler, dataRequestManager, false);
    }

    /**
     * Sets the handler and the activity that the cells hand to their clicks.
     */
    public void updateHandle(Handler handler, Activity activity) {
        // The activity replaces the context, so later inflation and detail-page starts use it.
        mContext = activity;
        mCellAdapter.updateHandle(activity, handler);
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
        mCellAdapter.setPageType(pageType);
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
        // Rounds up: 5 apps give (5 + 1) / 2 = 3 rows, the last with one app, and an empty list
        // gives 0.
        return (mAppList.size() + 1) / 2;
    }

    /**
     * The first app of the row.
     */
    @Override
    public Object getItem(int position) {
        // Row 2 returns app 4. The row's second app is never returned here.
        return mAppList.get(position * 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row = (ViewGroup) convertView;
        if (row == null) {
            // The row layout must have two ViewGroup children, which the loop reads by index 0 and
            // 1.
            row = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.recommend_list_row, parent, false);
        }
        for (int column = 0; column < 2; column++) {
            ViewGroup cell = (ViewGroup) row.getChildAt(column);
            int index = position * 2 + column;
            if (index >= mAppList.size()) {
                // 奇数个应用时第二格保留位置但不显示
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            // The cell's single child is passed as convertView, so the cell adapter can rebind it
            // instead of inflating a new one.
            View oldItem = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
            View item = mCellAdapter.getView(index, oldItem, cell);
            // The old child is swapped out only when the cell adapter returned a different view,
            // so each cell always holds exactly one child.
            if (item != oldItem) {
                cell.removeAllViews();
                cell.addView(item);
            }
            // A new listener is set on every bind because a reused view may now show a different
            // app; row 3, column 1 gets index 7.
            item.setOnClickListener(new CellOnClickListener(index));
            cell.setVisibility(View.VISIBLE);
        }
        return row;
    }

    /**
     * Redraws the download button of one cell, row.getChildAt(column).
     */
    public void refreshItem(App app, View cell) {
        if (cell instanceof ViewGroup && ((ViewGroup) cell).getChildCount() > 0) {
            mCellAdapter.refreshItem(app, ((ViewGroup) cell).getChildAt(0));
        }
    }

    /**
     * row is the first visible list position, which counts the header row of the home list.
     */
    public void onRecycleBitmap(int row) {
        // Converts a list row to an app index, taking one off for the header: row 3 gives (3 - 1)
        // * 2 = 4.
        mCellAdapter.onRecycleBitmap((row - 1) * 2);
    }

    /**
     * Releases the icon bitmaps. The adapter stays usable: the next bind loads the icons again.
     */
    public void destroy() {
        mCellAdapter.onDestroy();
    }

    /**
     * 点击应用进入详情页
     */
    class CellOnClickListener implements View.OnClickListener {

        private int mIndex;

        public CellOnClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            // The index is fixed at bind time. The list may have shrunk since then, so an index
            // that is now out of range is ignored instead of read.
            if (mIndex >= mAppList.size()) {
                return;
            }
            Intent intent = new Intent(mContext, AppDetailActivity.class);
            intent.putExtra("app", mAppList.get(mIndex));
            // Holds the page type and a 1-based position: index 4 gives "<pageType>@5", and a page
            // type that was never set gives "null@5".
            intent.putExtra("come_from", pageType + "@" + (mIndex + 1));
            mContext.startActivity(intent);
        }
    }
}
