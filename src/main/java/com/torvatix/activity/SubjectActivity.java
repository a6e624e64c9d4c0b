/*
 * Shows a paged list of subjects fetched through DataRequestManager, loading the first page on
 * create and later pages when the list is scrolled to its end. Requests go out through
 * mDataRequester, and results come back as messages to SubjectHandler, which passes them to
 * handleSubjectList and then hideProgressLoading. mSubjectLoading is set before each request and
 * cleared when a result is handled, so scroll events, the refresh button and resumes cannot stack
 * requests. A connectivity receiver and onResume keep mNetWorkIsAvailable current and retry the
 * first page while the list is empty. Tapping a row opens a detail screen with the subject's data
 * as extras.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.SubjectAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.Subject;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.CustomActionBar;
import com.torvatix.utils.MyNotificationManager;
import com.torvatix.utils.Utils;

import java.util.ArrayList;

public class SubjectActivity extends Activity {
    public static final String TAG = "torvaTix:SubjectActivity";

    /**
     * Set from Utils.isNetworkConnected at create and on refresh, and from the connectivity
     * receiver afterwards; scroll loads and resume retries only run while it is true.
     */
    private boolean mNetWorkIsAvailable = true;

    /** 是否已提示网络不可用 */
    public boolean isToastNetworkInvalid = false;

    /**
     * True until the first onResume, which then skips loading because onCreate has already started
     * the first request.
     */
    private boolean mFirstLoad = true;

    /** 上下文 */
    private Context mContext;

    /** 加载首页（第一视图） */
    private View mFirstLoadingView;

    /** 没有网络的情况下 */
    private View mLoadingNotNetView;

    /** 更新失败提示 */
    private TextView mLoadingErrorInfo;

    /** 下载错误重新连接（刷新）button */
    private View mRefreshNetWorkButton;

    /**
     * Small progress indicator used for pages after the first; the first page uses
     * mFirstLoadingView instead.
     */
    private View mProgressLoadingApp;

    private ListView mSubjectListView;

    /**
     * Set just before each requestSubject call and cleared when the response is handled, so the
     * per-frame onScroll callbacks trigger at most one request.
     */
    private boolean mSubjectLoading = false;

    /**
     * Backing list handed to the adapter by reference; handleSubjectList appends each page here
     * and then notifies the adapter.
     */
    private ArrayList<Subject> mListSubject = new ArrayList<Subject>();
    
    private SubjectAdapter mSubjectAdapter;

    /**
     * Once true, scroll-triggered loads stop; no code here sets it back to false.
     */
    private boolean isLoadAll = false;

    /**
     * Next page to request, starting at 1; it only advances after a non-empty page arrives, so a
     * failed request asks for the same page again.
     */
    private int mLoadPageNum = 1;
    private int mPerpageNum = 8;

    /**
     * Total page count reported by the first subject of the latest page; 0 until a page has
     * arrived.
     */
    private int mListTotalPages = 0;

    private DataRequestManager mDataRequester;

    private SubjectHandler mSubjectHandler;

    /**
     * Time of the last back press that showed the exit hint.
     */
    private long mExitTime;

    private NetworkListenerBroadcastReceiver mNetworkListenerBroadcastReceiver;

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
        // The first resume only clears mFirstLoad; later resumes retry the first page if the
        // network is up and nothing has loaded yet.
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

        mDataRequester = new DataRequestManager(SubjectActivity.this);
        mSubjectHandler = new SubjectHandler();
        // Registering the handler is how request results reach handleSubjectList.
        mDataRequester.register(mSubjectHandler);

        mListSubject.clear();
        mSubjectAdapter = new SubjectAdapter(SubjectActivity.this, mListSubject, mSubjectHandler,
                mDataRequester);
        CustomActionBar.initCustomActionBar(this);

        mFirstLoadingView = this.findViewById(R.id.first_download_pregress);
        // Stays hidden until firstLoadSubject actually sends a request.
        mFirstLoadingView.setVisibility(View.GONE);

        // 初始化网络断开链接界面, 此界面用于没listview显示后填充到layout中或listview数据为0
        mLoadingNotNetView = findViewById(R.id.loading_not_net);
        mLoadingErrorInfo = (TextView) this.findViewById(R.id.loading_error_info);
        mRefreshNetWorkButton = findViewById(R.id.loading_refresh_network);
        mRefreshNetWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecks connectivity directly instead of trusting mNetWorkIsAvailable, which
                // may lag behind the receiver.
                if (Utils.isNetworkConnected(mContext)) {
                    mNetWorkIsAvailable = true;
                    firstLoadSubject();
                } else {
                    mNetWorkIsAvailable = false;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        mProgressLoadingApp = findViewById(R.id.app_loading);

        mSubjectListView = (ListView) findViewById(R.id.subject_listview);
        mSubjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SubjectActivity.this, SubjectAndActiveDetailActivity.class);
                // The click position indexes mListSubject directly, which holds because no header
                // views are added to this list.
                Long subjectId = mListSubject.get(position).getSubjectId();
                String subjectUrl = "http://apps.market.example/m2/subjects/" + subjectId;
                intent.putExtra("app_list_url", subjectUrl);
                intent.putExtra("title_name", mListSubject.get(position).getTitle());
                intent.putExtra("page_type", "subject");
                intent.putExtra("subject_icon", mListSubject.get(position).getIcon());
                intent.putExtra("subject_introduction", mListSubject.get(position).getIntroduction());
                // Records the 1-based row, e.g. the third row for subject 42 gives
                // "subjects@3,subject_id@42".
                String comeFrom = "subjects@"+(position+1)+",subject_id@"+subjectId;
                intent.putExtra("come_from", comeFrom);
                startActivity(intent);
            }
        });
        
        mSubjectListView.setAdapter(mSubjectAdapter);
        mSubjectListView.setOnScrollListener(mSubjectListOnScrollListener);

        // 注册网络变化监听
        registerBroadCastReveiver();
        if (Utils.isNetworkConnected(this)) {
            mNetWorkIsAvailable = true;
            firstLoadSubject();
        } else {
            mNetWorkIsAvailable = false;
            // With the list still empty this shows the no-network panel with the disconnect
            // message.
            hideProgressLoading();
        }
    }

    /**
     * Does nothing unless the list is empty and no request is running; shows the full-screen
     * loader rather than the small progress view.
     */
    private void firstLoadSubject() {
        if (mListSubject.size() == 0) {
            if (!mSubjectLoading) {
                mSubjectLoading = true;
                mLoadingNotNetView.setVisibility(View.GONE);
                mFirstLoadingView.setVisibility(View.VISIBLE);
                mDataRequester.requestSubject(mLoadPageNum, mPerpageNum);
            }
        }
    }

    AbsListView.OnScrollListener mSubjectListOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

            // Nothing is loaded from scrolling until the first page exists; the first page only
            // comes from firstLoadSubject.
            if (mSubjectAdapter.getCount() == 0) {
                return;
            }

            mSubjectAdapter.setFirstItem(firstVisibleItem);
            // Bottom index is exclusive: first 4 with 4 visible marks rows 4 to 7.
            mSubjectAdapter.setBottomItem(firstVisibleItem + visibleItemCount);

            int lastItemId = firstVisibleItem + visibleItemCount;

            // The end is reached when the last visible index equals the count, e.g. first 4 plus 4
            // visible against 8 items.
            if (totalItemCount != 0 && lastItemId == totalItemCount) {
                // Without network the toast is shown once; the receiver clears
                // isToastNetworkInvalid on each disconnect so the next disconnection can toast
                // again.
                if (!mSubjectLoading && !mNetWorkIsAvailable && !isToastNetworkInvalid) {
                    mNetWorkIsAvailable = false;
                    isToastNetworkInvalid = true;
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT)
                            .show();
                } else if (!mSubjectLoading && !isLoadAll && mNetWorkIsAvailable) {
                    // mLoadPageNum - 1 is the number of pages already loaded: after two pages it
                    // is 3, so loading continues while the total exceeds 2.
                    if (mListTotalPages > mLoadPageNum - 1) {
                        loadSubject();
                    } else {
                        Toast.makeText(mContext, R.string.download_applist_status_loadall,
                                Toast.LENGTH_SHORT).show();
                        isLoadAll = true;
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mSubjectAdapter.setIsBusy(true);
            } else {
                mSubjectAdapter.setIsBusy(false);
                // Once scrolling slows or stops, the adapter is told where the visible rows start
                // so it can release bitmaps outside them.
                mSubjectAdapter.onRecycleBitmap(view.getFirstVisiblePosition());
            }
        }
    };

    private void loadSubject() {
        if (!mSubjectLoading) {
            if (!isLoadAll) {
                mProgressLoadingApp.setVisibility(View.VISIBLE);
                mSubjectLoading = true;
                // Requests the page in mLoadPageNum; the footer progress is hidden again in
                // handleSubjectList.
                mDataRequester.requestSubject(mLoadPageNum, mPerpageNum);
            }
        }
    }

    private void handleSubjectList(Bundle bundle, int status) {
        switch (status) {
            // status not initialised
            case -100:
                Log.e(TAG, "app featured status don't init:" + status);
                break;
            // request succeeded
            case 0: {
                ArrayList<Subject> list = (ArrayList<Subject>) bundle.get("subjectList");
                if (list != null && list.size() > 0) {
                    mLoadPageNum++;
                    mListSubject.addAll(list);
                    // The page count travels on each subject, so the first item of the page is
                    // read.
                    mListTotalPages = list.get(0).getPages();
                    mSubjectAdapter.notifyDataSetChanged();
                } else {
                    // An empty page after the first means the end was reached; an empty first page
                    // means there are no subjects at all.
                    if (mLoadPageNum > 1) {
                        Toast.makeText(mContext, R.string.download_applist_status_loadall,
                                Toast.LENGTH_SHORT).show();
                        isLoadAll = true;
                    } else {
                        Toast.makeText(mContext, R.string.download_applist_status_no_data,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                hideProgressLoading();
                break;
            }
            default:
                // On failure mLoadPageNum is left unchanged so the next scroll to the bottom
                // retries that page.
                Log.e(TAG, "app featured error:" + status);
                mProgressLoadingApp.setVisibility(View.GONE);
                mSubjectLoading = false;
                break;
        }

        // Runs after every branch, so the loading flag is cleared even for an uninitialised or
        // error status.
        mProgressLoadingApp.setVisibility(View.GONE);
        mSubjectLoading = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press records the time; a second press within 2000 ms removes the
            // notification, finishes and kills the process.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(SubjectActivity.this, R.string.twice_touch_finish, Toast.LENGTH_SHORT)
                        .show();
                mExitTime = System.currentTimeMillis();
            } else {
                MyNotificationManager.getMyNotificationManager().removeNotify(this);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Pairs with registerBroadCastReveiver in onCreate; the adapter is then told to release
        // its resources.
        unRegisterBroadCastReceiver();
        if(mSubjectAdapter != null){
            mSubjectAdapter.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * 注册网络监听
     */
    private void registerBroadCastReveiver() {
        mNetworkListenerBroadcastReceiver = new NetworkListenerBroadcastReceiver();
        IntentFilter filterNetwork = new IntentFilter();
        filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkListenerBroadcastReceiver, filterNetwork);
    }

    /**
     * 注销网络监听
     */
    private void unRegisterBroadCastReceiver() {
        unregisterReceiver(mNetworkListenerBroadcastReceiver);
    }

    /**
     * 网络监听类
     */
    public class NetworkListenerBroadcastReceiver extends BroadcastReceiver {
        private ConnectivityManager mConnectivityManager;
        private NetworkInfo mInfo;

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mConnectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                mInfo = mConnectivityManager.getActiveNetworkInfo();
                // A reconnect sets isToastNetworkInvalid to true, so the scroll toast stays silent
                // until the next disconnect clears it.
                if (mInfo != null && mInfo.isAvailable()) {
                    mNetWorkIsAvailable = true;
                    isToastNetworkInvalid = true;
                    // only reload while the subject tab is the visible one
                    if (MarketHomeActivity.getCurrentTab() == "subject" && MarketHomeActivity.isVisible()) {
                        loadFirstDataIfNetworkAvailableAndListIsEmpty();
                    }
                } else {
                    mNetWorkIsAvailable = false;
                    isToastNetworkInvalid = false;
                }
            }
        }
    }

    private void loadFirstDataIfNetworkAvailableAndListIsEmpty() {
        // onCreate already requested the first page, so the first call only clears the flag.
        if (mFirstLoad) {
            mFirstLoad = false;
        } else {
            if (mNetWorkIsAvailable && mListSubject.size() == 0) {
                if (!mSubjectLoading) {
                    firstLoadSubject();
                }
            }
        }
    }

    /**
     * Clears the loading state, then shows either the list or the empty panel, whose text depends
     * on whether the network was up when the list came back empty.
     */
    private void hideProgressLoading() {
        mSubjectLoading = false;
        mProgressLoadingApp.setVisibility(View.GONE);

        if (mListSubject.size() > 0) {
            mFirstLoadingView.setVisibility(View.GONE);
            mLoadingNotNetView.setVisibility(View.GONE);
        } else {
            mFirstLoadingView.setVisibility(View.GONE);
            mLoadingNotNetView.setVisibility(View.VISIBLE);
            if (mNetWorkIsAvailable) {
                mLoadingErrorInfo.setText(R.string.loading_net_not_content_warn);
            } else {
                mLoadingErrorInfo.setText(R.string.loading_net_disconnect_warn);
            }
        }
    }

    /**
     * Created in onCreate with no Looper argument, so messages are handled on the main thread and
     * may touch views directly.
     */
    private class SubjectHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Bundle bundle = msg.getData();
            int status = bundle.getInt("status", -100);
            switch (type) {
                // subject list request finished
                case DataRequestManager.MESSAGE_SUBJECT: {
                    handleSubjectList(bundle, status);
                    // hideProgressLoading runs after every status, so a failed first request also
                    // shows the empty panel with its retry button.
                    hideProgressLoading();
                    break;
                }

                default:
                    break;
            }

        }

    }

}
