/*
 * Pages a list of pre-built advertisement views in a ViewPager as an endless loop. The page count
 * is Integer.MAX_VALUE, and every page position wraps onto the view list by modulo. Clicking a
 * page looks up the advertisement at the same index and opens AppDetailActivity for app-type ads.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.activity.AppDetailActivity;
import com.torvatix.core.model.Advertisement;
import com.torvatix.utils.Constant;

import java.util.ArrayList;

public class AdvertisementAdapter extends PagerAdapter {
	private static final String TAG = "AdvertisementAdapter";
	private Context mContext;
	private ArrayList<Advertisement> mListAD;
	private ArrayList<View> mListADView;

	public AdvertisementAdapter(Context context, ArrayList<Advertisement> adList, ArrayList<View> adViewList) {
		mContext = context;
		mListAD = adList;
		mListADView = adViewList;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// With 5 views, page 7 maps to view 2; the view list must not be empty here, since the
		// modulo divides by its size.
		int location = position%(mListADView.size());
		((ViewPager) container).removeView(mListADView.get(location));
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	/**
	 * 获取指定位置的标签
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View v=null;
		// An empty view list adds nothing and returns null as the page object.
		if(mListADView.size() > 0){
			final int location = position%(mListADView.size());
			 v = mListADView.get(location);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A view index past the end of the ad list shows the downloading toast instead
					// of opening anything.
					if (location < mListAD.size()) {
						Advertisement ad = mListAD.get(location);
						if(ad.getFeaturedType()==Constant.FeaturedType.APP){
							Intent intent = new Intent(mContext, AppDetailActivity.class);
							intent.putExtra("detailUrl", ad.getDetailUrl());
							
							// The source tag uses a 1-based slot: index 2 with ad id 15 gives
							// "ad@3,ad_id@15".
							String come_from = "ad@"+(location+1)+",ad_id@"+ad.getAdvertisementId();
							
							intent.putExtra("come_from", come_from);
							mContext.startActivity(intent);
						}else{
							Log.i(TAG, "The AD isn't app.");
						}
					}else {
						Toast.makeText(mContext, R.string.advertisement_downloading, Toast.LENGTH_LONG).show();
					}
				}
			});
			((ViewPager) container).addView(v);
		}
		return v;
	}
}
