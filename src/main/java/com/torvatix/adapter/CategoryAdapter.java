/*
 * Binds a list of Category records into grid cells, and turns a tap on a cell into a launch of
 * DefaultAppListActivity for that category. getView inflates a cell or reuses one and keeps its
 * child views in a holder on the view's tag. It then fills in the name, subtitle and icon and
 * attaches a new click listener that holds that category and its position. Icons come from one
 * AsyncImageLoader created in the three-argument constructor, and onDestroy asks that loader to
 * recycle its bitmaps.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.activity.DefaultAppListActivity;
import com.torvatix.core.AsyncImageLoader;
import com.torvatix.core.model.Category;
import com.torvatix.core.model.pojo.IconPath;
import com.torvatix.widget.BaseImageView;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {
	public static final String TAG_ADDITION = "CategoryAdapter";
	public static final String TAG = "torvaTix";
	private ArrayList<Category> mCategoryList;
	private Context mContext;
	private AsyncImageLoader mAsyncImageLoader;
	private String mPageType;

	public CategoryAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Only this constructor creates the image loader and sets the list and page type that getView
	 * and the click listener read.
	 */
	public CategoryAdapter(Context context, ArrayList<Category> categoryList,
			String pageType) {
		this.mContext = context;
		this.mCategoryList = categoryList;
		this.mPageType = pageType;
		this.mAsyncImageLoader = new AsyncImageLoader(mContext, true);
	}

	public int getCount() {
		return mCategoryList.size();
	}

	public Object getItem(int position) {
		return mCategoryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		CategoryListItemViewCache viewCache;
		final Category cat = mCategoryList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.category_gridview_item, parent, false);
			viewCache = new CategoryListItemViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			// A reused cell still shows its previous category, so every text, the icon and the
			// click listener below are set again on each call.
			viewCache = (CategoryListItemViewCache) convertView.getTag();
		}

		// other
		viewCache.mContainerLayout
				.setOnClickListener(new CategoryItemOnClickListener(cat,
						position));
		viewCache.name.setText(cat.getName());

		// TextUtils.isEmpty treats null and "" alike, so a category with no description shows its
		// app names instead.
		if (TextUtils.isEmpty(cat.getDescription())) {
			viewCache.appsNames.setText(cat.getAppNames());
		} else {
			viewCache.appsNames.setText(cat.getDescription());
		}
		// icon
		viewCache.icon.setTag(cat.getIconPath());
		IconPath iconPath = new IconPath();
		iconPath.setIconServerUrl(cat.getIconPath());

		// When getBitmap returns null, the default app drawable is shown in its place.
		Bitmap icon = mAsyncImageLoader.getBitmap(mContext, viewCache.icon,
				iconPath, 1);
		if (icon == null) {
			viewCache.icon.setImageResource(R.drawable.ic_list_app_default);
		}
		return convertView;
	}

	/**
	 * The null check covers an adapter built with the one-argument constructor, which creates no
	 * loader.
	 */
	public void onDestroy() {
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.recycleBitmap();
		}
	}

	class CategoryListItemViewCache {
		private BaseImageView icon;
		private TextView name;
		private TextView appsNames;
		private RelativeLayout mContainerLayout;

		public CategoryListItemViewCache(View view) {
			this.icon = (BaseImageView) view
					.findViewById(R.id.category_icon);
			this.name = (TextView) view.findViewById(R.id.category_name);
			this.appsNames = (TextView) view
					.findViewById(R.id.category_app_names);
			this.mContainerLayout = (RelativeLayout) view
					.findViewById(R.id.cat_item_container);
		}
	}

	/**
	 * Each listener keeps the category and position it was bound with, so a tap reports the row
	 * that the cell showed at bind time.
	 */
	class CategoryItemOnClickListener implements View.OnClickListener {
		private Category mCat;
		private int mPosition;

		public CategoryItemOnClickListener(Category cat, int positon) {
			mCat = cat;
			mPosition = positon;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, DefaultAppListActivity.class);
			Long cat_id = mCat.getCategoryId();
			// The list URL is a fixed category endpoint followed by the category id.
			String cat_url = "http://apps.market.example/m2/categories/" + cat_id;
			intent.putExtra("app_list_url", cat_url);
			intent.putExtra("title_name", mCat.getName());
			intent.putExtra("page_type", mPageType);
			intent.putExtra("category_type", mCat.getType());
			
			String comeFrom;
			// Whichever branch matches, come_from is the page type, the 1-based position and the
			// category id: page type "game_cat", position 2 and id 15 give
			// "game_cat@3,category_id@15".
			if (mPageType.indexOf("app")!=-1) {
				comeFrom = mPageType+"@"+(mPosition+1)+","+"category_id@"+cat_id;
			}else if (mPageType.indexOf("game")!=-1){
				comeFrom = mPageType+"@"+(mPosition+1)+","+"category_id@"+cat_id;
			}else if (mPageType.indexOf("ebook")!=-1) {
				comeFrom = mPageType+"@"+(mPosition+1)+","+"category_id@"+cat_id;
			}else {
				comeFrom = mPageType+"@"+(mPosition+1)+","+"category_id@"+cat_id;
			}
			intent.putExtra("come_from", comeFrom);
			mContext.startActivity(intent);
		}
	}
}
