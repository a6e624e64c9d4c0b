/*
 * Shows one category grid (games, apps or ebooks, picked by the "num" argument) and fetches its
 * contents over the network when the page becomes visible. A load can start from
 * onActivityCreated, setUserVisibleHint, the retry button or a connectivity broadcast. loadData
 * asks DataRequestManager for the list, and the reply comes back as a Message to CategoryHandler,
 * which copies it into the list backing the adapter and then updates the spinner and error views.
 * The mCategoryLoading and mIsDownloading flags stop a second request while one is pending, and
 * mCategoryLoading is cleared only when a reply is handled.
 */
package com.torvatix.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.activity.MarketHomeActivity;
import com.torvatix.adapter.CategoryAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Category;
import com.torvatix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryFragment extends Fragment {
	public final static String TAG = "CategoryFragment";
	private GridView mCategoryGrid;
	private CategoryAdapter mCategoryAppAdapter;
	private View mProgressLoadingApp;
	private View mLoadingNotNetView;
	private TextView mLoadingErrorInfo;
	/**
	 * The adapter keeps a reference to one of these lists, so replies are copied in with clear and
	 * addAll rather than by assigning a new list.
	 */
	private ArrayList<Category> mCategoryAppList = new ArrayList<Category>();
	private ArrayList<Category> mCategoryGameList = new ArrayList<Category>();
	private ArrayList<Category> mCategoryBookList = new ArrayList<Category>();
	private boolean mIsDownloading = false;
	private Context mContext;
	private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;
	private boolean mNetWorkIsAvailable = true;
	private CategoryHandler mCategoryHandler;
	private DataRequestManager mDataRequester;
	/**
	 * Causes the first connectivity broadcast that reports a network to be skipped; Android
	 * delivers the sticky CONNECTIVITY_ACTION broadcast right after registration, while
	 * onActivityCreated handles that first load itself.
	 */
	private boolean mFirstLoad = true;
	private View mRefreshNetWorkButton;
	private boolean mCategoryLoading = false;
	/**
	 * Stays -1 until onCreate reads the argument; 0 is games, 1 apps, 2 ebooks.
	 */
	private int mCategoryType = -1;

	/**
	 * Keeping num in the argument bundle lets it survive the fragment being recreated; onCreate
	 * reads it back with a default of 0.
	 */
	static public CategoryFragment newInstance(int num) {
		CategoryFragment f = new CategoryFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered on this context and unregistered from it in onDestroy, so
		// both calls use the same object.
		mContext = getActivity();
		mCategoryHandler = new CategoryHandler();
		// The handler must exist before this call, because registerToDataCenter registers it with
		// the requester.
		registerToDataCenter();
		registerBroadCastReveiver();
		mCategoryType = getArguments().getInt("num", 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterBroadCastReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.category_application, container, false);
		mCategoryGrid = (GridView) view.findViewById(R.id.cat_app_listview);
		mProgressLoadingApp = view.findViewById(R.id.loading_app);
		mLoadingNotNetView = view.findViewById(R.id.loading_not_net);
		mLoadingErrorInfo = (TextView) view.findViewById(R.id.loading_error_info);
		mRefreshNetWorkButton = view.findViewById(R.id.loading_refresh_network);
		// Retry re-checks connectivity first, and loadData hides the error panel before sending a
		// new request.
		mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utils.isNetworkConnected(mContext)) {
					mNetWorkIsAvailable = true;
					loadData();
				} else {
					mNetWorkIsAvailable = false;
					Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initCategoryList();
		// In a pager, only the visible page loads at creation and the others wait for
		// setUserVisibleHint. When offline with an empty list, hideProgressLoading shows the
		// disconnect message.
		if (getUserVisibleHint()) {
			if (Utils.isNetworkConnected(mContext)) {
				mNetWorkIsAvailable = true;
				loadData();
			} else {
				mNetWorkIsAvailable = false;
				hideProgressLoading();
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before the views are inflated; a null spinner means onCreateView has
		// not run yet, and onActivityCreated will do the load instead.
		if (isVisibleToUser && mProgressLoadingApp != null) {
			if (Utils.isNetworkConnected(mContext)) {
				mNetWorkIsAvailable = true;
				loadData();
			} else {
				mNetWorkIsAvailable = false;
				hideProgressLoading();
			}
		}
	}

	/**
	 * This needs the grid from onCreateView, which is why it is called from onActivityCreated.
	 */
	private void initCategoryList() {
		switch (mCategoryType) {
		case 0:// Games
			mCategoryAppAdapter = new CategoryAdapter(mContext, mCategoryGameList, "game_categories");
			break;
		case 1:// Apps
			mCategoryAppAdapter = new CategoryAdapter(mContext, mCategoryAppList, "app_categories");
			break;
		case 2:// Books
			mCategoryAppAdapter = new CategoryAdapter(mContext, mCategoryBookList, "ebook_categories");
			break;
		default:
			mCategoryAppAdapter = new CategoryAdapter(mContext, mCategoryAppList, "game_categories");
			break;
		}
		mCategoryGrid.setAdapter(mCategoryAppAdapter);
	}

	/**
	 * The spinner appears only when the list is empty, so a refresh over existing content keeps
	 * the grid on screen. For example, an ebook page already holding 12 categories sends the
	 * request without showing the spinner.
	 */
	private void loadData() {
		if (!mCategoryLoading && !mIsDownloading) {
			mLoadingNotNetView.setVisibility(View.GONE);
			String url = "http://apps.market.example/m2/categories";
			HashMap<String, String> params = new HashMap<String, String>();
			String categotyType = "";
			if (mCategoryType == 0) {// Game Category
				if (mCategoryGameList.isEmpty()) mProgressLoadingApp.setVisibility(View.VISIBLE);
				params.put("type", "game");
				categotyType = "game_categories";
			} else if (mCategoryType == 1) {// App Category
				if (mCategoryAppList.isEmpty()) mProgressLoadingApp.setVisibility(View.VISIBLE);
				params.put("type", "application");
				categotyType = "app_categories";
			} else if (mCategoryType == 2) {// Ebook Category
				if (mCategoryBookList.isEmpty()) mProgressLoadingApp.setVisibility(View.VISIBLE);
				params.put("type", "ebook");
				categotyType = "ebook_categories";
			}
			mDataRequester.requestCategoryList(url, DataRequestManager.getParamHashMap(mContext,
					categotyType, params));
			// Both flags stay set until handleCategoryList runs, so any repeated trigger in the
			// meantime is ignored.
			mIsDownloading = true;
			mCategoryLoading = true;
		}
	}

	private void registerBroadCastReveiver() {
		mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
		IntentFilter filterNetwork = new IntentFilter();
		filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
	}

	private void unRegisterBroadCastReceiver() {
		mContext.unregisterReceiver(mNetworkListenerBroadcastReceiver);
	}

	/**
	 * Registers the handler with the data request manager.
	 */
	public void registerToDataCenter() {
		mDataRequester = new DataRequestManager(mContext);
		mDataRequester.register(mCategoryHandler);
	}

	/**
	 * Listener for network broadcast receiver
	 */
	class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
		private ConnectivityManager mConnectivityManager;
		private NetworkInfo mInfo;

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean isVisible = false;
				mConnectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				mInfo = mConnectivityManager.getActiveNetworkInfo();
				// With no active network, mFirstLoad is cleared. Example: the app starts offline,
				// the first broadcast clears the flag, and a later broadcast that reports a
				// network can then call loadData.
				if (mInfo != null && mInfo.isAvailable()) {
					mNetWorkIsAvailable = true;
					// A reload is attempted only while the host activity is visible on its
					// category tab.
					isVisible = (MarketHomeActivity.getCurrentTab() == "category" && MarketHomeActivity
							.isVisible()) ? true : false;
					if (isVisible) {
						loadFirstDataIfNetworkAvailableAndListIsEmpty();
					}
				} else {
					mNetWorkIsAvailable = false;
					mFirstLoad = false;
				}
			}
		}
	}

	private void handleCategoryList(Message message, Bundle data, Context context) {
		// A missing status reads as -100, and only 0 counts as success. Other statuses leave the
		// lists untouched but still fall through to clear the flags and refresh the views below.
		int status = data.getInt("status", -100);
		switch (status) {
		case 0:
			@SuppressWarnings("unchecked")
			ArrayList<Category> mCategoryList = (ArrayList<Category>) data.get("categoryList");
			if (mCategoryList != null) {
				switch (mCategoryType) {
				case 0:// Game Category
					mCategoryGameList.clear();
					mCategoryGameList.addAll(mCategoryList);
					break;
				case 1:// App Category
					mCategoryAppList.clear();
					mCategoryAppList.addAll(mCategoryList);
					break;
				case 2:// Ebook Category
					mCategoryBookList.clear();
					mCategoryBookList.addAll(mCategoryList);
					break;
				default:
					break;
				}
				// Clearing and refilling in place means notifying the adapter is enough to redraw
				// the grid.
				if (mCategoryAppAdapter != null) mCategoryAppAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
		// These run for every status, so a failed reply still makes retry possible and shows the
		// empty or disconnect message.
		mCategoryLoading = false;
		hideProgressLoading();
		mIsDownloading = false;
	}

	/**
	 * The first call only consumes mFirstLoad. Later calls load when the network flag is set,
	 * mCategoryAppList is empty and no category request is pending.
	 */
	private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
		if (mFirstLoad) {
			mFirstLoad = false;
		} else {
			if (mNetWorkIsAvailable && mCategoryAppList.size() == 0 && !mCategoryLoading) {
				loadData();
			}
		}
	}

	/**
	 * The spinner is always hidden for types 0 to 2. The error panel appears only when that type's
	 * list is empty, with the no-content text if the network flag is set and the disconnect text
	 * otherwise. Any other type leaves the views unchanged.
	 */
	private void hideProgressLoading() {
		mIsDownloading = false;
		switch (mCategoryType) {
		case 0: // Game Category
			if (mCategoryGameList.size() > 0) {
				mProgressLoadingApp.setVisibility(View.GONE);
				mLoadingNotNetView.setVisibility(View.GONE);
			} else {
				mProgressLoadingApp.setVisibility(View.GONE);
				mLoadingNotNetView.setVisibility(View.VISIBLE);
				mLoadingErrorInfo.setText(mNetWorkIsAvailable ? R.string.loading_net_not_content_warn
						: R.string.loading_net_disconnect_warn);
			}
			break;
		case 1: // App Category
			if (mCategoryAppList.size() > 0) {
				mProgressLoadingApp.setVisibility(View.GONE);
				mLoadingNotNetView.setVisibility(View.GONE);
			} else {
				mProgressLoadingApp.setVisibility(View.GONE);
				mLoadingNotNetView.setVisibility(View.VISIBLE);
				mLoadingErrorInfo.setText(mNetWorkIsAvailable ? R.string.loading_net_not_content_warn
						: R.string.loading_net_disconnect_warn);
			}
			break;
		case 2: // Ebook Category
			if (mCategoryBookList.size() > 0) {
				mProgressLoadingApp.setVisibility(View.GONE);
				mLoadingNotNetView.setVisibility(View.GONE);
			} else {
				mProgressLoadingApp.setVisibility(View.GONE);
				mLoadingNotNetView.setVisibility(View.VISIBLE);
				mLoadingErrorInfo.setText(mNetWorkIsAvailable ? R.string.loading_net_not_content_warn
						: R.string.loading_net_disconnect_warn);
			}
			break;
		}
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
	 * Only MESSAGE_CATEGORY_LIST is acted on, and other message types are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private class CategoryHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			int type = message.what;
			Bundle data = message.getData();
			switch (type) {
			case DataRequestManager.MESSAGE_CATEGORY_LIST: // category list response
				handleCategoryList(message, data, mContext);
				break;
			}
		}
	}
}
