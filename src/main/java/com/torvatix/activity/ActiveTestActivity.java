/*
 * Shows a paged list of subjects in a ListView. Each page of 8 is requested through
 * DataRequestManager, and the result comes back as a message to SubjectHandler, which passes it to
 * handleSubjectList. mListSubject is shared by the adapter, the click handler and the load guards.
 * mSubjectLoading allows only one request at a time. The first page loads from onCreate when
 * connected, or later from the refresh button, a later onResume or a connectivity broadcast.
 * Scrolling to the bottom asks for the next page until an empty page sets isLoadAll.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.SubjectAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Subject;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.CustomActionBar;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

import java.util.ArrayList;

public class ActiveTestActivity extends Activity {
	public static final String TAG = "torvaTix:ActiveTestActivity";
	private ListView mSubjectListView;
	private Context mContext;
	private View mRefreshNetWorkButton;// 刷新网络按钮，-重新加载栏目数据层
	private View mLoadingNotNetView;// 马赛克，没网时第一次加载，需要大片马赛克
	private View mFirstLoadingView;// 第一次加载，加载图标
	/**
	 * Set by onCreate, the refresh button and the network receiver. While false, reaching the
	 * bottom of the list shows a toast instead of requesting a page.
	 */
	private boolean mNetWorkIsAvailable = true;
	/**
	 * Cleared by the first onResume, so the resume right after onCreate does not repeat the load
	 * onCreate already started.
	 */
	private boolean mFirstLoad = true;// 标志是否是Activity 第一次被创建
	/**
	 * True from sending a request until its handler message is processed. It stops the load
	 * triggers from sending overlapping requests.
	 */
	private boolean mSubjectLoading = false;
	private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;
	private View mProgressLoadingApp;
	private ArrayList<Subject> mListSubject = new ArrayList<Subject>();
	private DataRequestManager mDataRequester;
	private SubjectHandler mSubjectHandler;
	private SubjectAdapter mSubjectAdapter;
	/**
	 * Set once an empty page arrives after page 1. Nothing resets it, so no more pages are
	 * requested for the rest of this activity's life.
	 */
	private boolean isLoadAll = false;
	/**
	 * Next page to request, starting at 1. It only advances when a non-empty page arrives, so a
	 * failed or empty response is retried with the same page number.
	 */
	private int mLoadPageNum = 1;
	private int mPerpageNum = 8;// 分页加载

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		loadFirstDataIfNetworkAvailableAndListIsEmpty();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtil.shieldSystemFont(this);
		mContext = this;
		setContentView(R.layout.subject_page);
		setActionBar();
		findViewById(R.id.actionbar_custome_layout).setVisibility(View.GONE);

		mDataRequester = new DataRequestManager(this);
		mSubjectHandler = new SubjectHandler();
		// The handler must be registered before firstLoadSubject below, or the first response
		// would have no receiver.
		mDataRequester.register(mSubjectHandler);
		mListSubject.clear();
		// The adapter is built on this same list instance, so every change to mListSubject must be
		// followed by notifyDataSetChanged.
		mSubjectAdapter = new SubjectAdapter(this, mListSubject, mSubjectHandler, mDataRequester);
		CustomActionBar.initCustomActionBar(this);

		mFirstLoadingView = findViewById(R.id.first_download_pregress);
		mFirstLoadingView.setVisibility(View.GONE);
		mLoadingNotNetView = findViewById(R.id.loading_not_net);
		mRefreshNetWorkButton = findViewById(R.id.loading_refresh_network);
		mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isNetworkConnected(mContext)) {
					mNetWorkIsAvailable = true;
					firstLoadSubject();
				} else {
					mNetWorkIsAvailable = false;
					Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
				}
			}
		});
		mProgressLoadingApp = findViewById(R.id.app_loading);

		mSubjectListView = (ListView) findViewById(R.id.subject_listview);
		mSubjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(ActiveTestActivity.this, SubjectAndActiveDetailActivity.class);
				Long subjectId = mListSubject.get(position).getSubjectId();
				String cat_url = "http://apps.store.example/m2/subjects/" + subjectId;
				intent.putExtra("app_list_url", cat_url);
				intent.putExtra("title_name", mListSubject.get(position).getTitle());
				intent.putExtra("page_type", "subject");// 从那一页打开的
				intent.putExtra("subject_icon", mListSubject.get(position).getIcon());// 专题图标
				intent.putExtra("subject_introduction", mListSubject.get(position).getIntroduction());// 专题简介
				intent.putExtra("active_test", "active_test");
				
				// Position is 1-based here, so row 0 with subject id 42 gives
				// "subjects@1,subject_id@42".
				String comeFrom = "subjects@" + (position + 1) + ",subject_id@" + subjectId;
				intent.putExtra("come_from", comeFrom);
				
				startActivity(intent);
			}
		});
		// 设置滚动监听
		mSubjectListView.setAdapter(mSubjectAdapter);
		mSubjectListView.setOnScrollListener(mSubjectListOnScrollListener);

		// Paired with unRegisterBroadCastReceiver in onDestroy; removing either side breaks the
		// pairing.
		registerBroadCastReveiver();// 注册系统广播接收器,注册监听网络状态的变化
		if (Utils.isNetworkConnected(this)) {
			mNetWorkIsAvailable = true;
			firstLoadSubject();
		} else {
			mNetWorkIsAvailable = false;
			hideProgressLoading();
		}
	}

	private void setActionBar() {
		TclActionBar actionBar = new TclActionBar(this);
		actionBar.setActionBarTitle(R.string.active_title);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * 第一次加载栏目数据
	 */
	private void firstLoadSubject() {
		// Runs only while the list is empty and no request is pending. However many triggers fire,
		// at most one first-page request is in flight.
		if (mListSubject.size() == 0 && !mSubjectLoading) {
			mSubjectLoading = true;
			mLoadingNotNetView.setVisibility(View.GONE);
			mFirstLoadingView.setVisibility(View.VISIBLE);
			mDataRequester.requestSubject(mLoadPageNum, mPerpageNum);
		}
	}

	/**
	 * load专题数据
	 */
	private void loadSubject() {
		// Next-page load. It shows the small progress view rather than the full-screen first-load
		// view.
		if (!mSubjectLoading && !isLoadAll) {
			mProgressLoadingApp.setVisibility(View.VISIBLE);
			mSubjectLoading = true;
			mDataRequester.requestSubject(mLoadPageNum, mPerpageNum);
		}
	}

	/**
	 * 处理栏目数据
	 */
	private void handleSubjectList(Bundle bundle, int status) {
		// Only status 0 changes the list. Any other status, including the -100 used when none was
		// sent, just clears the loading state so a later scroll or trigger retries.
		switch (status) {
		case 0:
			ArrayList<Subject> list = (ArrayList<Subject>) bundle.get("subjectList");
			if (null != list && list.size() > 0) {
				mLoadPageNum++;
				mListSubject.addAll(list);
				mSubjectAdapter.notifyDataSetChanged();
			} else {
				// An empty page after page 1 means the end. For example, pages 1 and 2 with 8
				// items each leave mLoadPageNum at 3, and an empty page 3 sets isLoadAll. An empty
				// page 1 only shows a toast and leaves isLoadAll false, so later triggers can try
				// again.
				if (mLoadPageNum > 1) {
					Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
					isLoadAll = true;
				} else {
					Toast.makeText(mContext, R.string.download_applist_status_no_data, Toast.LENGTH_SHORT).show();
				}
			}
			hideProgressLoading();
			break;
		default:
			break;
		}
		mProgressLoadingApp.setVisibility(View.GONE);
		mSubjectLoading = false;
	}

	// 滚动监听的处理
	AbsListView.OnScrollListener mSubjectListOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Passes the adapter the visible range, first row inclusive and first plus count
			// exclusive.
			mSubjectAdapter.setFirstItem(firstVisibleItem);
			mSubjectAdapter.setBottomItem(firstVisibleItem + visibleItemCount);
			final int lastInScreen = firstVisibleItem + visibleItemCount;
			// The last row is on screen when first plus count equals total, for example 12 + 4 ==
			// 16. The offline branch is tested first, so no request is sent while offline.
			if (0 != totalItemCount && lastInScreen == totalItemCount && !mSubjectLoading && !mNetWorkIsAvailable) {// 滚动到底部。
				mNetWorkIsAvailable = false;
				Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
			} else if (0 != totalItemCount && lastInScreen == totalItemCount && !mSubjectLoading && !isLoadAll) {
				loadSubject();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling marks the adapter busy; touch scrolling and idle both clear it.
			if (scrollState == SCROLL_STATE_FLING) {
				mSubjectAdapter.setIsBusy(true);
			} else {
				mSubjectAdapter.setIsBusy(false);
			}
		}
	};

	// Subject处理的Handler类
	private class SubjectHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			final int type = msg.what;
			final Bundle bundle = msg.getData();
			// -100 marks a missing status, which handleSubjectList treats like any other failure.
			final int status = bundle.getInt("status", -100);
			switch (type) {
			case DataRequestManager.MESSAGE_SUBJECT:
				handleSubjectList(bundle, status);
				// Runs after every subject message, whatever the status. It hides the first-load
				// spinner and shows the no-network view if the list is still empty.
				hideProgressLoading();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		unRegisterBroadCastReceiver();// 注销系统广播接收器
		if (null != mSubjectAdapter) {
			mSubjectAdapter.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * 注册系统广播监听器
	 */
	private void registerBroadCastReveiver() {
		mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
		IntentFilter filterNetwork = new IntentFilter();
		filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
	}

	/**
	 * 注销系统广播监听器
	 */
	private void unRegisterBroadCastReceiver() {
		unregisterReceiver(mNetworkListenerBroadcastReceiver);
	}

	/**
	 * 如果网络连接着并且ListView没有数据则加载第一页栏目数据
	 */
	private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
		// The first call only clears the flag; later calls load the first page if connected, the
		// list is empty and nothing is pending.
		if (mFirstLoad)
			mFirstLoad = false;
		else if (mNetWorkIsAvailable && mListSubject.size() == 0 && !mSubjectLoading)
			firstLoadSubject();
	}

	/**
	 * 隐藏进度条即刷新界面等
	 */
	private void hideProgressLoading() {
		mSubjectLoading = false;
		mProgressLoadingApp.setVisibility(View.GONE);
		// An empty list after loading shows the full no-network view with its refresh button,
		// whatever the reason it is empty.
		if (mListSubject.size() > 0) {
			mFirstLoadingView.setVisibility(View.GONE);
			mLoadingNotNetView.setVisibility(View.GONE);
		} else {
			mFirstLoadingView.setVisibility(View.GONE);
			mLoadingNotNetView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 监听网络状态是否改变的监听器
	 */
	public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Both fields are fetched again on every broadcast.
		 */
		private NetworkInfo mInfo;
		private ConnectivityManager mConnectivityManager;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				mInfo = mConnectivityManager.getActiveNetworkInfo();
				// On a usable network it only tries to load when MarketHomeActivity reports the
				// subject tab and is visible. Losing the network just clears the flag and leaves a
				// pending request alone.
				if (mInfo != null && mInfo.isAvailable()) {
					mNetWorkIsAvailable = true;
					boolean flag = MarketHomeActivity.getCurrentTab() == "subject" && MarketHomeActivity.isVisible();
					if (flag) {
						loadFirstDataIfNetworkAvailableAndListIsEmpty();
					}
				} else {
					mNetWorkIsAvailable = false;
				}
			}
		}
	}

}
