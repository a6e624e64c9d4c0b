/*
 * Binds a list of App records to list rows that show name, rating, size, download count, icon and
 * an action button whose look and click behaviour follow each app's install and download state.
 * getView reuses inflated rows through a view holder kept in the row's tag, fills the text fields,
 * then calls updateDownloadState and asks the image loader for the icon. It falls back to a
 * default drawable when no bitmap comes back. A per-row click listener chooses between opening,
 * installing, starting or pausing, and refreshItem redraws one row's button after a state change.
 * onRecycleBitmap trims the icon cache around a scroll position, and onDestroy releases it.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class DefaultAppListAdapter extends BaseAdapter {

	public static final String TAG = "torvaTix";
	public static final String TAG_ADDITION = "AppListAdapter";

	private String mComeFrom;
	private Handler mHandler;
	private AsyncImageLoader mAsyncImageLoader;
	private Context mContext;
	private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager.getInstance();
	private ArrayList<App> mAppList;
	/**
	 * These three values are only stored and returned by their accessors; nothing else in this
	 * adapter reads them.
	 */
	private boolean isBusy = false;
	private int firstItem = 0;
	private int bottomItem = 0;
	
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
	
	/**
	 * Leaves the list, handler and image loader unset, so getCount and getView need the
	 * five-argument constructor to have been used.
	 */
	public DefaultAppListAdapter(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * comeFrom is kept as the prefix of the source string that each row's click listener builds.
	 */
	public DefaultAppListAdapter(Context mContext,
			ArrayList<App> mAppList, Handler handler,DataRequestManager dataRequester,String comeFrom) {
		
		this.mContext = mContext;
		this.mAppList = mAppList;
		this.mHandler = handler;
		mComeFrom = comeFrom;
		mAsyncImageLoader = new AsyncImageLoader(mContext, true);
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
		// The id is just the position, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AppListItemViewCache viewCache;
		App app = mAppList.get(position);
		
		// Rows are inflated only when no recycled view is offered, and the holder stored as the
		// tag saves repeated findViewById calls on reuse.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.app_list_item,parent,false);
			viewCache = new AppListItemViewCache(convertView);
			convertView.setTag(viewCache);
			
		} else {
			viewCache = (AppListItemViewCache) convertView.getTag();
		}
		
		viewCache.name.setText(app.getName());
		if(viewCache.rating!=null){			
			viewCache.rating.setRating(app.getStars());			
		}
		// A new listener is attached on every bind because a recycled row may now show a different
		// app and position.
		viewCache.actionContainer.setOnClickListener(new DownloadButtonOnClickListener(app,position,viewCache));
		// Treats the size as bytes: 5,242,880 / 1024 / 1024 gives "5.00 MB".
		viewCache.size.setText(String.format("%.2f MB", app.getSize() / 1024f / 1024f));
		viewCache.times.setText(Utils.getDownloadTimes(mContext, app.getDownloadTime()));

		updateDownloadState(app, viewCache);
		
		viewCache.icon.setTag(app.getIcon());
		
		IconPath iconPath = new IconPath();
		iconPath.setIconServerUrl(app.getIcon());
		iconPath.setTpIconServerUrl(app.getTpIcon());
		
		// When the loader has no bitmap to return now, the default icon is set so a recycled row
		// does not keep the previous app's image.
		Bitmap cachedImage = mAsyncImageLoader.getBitmap(mContext, viewCache.icon, iconPath,1);
		if(cachedImage == null) {
			viewCache.icon.setImageResource(R.drawable.ic_list_app_default);
		}
		
		return convertView;
	}

	//keep only the icons of 40 items around position (position - 10 -> position + 30).
	public void onRecycleBitmap(int position) {
		// Trimming happens only once the cache holds more than the loader's limit. The start is
		// clamped at zero and the window still spans 40 rows: position 5 keeps rows 0–39, position
		// 50 keeps 40–79, and the list size cuts the end short.
		if(mAsyncImageLoader != null && mAsyncImageLoader.getCacheNum() > AsyncImageLoader.MAX_CACHE_BITMAP_NUM) {
			int start = position - 10;
			if(start < 0) {
				start = 0;
			}
			int end = start + 40;
			ArrayList<String> cacheArrayList = new ArrayList<String>();
			for(int i = start; i < end && i < mAppList.size(); i++) {
				cacheArrayList.add(mAppList.get(i).getIcon());
			}
			mAsyncImageLoader.recycleBitmapByCacheArray(cacheArrayList);
		}
	}
	
	/**
	 * Releases every cached bitmap; call it when the list is torn down.
	 */
	public void onDestroy(){
		if(mAsyncImageLoader != null) {
			mAsyncImageLoader.recycleBitmap();
		}
	}
	
	/**
	 * download button click listener
	 */
	class DownloadButtonOnClickListener implements View.OnClickListener {
		
		private App mApp;
		private String comeFrom = "";
		
		/**
		 * Builds the source tag from the prefix, a type label and the 1-based position. For
		 * example, prefix "home", app type 1 and position 2 give "home,game_category@3"; any type
		 * other than 0, 1 or 2 gets the plain "category" label.
		 */
		public DownloadButtonOnClickListener(App app,int position,AppListItemViewCache viewCache) {
			
			mApp = app;
			if(mApp.getAppType() == 0){
				comeFrom = mComeFrom+",app_category@"+(position+1);
			} else if(mApp.getAppType() == 1){
				comeFrom = mComeFrom+",game_category@"+(position+1);
			} else if(mApp.getAppType() == 2){
				comeFrom = mComeFrom+",ebook_category@"+(position+1);
			} else {
				comeFrom = mComeFrom+",category@"+(position+1);
			}
		}

		@Override
		public void onClick(View v) {
			// The first test matches the one in updateDownloadState, so a row labelled "installed"
			// opens the app. Otherwise the download status decides: INSTALL does nothing, DONE
			// installs, START or PENDING pauses, and any other status starts a download.
			if(mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(mApp.getPackageName())) {
				AndroidUtil.openApp(mApp.getPackageName(), mContext);
			} else {
				if(mApp.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
					//正在安装中不能点击
				} else if(mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) {
					AndroidUtil.install(mApp, mContext,mHandler,comeFrom);
				} else if(mApp.getDownloadStatus() != Constant.DownloadConstants.START && mApp.getDownloadStatus() != Constant.DownloadConstants.PENDING) {
					mDownloadLoaderManager.startDownLoad(mContext, mApp,comeFrom);
				} else {
					// running or pending: pause the download
					mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
					// The model is marked PAUSE before stopDownload runs, so the App already reads
					// paused when the stop call receives it.
					mDownloadLoaderManager.stopDownload(mContext, mApp);
				}
			}
		}

	}
	
	/**
	 * Must stay in step with the branches in onClick so the button label and background match what
	 * a click will do.
	 */
	private void updateDownloadState(App app, AppListItemViewCache viewCache) {
		
		//更新 action 按钮的文字和背景
		if(app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED && !UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
			viewCache.action.setBackgroundResource(R.drawable.open);
			viewCache.action_text.setText(R.string.package_status_installed);
			return;
		}
		
		switch (app.getDownloadStatus()) {
		
		case Constant.DownloadConstants.START: // running
			viewCache.action.setBackgroundResource(R.drawable.pause);
			// While running, the label shows progress, for example "42%".
			viewCache.action_text.setText(app.getDownLoadPercent() + "%");
			break;
			
		case Constant.DownloadConstants.PENDING: // pending
			viewCache.action_text.setText(R.string.download_status_pending);
			viewCache.action.setBackgroundResource(R.drawable.download_pending);
			break;
			
		case Constant.DownloadConstants.PAUSE: // paused
			viewCache.action.setBackgroundResource(R.drawable.download_continue);
			viewCache.action_text.setText(R.string.download_status_pause);
			break;
			
		case Constant.DownloadConstants.DONE: // downloaded
			viewCache.action.setBackgroundResource(R.drawable.setup);
			viewCache.action_text.setText(R.string.download_status_done);
			break;
		case Constant.DownloadConstants.INSTALL: // installing
			viewCache.action.setBackgroundResource(R.drawable.setup);
			viewCache.action_text.setText(R.string.download_status_installing);
			break;
		case Constant.DownloadConstants.NO:
			// Only a not-yet-downloaded app that has an update available gets the update button.
			if(UpdateAppManager.getInstance().isAppUpdate(app.getPackageName())) {
				viewCache.action.setBackgroundResource(R.drawable.update);
				viewCache.action_text.setText(R.string.update_status_no);
			} else {
				viewCache.action.setBackgroundResource(R.drawable.download);
				viewCache.action_text.setText(R.string.download_status_no);
			}
			break;
		// Any unrecognised status is drawn like a plain not-downloaded app.
		default:
			viewCache.action.setBackgroundResource(R.drawable.download);
			viewCache.action_text.setText(R.string.download_status_no);
			break;
		}
	}

	/**
	 * View holder built once per inflated row. Of its fields, getView checks only rating for null,
	 * so every other id must exist in app_list_item.
	 */
	class AppListItemViewCache {

		private BaseImageView icon;
		private TextView name;
		private TextView size;
		private RatingBar rating;
		private Button action;
		private TextView action_text;
		private TextView times;
		private View actionContainer;

		public AppListItemViewCache(View view) {

			icon = (BaseImageView) view.findViewById(R.id.icon);
			name = (TextView) view.findViewById(R.id.name);
			size = (TextView) view.findViewById(R.id.size);
			rating = (RatingBar) view.findViewById(R.id.rank_ratingbar);
			action = (Button) view.findViewById(R.id.action);
			action_text = (TextView) view.findViewById(R.id.action_text);
			times = (TextView) view.findViewById(R.id.download_times);
			actionContainer = view.findViewById(R.id.actionContainer);
		}
	}
	
	/**
	 * Redraws only the action button of a row already bound by getView, leaving name, size and
	 * icon untouched. A null app, null view or a view without a holder tag is ignored.
	 */
	public void refreshItem(App app, View view) {
		if(view != null && app != null) {
			AppListItemViewCache appViewCache = (AppListItemViewCache) view.getTag();
			if(appViewCache != null) {
				updateDownloadState(app, appViewCache);
			}
		}
	}
}
