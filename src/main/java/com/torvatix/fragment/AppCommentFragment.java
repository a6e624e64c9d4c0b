/*
 * Shows an app's rating summary and a paged list of its comments, which are fetched page by page
 * through DataRequestManager. onCreate reads the app id and detail from the arguments and
 * registers mHandler. mHandler takes each page result, appends it to mCommentList and switches
 * between the progress, list, empty and no-network views. When the app's score is 0, the list is
 * shown empty at view creation without a request. Otherwise the first request and the header setup
 * wait until the fragment first becomes visible to the user. Further pages load when the list is
 * scrolled to its end, gated by mIsLoading, isLoadAll and mPage.
 */
package com.torvatix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.activity.CommentActivity;
import com.torvatix.adapter.AppCommentAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.AppDetail;
import com.torvatix.core.model.Comment;
import com.torvatix.core.model.DetailStarsInfo;
import com.torvatix.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppCommentFragment extends Fragment {
	private DataRequestManager mDataRequester;
	private ListView mListView;
	private View mEmptyView;
	private View mLoadingView;
	private RelativeLayout mCommentUi;
	private LinearLayout mFirstDownloadPregress;
	private LinearLayout mNotNetworkView;
	private TextView mWarnInfo;
	private TextView mRefreshNetWorkButton;
	private AppDetail mAppDetail;
	private View headerView;
	private View mCommentBtn;
	private LayoutInflater mInflater;
	private AppCommentAdapter mAdapter;
	private boolean mIsLoading;
	/**
	 * Next page number to request, starting at 1. The handler sets it to 0 when the first page
	 * comes back empty, and from then on requestCommentList returns at once.
	 */
	private int mPage = 1;
	/**
	 * Set once a page returns empty or a request fails, so scrolling to the end stops asking for
	 * more; only the refresh button clears it.
	 */
	private boolean isLoadAll = false;
	private long mAppId;
	private List<Comment> mCommentList;
	/**
	 * Keeps setUserVisibleHint from building the header and adapter again each time the fragment
	 * becomes visible.
	 */
	private boolean mHeaderViewIsVisible = false;
	/**
	 * Average score from the app detail. A value of 0, including when the argument is missing,
	 * means no comments are requested and the empty list is shown at once.
	 */
	private int mScore = 0;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// A missing bundle or any non-zero status counts as a failure and goes to the else
			// branch.
			if (data != null && data.getInt("status") == 0) {
				// 17: comment list result
				if (msg.what == DataRequestManager.MESSAGE_COMMENT_LIST) {
					ArrayList<Comment> subCommentList = data.getParcelableArrayList("commentList");
					if (subCommentList != null && !subCommentList.isEmpty()) {
						// Advance only after a non-empty page, so the next request asks for the
						// page after the one just appended.
						mPage++;
						mCommentList.addAll(subCommentList);

						mAdapter.notifyDataSetChanged();
					} else {
						isLoadAll = true;
						// An empty page after earlier pages means the end was reached; an empty
						// first page means the app has no comments.
						if (mPage > 1) {
							Toast.makeText(getActivity(), R.string.download_applist_status_loadall,
									Toast.LENGTH_SHORT).show();
						} else {
							// Page 0 blocks every later requestCommentList call, so no further
							// request is sent for this app.
							mPage = 0;
							mEmptyView.setVisibility(mCommentList.isEmpty() ? View.VISIBLE : View.GONE);
						}
					}
				}
				// Runs for any successful message, not only comment-list results.
				mCommentUi.setVisibility(View.VISIBLE);
				mFirstDownloadPregress.setVisibility(View.GONE);
				mNotNetworkView.setVisibility(View.GONE);

			}  else {
				isLoadAll = true;
				// Only a failed first page replaces the screen with the no-network view; a failed
				// later page just stops further loading.
				if(mPage == 1) {
					mFirstDownloadPregress.setVisibility(View.GONE);
					mNotNetworkView.setVisibility(View.VISIBLE);	
					if(!Utils.isNetworkConnected(getActivity())) {
						mWarnInfo.setText(R.string.loading_net_disconnect_warn);
					} else {
						mWarnInfo.setText(R.string.loading_net_not_content_warn);
					}
				}			
			}

			// Cleared after every message, success or failure, so requestCommentList can send
			// again.
			mIsLoading = false;
			mLoadingView.setVisibility(View.GONE);

		}
	};

	public static AppCommentFragment newInstance() {
		return new AppCommentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		try {
			// A missing arguments bundle or appDetail throws here and is only logged, leaving
			// mAppId and mScore at 0.
			mAppId = bundle.getLong("appId");
			mAppDetail = bundle.getParcelable("appDetail");
			DetailStarsInfo mDetailStarsInfo = mAppDetail.getDetailStarsInfo();
			if (mDetailStarsInfo != null) {
				mScore = mDetailStarsInfo.getScore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCommentList = new LinkedList<Comment>();
		mDataRequester = new DataRequestManager(getActivity());
		mDataRequester.register(mHandler);
	}
	
	@Override
  public View onCreateView(LayoutInflater mLayoutInflater, ViewGroup container,
      Bundle savedInstanceState) {
	  mInflater = mLayoutInflater;
	  View view = mInflater.inflate(
	            R.layout.app_comment_fragment, container, false);
	  
	  mEmptyView = view.findViewById(R.id.empty_view);
    mLoadingView = view.findViewById(R.id.loading);
    mListView = (ListView) view.findViewById(R.id.comment_list);
    mCommentUi = (RelativeLayout) view.findViewById(R.id.comment_ui);
    mFirstDownloadPregress = (LinearLayout) view.findViewById(R.id.first_download_pregress);
    mNotNetworkView = (LinearLayout) view.findViewById(R.id.loading_not_net);
    mWarnInfo = (TextView) view.findViewById(R.id.loading_error_info);
    mRefreshNetWorkButton = (TextView) view.findViewById(R.id.loading_refresh_network);	     
	  
	  
    return view;
  }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// With no score there is nothing to fetch, so the list area and header are shown straight
		// away. The empty view appears because mCommentList is still empty.
		if(mScore == 0) {
			mFirstDownloadPregress.setVisibility(View.GONE);
			mCommentUi.setVisibility(View.VISIBLE);
			initHeadView();
			initViewData();
			mEmptyView.setVisibility(mCommentList.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
      
      // The first time the fragment becomes visible with a score, this shows the progress view,
      // starts loading page 1, and builds the header and adapter. Later visibility changes do
      // nothing here.
      if(isVisibleToUser && !mHeaderViewIsVisible && mScore != 0) {
      	mFirstDownloadPregress.setVisibility(View.VISIBLE);
      	mCommentUi.setVisibility(View.GONE);
      	requestCommentList();      	
      	initHeadView();
			initViewData();
      }
	}
	
	private void requestCommentList(){
		// Page 0 means the first page came back empty. The mIsLoading check below prevents a
		// second request while one is outstanding.
		if (mPage == 0) {
           return;
       }
       if (mIsLoading) {
           return;
       }
       mIsLoading = true;
       mLoadingView.setVisibility(View.VISIBLE);
       mDataRequester.requestCommentList(mAppId,mPage);
	}

	private void initViewData() {
		mCommentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("appId", mAppId);
				intent.setClass(getActivity(), CommentActivity.class);
				getActivity().startActivity(intent);
			}
		});
		mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retrying keeps mPage, so it asks again for the page that failed, after clearing
				// the isLoadAll flag that the failure set.
				if (Utils.isNetworkConnected(getActivity())) {
					mFirstDownloadPregress.setVisibility(View.VISIBLE);
					mNotNetworkView.setVisibility(View.GONE);
					isLoadAll = false;
					requestCommentList();
				} else {
					Toast.makeText(getActivity(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns sub as a percentage of total, rounded half up to a whole number. For example, 1 of 3
	 * gives 33.333332 and then "33", and 2 of 3 gives "67". A total of 0 returns "0" without
	 * dividing.
	 */
	private String countPercentage(int sub, int total) {
		if (total == 0) {
			return "0";
		}
		String str = "" + (float) sub / total * 100f;
		BigDecimal b = new BigDecimal(str);
		str = "" + b.setScale(0, BigDecimal.ROUND_HALF_UP);
		return str;
	}

	private void initHeadView() {

		headerView = mInflater.inflate(R.layout.app_comment_list_header_view, null, false);
		mCommentBtn = headerView.findViewById(R.id.comment_btn);
		DetailStarsInfo mDetailStarsInfo = null;
		// Without an appDetail argument the header shows no stars, as onCreate leaves mScore 0.
		if (mAppDetail != null) {
			mDetailStarsInfo = mAppDetail.getDetailStarsInfo();
		}
		if (mDetailStarsInfo != null) {
			// Every percentage and bar below is measured against this sum of the five star counts.
			// Each bar gets the same rounded integer as its text, e.g. 3 five-star votes out of 4
			// show 75%.
			int totalPeople = mDetailStarsInfo.getStars_1() + mDetailStarsInfo.getStars_2()
					+ mDetailStarsInfo.getStars_3() + mDetailStarsInfo.getStars_4() + mDetailStarsInfo.getStars_5();
			((TextView) headerView.findViewById(R.id.comment_total_people)).setText("" + totalPeople);
			((TextView) headerView.findViewById(R.id.comment_average_score)).setText("" + mDetailStarsInfo.getScore());
			((RatingBar) headerView.findViewById(R.id.comment_average_ratingbar)).setRating(mDetailStarsInfo.getLevel());
			((TextView) headerView.findViewById(R.id.comment_five_ratingbar_proportion)).setText(countPercentage(
					mDetailStarsInfo.getStars_5(), totalPeople)
					+ "%");
			((TextView) headerView.findViewById(R.id.comment_four_ratingbar_proportion)).setText(countPercentage(
					mDetailStarsInfo.getStars_4(), totalPeople)
					+ "%");
			((TextView) headerView.findViewById(R.id.comment_three_ratingbar_proportion)).setText(countPercentage(
					mDetailStarsInfo.getStars_3(), totalPeople)
					+ "%");
			((TextView) headerView.findViewById(R.id.comment_two_ratingbar_proportion)).setText(countPercentage(
					mDetailStarsInfo.getStars_2(), totalPeople)
					+ "%");
			((TextView) headerView.findViewById(R.id.comment_one_ratingbar_proportion)).setText(countPercentage(
					mDetailStarsInfo.getStars_1(), totalPeople)
					+ "%");
			((ProgressBar) headerView.findViewById(R.id.comment_five_probar_proportion)).setProgress(Integer
					.parseInt(countPercentage(mDetailStarsInfo.getStars_5(), totalPeople)));
			((ProgressBar) headerView.findViewById(R.id.comment_four_probar_proportion)).setProgress(Integer
					.parseInt(countPercentage(mDetailStarsInfo.getStars_4(), totalPeople)));
			((ProgressBar) headerView.findViewById(R.id.comment_three_probar_proportion)).setProgress(Integer
					.parseInt(countPercentage(mDetailStarsInfo.getStars_3(), totalPeople)));
			((ProgressBar) headerView.findViewById(R.id.comment_two_probar_proportion)).setProgress(Integer
					.parseInt(countPercentage(mDetailStarsInfo.getStars_2(), totalPeople)));
			((ProgressBar) headerView.findViewById(R.id.comment_one_probar_proportion)).setProgress(Integer
					.parseInt(countPercentage(mDetailStarsInfo.getStars_1(), totalPeople)));
		}
		// The header is added before setAdapter, which older platform versions require for header
		// views. Because it is counted in totalItemCount, a list with no comments still reports
		// one item in onScroll.
		mListView.addHeaderView(headerView, null, false);
		
		mAdapter = new AppCommentAdapter(mCommentList, getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mAdapter.setFirstItem(firstVisibleItem);
				mAdapter.setBottomItem(firstVisibleItem + visibleItemCount);
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// The last visible position equals the item count only when the list is scrolled
				// to its end. For example, with 10 items, 6 visible and the first at 0, the sum is
				// 6, so nothing loads until the first visible item reaches 4.
				if (totalItemCount != 0 && lastInScreen == totalItemCount) {
					//联网才读取数据
					if (!Utils.isNetworkConnected(getActivity())) {
						Toast.makeText(getActivity(), R.string.loading_net_disconnect_warn, Toast.LENGTH_SHORT).show();
					} else if(!isLoadAll && visibleItemCount != totalItemCount) {
						requestCommentList();
					}				
					
				}
			}
		});
		mHeaderViewIsVisible = true;

	}
}
