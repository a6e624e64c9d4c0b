/*
 * Lists promotional activities fetched from the server and opens a detail page for a tapped row.
 * DataRequestManager runs the request and posts the result to ActiveHandler, which appends the
 * items and then picks the loading, error or list view. A first load starts in onCreate or from
 * the refresh button. Later loads are retried from onResume or a connectivity broadcast, but only
 * while the list is empty, the network is up and no request is pending. These paths share the
 * flags mNetWorkIsAvailable, mFirstLoad and mActiveLoading, and all of them run on the main
 * thread.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.ActiveAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Active;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

import java.util.ArrayList;

public class ActiveActivity extends Activity {

    public static final String TAG = "ActiveActivity";

    /**
     * Last known connectivity, set in onCreate, by the refresh button and by the receiver;
     * hideProgressLoading uses it to choose between the no-content and disconnected messages.
     */
    private boolean mNetWorkIsAvailable = true;
    /**
     * True until the first onResume, which only clears it, because onCreate has just decided
     * whether to load.
     */
    private boolean mFirstLoad = true;

    private View mFirstLoadingView;

    private View mLoadingNotNetView;
    private TextView mLoadingErrorInfo;
    private View mRefreshNetWorkButton;


    private ArrayList<Active> mListActive = new ArrayList<Active>();
    /**
     * Blocks a second request while one is pending; firstLoadActive sets it, and the handler's
     * reply or hideProgressLoading clears it.
     */
    private boolean mActiveLoading = false;
    private ListView mActiveListView;
    private ActiveAdapter mActiveAdapter;

    private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;
    private DataRequestManager mDataRequester;
    private ActiveHandler mActiveHandler;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_activity);
        AndroidUtil.shieldSystemFont(this);
        mContext = this;
        setActionBar();
        initView();
        initData();
        registerBroadCastReveiver();

        //加on network change broadcast receiver不能保证在oncreate里网络状态已知
        if (Utils.isNetworkConnected(this)) {
            mNetWorkIsAvailable = true;
            firstLoadActive();
        } else {
            mNetWorkIsAvailable = false;
            // No request is made when offline, so this shows the disconnect message at once.
            hideProgressLoading();
        }
    }

    private void setActionBar() {
        TclActionBar actionBar = new TclActionBar(this);
        actionBar.setActionBarTitle(R.string.active_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initView() {
        mFirstLoadingView = findViewById(R.id.first_download_pregress);
        // The spinner stays hidden until firstLoadActive starts a request.
        mFirstLoadingView.setVisibility(View.GONE);

        mLoadingNotNetView = findViewById(R.id.loading_not_net);
        mLoadingErrorInfo = (TextView) findViewById(R.id.loading_error_info);
        mRefreshNetWorkButton = findViewById(R.id.loading_refresh_network);

        mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The network is checked again on each tap, so the stored flag stays current even
                // without a broadcast.
                if(Utils.isNetworkConnected(mContext)){
                    mNetWorkIsAvailable = true;
                    firstLoadActive();
                }else{
                    mNetWorkIsAvailable = false;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                }
            }

        });

        mActiveListView = (ListView) findViewById(R.id.active_listview);
        mActiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, SubjectAndActiveDetailActivity.class);
                // position is used directly as an index into mListActive, the same list handed to
                // the adapter.
                Long activeId = mListActive.get(position).getActiveId();
                String cat_url = "http://apps.market.example/m/active/" + activeId;
                intent.putExtra("app_list_url", cat_url);
                intent.putExtra("title_name", mListActive.get(position).getTitle());
                intent.putExtra("page_type", "activity");
                intent.putExtra("active_icon", mListActive.get(position).getIcon());
                // Tracking tag with a one-based row number; for example, the third row with id 42
                // gives activities@3,activity_id@42.
                String comeFrom = "activities@"+(position+1)+","+"activity_id@"+activeId;
                intent.putExtra("come_from", comeFrom);
                startActivity(intent);

            }
        });
    }

    private void initData() {
        mDataRequester = new DataRequestManager(this);
        mActiveHandler = new ActiveHandler();
        // The same handler is also given to the adapter, so replies for both the list and the rows
        // arrive on the main thread.
        mDataRequester.register(mActiveHandler);

        mActiveAdapter = new ActiveAdapter(this, mListActive, mActiveHandler, mDataRequester);
        mActiveListView.setAdapter(mActiveAdapter);

    }

    public void onResume() {
        // Runs before super.onResume; on the first resume it only clears mFirstLoad.
        loadFirstDataIfNetworkAvailableAndListIsEmpty();
        super.onResume();
    }

    private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
        if (mFirstLoad) {
            mFirstLoad = false;
        } else if (mNetWorkIsAvailable && mListActive.size() == 0 && !mActiveLoading) {
            firstLoadActive();
        }
    }

    private void firstLoadActive() {
        // Loads at most once per empty list: with items already shown or a request pending, calls
        // from onCreate, the refresh button, onResume or the receiver do nothing.
        if (mListActive.size() == 0 && !mActiveLoading) {
            mActiveLoading = true;
            mLoadingNotNetView.setVisibility(View.GONE);
            mFirstLoadingView.setVisibility(View.VISIBLE);
            mDataRequester.requestActive(1);

        }
    }
    
    @SuppressWarnings("unchecked")
    private void handleActiveList(Bundle bundle, int state) {
        // Status 0 is the only case handled; any other status, including the -100 default for a
        // missing key, leaves the list unchanged.
        switch (state) {
            case 0:
                ArrayList<Active> activeData = (ArrayList<Active>) bundle.get("activeList");

                // A null or empty result adds nothing, so the list stays empty and
                // hideProgressLoading then shows the no-content message.
                if (activeData != null && activeData.size() > 0) {
                    mListActive.addAll(activeData);
                    mActiveAdapter.notifyDataSetChanged();
                }
                break;
        }

        // Cleared for every status, so that a failed reply still allows a later retry.
        mActiveLoading = false;
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate; a receiver left registered would outlive the
        // activity.
        unRegisterBroadCastReceiver();
        super.onDestroy();
    }

    private void registerBroadCastReveiver() {
        mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
        IntentFilter filterNetwork = new IntentFilter();
        filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
    }

    private void unRegisterBroadCastReceiver() {
        unregisterReceiver(mNetworkListenerBroadcastReceiver);
    }

    private void hideProgressLoading() {
        // Also clears the pending flag, so the offline path in onCreate leaves no request marked
        // as running.
        mActiveLoading = false;
        if (mListActive.size() > 0) {
            mFirstLoadingView.setVisibility(View.GONE);
            mLoadingNotNetView.setVisibility(View.GONE);
        } else {
            mFirstLoadingView.setVisibility(View.GONE);
            mLoadingNotNetView.setVisibility(View.VISIBLE);

            // With an empty list, a live network means the server returned nothing, while no
            // network means the device is offline.
            if (mNetWorkIsAvailable) {
                mLoadingErrorInfo.setText(R.string.loading_net_not_content_warn);
            } else {
                mLoadingErrorInfo.setText(R.string.loading_net_disconnect_warn);
            }
        }
    }

    private class ActiveHandler extends Handler {
        public void handleMessage(Message msg) {
            int type = msg.what;
            Bundle bundle = msg.getData();
            // The -100 default marks a missing status so it falls outside the handled cases.
            int state = bundle.getInt("status", -100);
            switch (type) {
                case DataRequestManager.MESSAGE_ACTIVE:
                    handleActiveList(bundle, state);
                    // Runs after handleActiveList so that the view choice sees the updated list
                    // size.
                    hideProgressLoading();
                    break;

            }
        }
    }

    public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {

        private ConnectivityManager mConnectivityManager;
        private NetworkInfo mInfo;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                mInfo = mConnectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network exists at all, so null counts
                // as offline.
                if (mInfo != null && mInfo.isAvailable()) {
                    mNetWorkIsAvailable = true;
                    // A restored connection triggers the same guarded retry that onResume uses.
                    loadFirstDataIfNetworkAvailableAndListIsEmpty();
                } else {
                    mNetWorkIsAvailable = false;
                }
            }
        }
    }

}
