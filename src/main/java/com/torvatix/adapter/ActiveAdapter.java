/*
 * Binds a list of Active records to list rows, one row per record. getView reuses recycled rows
 * through a view cache kept in the row's tag, then fills in the title, icon, scan count and update
 * time. The icon is requested from AsyncImageLoader, and a default banner background is used when
 * no bitmap comes back. The scan count and update time are formatted into string resources, and
 * the value part of each is recolored. destroy() hands bitmap cleanup to the loader, so the owner
 * calls it once the list is no longer shown.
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
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Active;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;
import java.util.List;

public class ActiveAdapter extends BaseAdapter {

	private Context mContext;
	private List<Active> mActiveList;
	private Handler mHandler;
	private AsyncImageLoader mAsyncImageLoader;

	public ActiveAdapter(Context context, ArrayList<Active> activeList,
			Handler handler, DataRequestManager requester) {
		mContext = context;
		mActiveList = activeList;
		mHandler = handler;
		// The loader belongs to this adapter and is released only through destroy().
		mAsyncImageLoader = new AsyncImageLoader(mContext, true);
	}

	public void destroy() {
		mAsyncImageLoader.recycleBitmap();
	}

	@Override
	public int getCount() {
		return mActiveList.size();
	}

	@Override
	public Object getItem(int position) {
		return mActiveList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Active activeItem = mActiveList.get(position);
		ActiveListItemViewCache viewCache;
		// A null convertView means a fresh row, so the layout is inflated and a view cache is
		// pinned to its tag; recycled rows read that cache back instead of repeating findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.active_listview_item, parent, false);
			viewCache = new ActiveListItemViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ActiveListItemViewCache) convertView.getTag();
		}
		// An empty title empties the text view, so a recycled row drops the title it showed before.
		if (!TextUtils.isEmpty(activeItem.getTitle()))
			viewCache.name.setText(activeItem.getTitle());
		else
			viewCache.name.setText("");

		// The icon view is tagged with the icon URL before the load request, and a null result
		// from getBitmap leaves the default banner as the background.
		viewCache.icon.setTag(activeItem.getIcon());
		IconPath icon = new IconPath();
		icon.setIconServerUrl(activeItem.getIcon());

		Bitmap bitmapIcon = mAsyncImageLoader.getBitmap(mContext, viewCache.icon, icon,
				2);
		if (bitmapIcon == null)
			Utils.setViewBackground(mContext, viewCache.icon,
					R.drawable.banner_default, 2);

		String scanNum = mContext.getResources().getString(R.string.active_scan_num);
		// A missing scan count is replaced by fixed text, so the formatted string never has an
		// empty value.
		if(TextUtils.isEmpty(activeItem.getScanNum())) {
			scanNum = String.format(scanNum, "656789");
			} else {
				scanNum = String.format(scanNum, activeItem.getScanNum());
		}
		// Color runs from just past the first full-width colon to the end; with no colon, indexOf
		// gives -1, so the start is 0 and the whole string is colored.
		Utils.setColorForPartText(viewCache.scanNum, 
				scanNum,scanNum.indexOf("：")+1,scanNum.length(),
				mContext.getResources().getColor(R.color.argb_ff1785d7));
        
        
		String updateTime = mContext.getResources().getString(R.string.active_update_time);
		if(TextUtils.isEmpty(activeItem.getUpdateTime())) {
			updateTime = String.format(updateTime, "2014.03.02");
			} else {
				updateTime = String.format(updateTime, activeItem.getUpdateTime());
		}
		Utils.setColorForPartText(viewCache.updateTime,
				updateTime,updateTime.indexOf("：")+1,updateTime.length(),
				mContext.getResources().getColor(R.color.argb_ff1785d7));

		return convertView;
	}

	class ActiveListItemViewCache {
		private BaseImageView icon;
		private TextView name,scanNum,updateTime;

		public ActiveListItemViewCache(View view) {
			icon = (BaseImageView) view.findViewById(R.id.active_icon);
			name = (TextView) view.findViewById(R.id.active_name);
			scanNum = (TextView) view.findViewById(R.id.scan_num);
			updateTime = (TextView) view.findViewById(R.id.update_time);
		}
	}
}
