/*
 * Binds a ranked list of App entries into book rows that show the name, a cleaned HTML summary,
 * the category, a 1-based rank badge, the size in MB, an optional tag image, an icon and an action
 * button whose image and label follow the install and download state. getView reuses rows through
 * a holder stored in each row's tag and gives every row its own click listener, which opens,
 * installs, pauses or starts a download through shared managers. Icons load through an
 * AsyncImageLoader made by the four-argument constructor. onRecycleBitmap trims that loader's
 * cache around the scroll position, and onDestroy releases it.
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
import com.torvatix.utils.Utils;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;

public class RankBookAdapter extends GeneralAppListAdapter {

	public static final String TAG = "torvaTix";
	public static final String TAG_ADDITION = RankBookAdapter.class
			.getSimpleName();
	private DownloadLoaderManager mDownloadLoaderManager = DownloadLoaderManager
			.getInstance();
	private Context mContext;
	private ArrayList<App> mAppList;
	private Handler mHandler;
	/**
	 * Scroll-state values (busy flag, first and bottom visible item) are only stored and returned
	 * through the overridden accessors; nothing in this adapter reads them itself.
	 */
	private boolean isBusy = false;
	private int firstItem = 0;
	private int bottomItem = 0;
	private AsyncImageLoader mAsyncImageLoader;

	@Override
	public void setFirstItem(int n) {
		firstItem = n;
	}

	@Override
	public int getFirstItem() {
		return firstItem;
	}

	@Override
	public void setBottomItem(int n) {
		bottomItem = n;
	}

	@Override
	public int getBottomItem() {
		return bottomItem;
	}

	@Override
	public void setIsBusy(boolean isbusy) {
		isBusy = isbusy;
	}

	@Override
	public boolean getIsBusy() {
		return isBusy;
	}

	public RankBookAdapter(Context context, ArrayList<App> appList,
			Handler handler, DataRequestManager dataRequest) {
		super(context, appList, handler, dataRequest, true);
		mContext = context;
		mAppList = appList;
		mHandler = handler;
		// The icon loader is owned by this adapter; onRecycleBitmap and onDestroy both check it
		// for null before using it.
		mAsyncImageLoader = new AsyncImageLoader(mContext, true);
	}

	public RankBookAdapter(Context context) {
		super(context);

		mContext = context;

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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// position must lie within mAppList, since the row data is read directly from it.
		final App app = mAppList.get(position);
		AppListItemViewCache cache = null;
		// A fresh row is inflated and gets a new holder stored as its tag, while a recycled row
		// gets its holder back; because of that reuse, every field below is set for each bind so
		// that no value from a previous app stays visible.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.rank_book_list_item, parent, false);
			cache = new AppListItemViewCache(convertView);
			convertView.setTag(cache);
		} else {
			cache = (AppListItemViewCache) convertView.getTag();
		}

		cache.name.setText(app.getName());
		if (!TextUtils.isEmpty(app.getDescription())) {
			// Removes <br> tags and empty "<p>&nbsp;</p>" paragraphs before HTML parsing, so the
			// summary has no blank lines; an empty or null description clears the text instead.
			String text = app.getDescription()
					.replace("<br>", "")
					.replace("<p>&nbsp;</p>",
							"");
			cache.bookContent.setText(Html.fromHtml(text));
		} else {
			cache.bookContent.setText("");
		}
		if (!TextUtils.isEmpty(app.getAppCategories())) {
			cache.bookType.setText(app.getAppCategories());
		} else {
			cache.bookType.setText("");
		}

		// Positions 0 to 2, shown as ranks 1 to 3, get the highlighted badge and white text; all
		// later rows get the plain badge and grey text.
		if (position <= 2) {
			cache.number.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.ic_app_number_bg));
			cache.number.setTextColor(mContext.getResources().getColor(
					R.color.rank_text_white));
		} else {
			cache.number.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.other));
			cache.number.setTextColor(mContext.getResources().getColor(
					R.color.rank_text_898989));
		}
		// The rank is 1-based, so position 0 shows "1" and position 9 shows "10".
		cache.number.setText(position + 1 + "");
		if (!TextUtils.isEmpty(app.getTag())) {
			// A tag that maps to no positive resource id hides the tag image, the same as an empty
			// tag does.
			final int resid = Utils.getAppTagId(app.getTag());
			if (resid > 0) {
				cache.tag.setBackgroundResource(resid);
				cache.tag.setVisibility(View.VISIBLE);
			} else {
				cache.tag.setVisibility(View.GONE);
			}
		} else {
			cache.tag.setVisibility(View.GONE);
		}
		cache.actionContainer
				.setOnClickListener(new DownloadButtonOnClickListener(app,
						position, cache));
		// The size is in bytes; for example, 3145728 / 1024 / 1024 gives "3.00 MB".
		cache.size.setText(String.format("%.2f MB",
				app.getSize() / 1024f / 1024f));
		// An installed app with no pending update shows the open state; every other case is chosen
		// by its download status.
		if (app.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED
				&& !UpdateAppManager.getInstance().isAppUpdate(
						app.getPackageName())) {
			cache.action.setBackgroundResource(R.drawable.open);
			cache.action_text.setText(R.string.package_status_installed);
		} else {
			// Status values not listed here also end in the default download state.
			switch (app.getDownloadStatus()) {
			case Constant.DownloadConstants.START:
				cache.action.setBackgroundResource(R.drawable.pause);
				cache.action_text.setText(app.getDownLoadPercent() + "%");
				break;
			case Constant.DownloadConstants.PENDING:
				cache.action.setBackgroundResource(R.drawable.download_pending);
				cache.action_text.setText(R.string.download_status_pending);
				break;
			case Constant.DownloadConstants.PAUSE:
				cache.action.setBackgroundResource(R.drawable.download_continue);
				cache.action_text.setText(R.string.download_status_pause);
				break;
			case Constant.DownloadConstants.DONE:
				cache.action.setBackgroundResource(R.drawable.setup);
				cache.action_text.setText(R.string.download_status_done);
				break;
			case Constant.DownloadConstants.INSTALL:
				cache.action.setBackgroundResource(R.drawable.setup);
				cache.action_text.setText(R.string.download_status_installing);
				break;
			case Constant.DownloadConstants.NO:
				if (UpdateAppManager.getInstance().isAppUpdate(
						app.getPackageName())) {
					cache.action.setBackgroundResource(R.drawable.update);
					cache.action_text.setText(R.string.update_status_no);
					break;
				}
				// not an update: show the plain download state
			default:
				cache.action.setBackgroundResource(R.drawable.download);
				cache.action_text.setText(R.string.download_status_no);
				break;
			}

		}

		cache.icon.setTag(app.getIcon());
		IconPath iconPath = new IconPath();// 设置appIcon的路径
		iconPath.setIconServerUrl(app.getIcon());
		iconPath.setTpIconServerUrl(app.getTpIcon());

		// When the loader returns no bitmap, the row shows the default icon, which also covers any
		// icon left over from a recycled row.
		Bitmap appIcon = mAsyncImageLoader.getBitmap(mContext, cache.icon,
				iconPath, 1);
		if (appIcon == null) {

			cache.icon.setImageResource(R.drawable.ic_list_app_default);
		}

		return convertView;
	}

	/**
	 * Holds the child views of a row, looked up once when the row is inflated and reused on every
	 * later bind.
	 */
	class AppListItemViewCache extends
			GeneralAppListAdapter.AppListItemViewCache {

		private BaseImageView icon;
		private TextView name;
		private TextView size;// 添加书本大小控件
		private ImageView action;
		private TextView action_text;
		private View actionContainer;
		private TextView number;
		// 书本简介
		private TextView bookContent;
		// 书本类型
		private TextView bookType;
		private ImageView tag;

		public AppListItemViewCache(View view) {
			super(view);
			icon = (BaseImageView) view.findViewById(R.id.icon);
			name = (TextView) view.findViewById(R.id.name);
			size = (TextView) view.findViewById(R.id.size);
			action = (ImageView) view.findViewById(R.id.action);
			action_text = (TextView) view.findViewById(R.id.action_text);
			actionContainer = view.findViewById(R.id.actionContainer);
			number = (TextView) view.findViewById(R.id.ranking_number);
			bookContent = (TextView) view.findViewById(R.id.book_content);
			bookType = (TextView) view.findViewById(R.id.book_type);
			tag = (ImageView) view.findViewById(R.id.app_tag);
		}
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	/**
	 * A new listener is built on each bind with that row's app and position, so mComeFrom records
	 * the 1-based rank; for example, position 4 gives "ebook_ranking@5".
	 */
	class DownloadButtonOnClickListener implements View.OnClickListener {

		private App mApp;
		private AppListItemViewCache mViewCache;
		private int mPosition;
		private String mComeFrom;

		public DownloadButtonOnClickListener(App app, int position,
				AppListItemViewCache cache) {
			super();
			this.mApp = app;
			this.mViewCache = cache;
			this.mPosition = position;
			mComeFrom = "ebook_ranking@"
					+ (mPosition + 1);
		}

		@Override
		public void onClick(View v) {
			// The button changes at once to the pause image and current percent, and
			// notifyDataSetChanged then asks the list to rebind its rows from the app state.
			mViewCache.action.setBackgroundResource(R.drawable.ic_app_pause);
			mViewCache.action_text.setText(mApp.getDownLoadPercent() + "%");
			notifyDataSetChanged();
			// This uses the same test as getView, so an installed app without an update is opened
			// instead of downloaded.
			if (mApp.getInstallStatus() == Constant.PackageInstallStatus.INSTALLED
					&& !UpdateAppManager.getInstance().isAppUpdate(
							mApp.getPackageName())) {
				AndroidUtil.openApp(mApp.getPackageName(), mContext);
			} else {
				if (mApp.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
					// installing: nothing to do
				} else if (mApp.getDownloadStatus() == Constant.DownloadConstants.DONE) {
					AndroidUtil.install(mApp, mContext, mHandler, mComeFrom);
				} else if (mApp.getDownloadStatus() == Constant.DownloadConstants.START
						|| mApp.getDownloadStatus() == Constant.DownloadConstants.PENDING) {
						// A running or queued download is marked PAUSE before stopDownload is
						// called; any other state, including PAUSE and NO, is passed to
						// startDownLoad along with the rank source.
						mApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
						mDownloadLoaderManager
								.stopDownload(
										mContext,
										mApp);
					} else {
						mDownloadLoaderManager
								.startDownLoad(
										mContext,
										mApp,
										mComeFrom);
					}
				}
		}

	}

	/**
	 * 根据索引值，回收里面的bitmap
	 * */
	@Override
	public void onRecycleBitmap(int scrollindex) {
		// Nothing happens until the loader holds more than MAX_CACHE_BITMAP_NUM bitmaps. The URL
		// window starts 10 rows above scrollindex, is clamped at 0 and spans 40 rows, capped at
		// the list size. For example, scrollindex 25 collects the icons of rows 15 to 54, and
		// scrollindex 3 collects rows 0 to 39; the list is then passed to
		// recycleBitmapByCacheArray.
		if (mAsyncImageLoader != null
				&& mAsyncImageLoader.getCacheNum() > AsyncImageLoader.MAX_CACHE_BITMAP_NUM) {// 不超过40张的时候不回收bitmap
			int indexStart, indexEnd;
			indexStart = scrollindex
					- 10;
			if (indexStart < 0) {
				indexStart = 0;
			}
			indexEnd = indexStart + 40;

			ArrayList<String> urlList = new ArrayList<String>();
			for (int i = indexStart; (i < indexEnd && i < mAppList.size()); i++) {
				urlList.add(mAppList.get(i).getIcon());
			}

			mAsyncImageLoader.recycleBitmapByCacheArray(urlList);
		}
	}

	/**
	 * 将缓存清除
	 * */
	@Override
	public void onDestroy() {
		// Releases the loader's cached bitmaps when the owner of the list is destroyed.
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.recycleBitmap();
		}
	}

}
