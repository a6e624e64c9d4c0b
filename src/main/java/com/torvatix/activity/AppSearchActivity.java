/*
 * Searches an app catalog by keyword and shows the results as a paged list, with hot-word chips, a
 * keyword-suggestion popup and each row's live download and install state. Every search trigger
 * (search button, IME search action, hot-word chip, popup entry) goes through searchAppsByWords,
 * which either starts a fresh search or asks for the next page through DataRequestManager. Replies
 * and download events arrive as messages on SearchSuggestAppHandler, which appends pages, updates
 * counters and redraws single rows. The fields mPage, isDownloading, isLoadAll, isSearchNextPage,
 * SearchFlag and keyWord are shared by the scroll listener, the handler and the back/up paths, so
 * they must stay consistent. onCreate registers the handler and a package-change receiver, and
 * onDestroy removes both.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.adapter.SearchResultListAdapter;
import com.torvatix.core.DataRequestManager;
import com.torvatix.core.model.App;
import com.torvatix.core.model.SearchTip;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.Constant;
import com.torvatix.utils.DownloadLoaderManager;
import com.torvatix.utils.SearchUtils;
import com.torvatix.utils.StringUtils;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;
import com.torvatix.widget.LineBreakLayout;
import com.torvatix.widget.SearchKeyWordPop;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

public class AppSearchActivity extends Activity {

    /**
     * Singleton taken in registerDownloadLoaderManager; it is used again to unregister the handler
     * in onDestroy and to drive the download icon animation in onResume.
     */
    private DownloadLoaderManager mDownloadLoaderManager;

    /**
     * True from the moment a request is sent until handleList processes a reply; while it is true
     * the scroll listener will not ask for another page.
     */
    private boolean isDownloading;

    /**
     * Set once a search has started; back, home and up then return to the hot-word view instead of
     * closing the activity.
     */
    private boolean SearchFlag = false;

    /**
     * Number of the next page to request. It starts at 1, grows only when a non-empty page arrives
     * and goes back to 1 on a fresh search or when results are left. Example: once page 1 arrives
     * it becomes 2, so the next scroll requests page 2.
     */
    private int mPage = 1;

    /**
     * Backing list shared with the adapter; a fresh search clears this same instance and wraps it
     * in a new adapter rather than replacing it.
     */
    private ArrayList<App> mListApps;

    private SearchResultListAdapter mAdapter;

    private ListView mList;

    private RelativeLayout mListLayout;

    private LinearLayout mProgressBar;

    private TextView mWarnInfo;

    private LinearLayout mWarnInfoLayout;

    private DataRequestManager mDataRequester;

    private Context mContext;

    private TextView mSearchAppTotal;

    private View mProgressLoadingApp;

    /**
     * Whether the latest request continues paging; handleList uses it to drop replies for pages
     * above 1 that arrive while a fresh search is running.
     */
    private boolean isSearchNextPage;

    /**
     * Stops further paging once the page or item limit is reached, an empty page arrives or a
     * request fails; cleared by a fresh search.
     */
    private boolean isLoadAll;

    /**
     * Hot words from the MESSAGE_SHOW_KEYWORD reply; null until that reply arrives.
     */
    private ArrayList<String> mHotWords;

    private LineBreakLayout mHotWordsLayout;

    private LinearLayout mRefreshBtn;

    /**
     * Words of the latest search, reused for retry and next-page requests and matched against each
     * reply; handleList strips tabs and line breaks from it and trims it in place.
     */
    private String keyWord;

    /**
     * Keyword type sent with each request, either USER_INPUT or SYSTEM_PROVIDER, and kept for
     * retries and paging.
     */
    private int mInputFlag;

    private PackageInstallChangedReceiver mPackageInstallChangedReceiver;

    private EditText mEditor;

    private LinearLayout mSearchButton;

    /**
     * Tip names used by searchSuggest; starts empty and is replaced whenever a successful
     * MESSAGE_SEARCH_TIPS reply arrives.
     */
    private ArrayList<SearchTip> mSearchTipList = new ArrayList<SearchTip>();

    private ImageView mClearBtn;

    private ImageView mSearchImage;

    /**
     * Set just before the editor text is changed from code so that afterTextChanged skips showing
     * the popup once; afterTextChanged then clears it.
     */
    private boolean mNotShowSearchPopWhenClickKeyWord = false;

    private SearchKeyWordPop mSearchKeyWordPop;

    private TextView mRefreshNetWork;

    /**
     * Page count reported by the first app of the latest non-empty page; the scroll listener
     * compares it with the pages already loaded.
     */
    private int mListTotalPages = 0;

    /**
     * The handler must be created before it is registered with the download manager and the
     * request manager, or those would hold null. Hot words and tips are requested last, and their
     * replies come back on that handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_search_activity);
        AndroidUtil.shieldSystemFont(this);

        mProgressBar = (LinearLayout) findViewById(R.id.progress);
        mHotWordsLayout = (LineBreakLayout) findViewById(R.id.suggest_apps);
        mContext = this;
        setActionBar();
        mSearchAppHandler = new SearchSuggestAppHandler();
        registerDownloadLoaderManager();
        registerBroadCastReveiver();

        mDataRequester = new DataRequestManager(this);
        mDataRequester.register(mSearchAppHandler);

        mRefreshBtn = (LinearLayout) findViewById(R.id.refresh_btn);
        mSearchImage = (ImageView) findViewById(R.id.search_activity_image);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshHotWords();
            }
        });

        mListApps = new ArrayList<App>();

        mList = (ListView) findViewById(R.id.list);
        mListLayout = (RelativeLayout) findViewById(R.id.layout_list);
        mSearchAppTotal = (TextView) findViewById(R.id.header_text);

        mWarnInfo = (TextView) findViewById(R.id.loading_error_info);
        mWarnInfoLayout = (LinearLayout) findViewById(R.id.loading_not_net);
        mProgressLoadingApp = findViewById(R.id.loading);

        mRefreshNetWork = (TextView) findViewById(R.id.loading_refresh_network);
        // Retries the last search as a fresh search, but only when a network connection exists;
        // otherwise a toast is shown.
        mRefreshNetWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Utils.isNetworkConnected(mContext)) {
                    isSearchNextPage = false;
                    searchAppsByWords(keyWord, mInputFlag, isSearchNextPage);
                } else {
                    Toast.makeText(mContext, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                }

            }
        });

        loadAutoCompleteData();
        initView();
    }

    private View mDownloadIconView;

    private void initView() {
        mDownloadIconView = findViewById(R.id.download_image_icon);
    }

    /**
     * Home works like back: with results shown it returns to the hot-word view and resets paging,
     * otherwise it finishes; any other item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (SearchFlag) {
                    mListLayout.setVisibility(View.GONE);
                    mRefreshBtn.setVisibility(View.VISIBLE);
                    mSearchImage.setVisibility(View.VISIBLE);
                    mHotWordsLayout.setVisibility(View.VISIBLE);
                    SearchFlag = false;
                    isSearchNextPage = false;
                    isLoadAll = false;
                    mPage = 1;
                } else {
                    finish();
                }
            }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * 根据关键字搜索应用
     * 
     * @param words 搜索词
     * @param flag 标识1是输入，0是点击
     * @param searchNext 是否是翻页
     */
    private void searchAppsByWords(String words, int flag, boolean searchNext) {
        // A fresh search resets paging and the load-all flag; a continuation keeps both so that
        // mPage picks the next page.
        if (!searchNext) {
            mPage = 1;
            isLoadAll = false;
        }

        // A new adapter is built on every fresh search around the cleared list, and the click and
        // scroll listeners are attached again to the list view.
        if (mListApps != null && (!searchNext)) {
            mListApps.clear();
            mAdapter = new SearchResultListAdapter(AppSearchActivity.this, mListApps, mSearchAppHandler, mDataRequester);
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(mListOnItemClickListener);
            mList.setOnScrollListener(mListOnScrollListener);
            isLoadAll = false;
        }

        // Paging is capped at 10 pages and 100 items. Example: after ten non-empty pages mPage is
        // 11, so instead of requesting, the code sets isLoadAll and shows the load-all toast.
        if (mPage <= 10 && mListApps.size() < 100) {
            mRefreshBtn.setVisibility(View.GONE);
            mSearchImage.setVisibility(View.GONE);
            mHotWordsLayout.setVisibility(View.GONE);
            // A next-page request shows only the footer spinner and keeps the list visible, while
            // a fresh search hides the list behind the full progress view.
            if (searchNext) {
                mProgressLoadingApp.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mListLayout.setVisibility(View.GONE);
            }

            SearchFlag = true;
            keyWord = words;
            // Blocks further scroll-triggered requests until handleList processes this reply.
            isDownloading = true;
            mDataRequester.requestSearchList(words, flag, mPage);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
        } else {
            isLoadAll = true;
            Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
        }

    }

    android.widget.AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The adapter is given the visible range so that refreshDownloadPersent can skip rows
            // off screen; the bottom value is one past the last visible row.
            mAdapter.setFirstItem(firstVisibleItem);
            mAdapter.setBottomItem(firstVisibleItem + visibleItemCount);

            int lastInScreen = firstVisibleItem + visibleItemCount;

            // Paging is considered only when the last row is on screen. Offline, with no request
            // pending, only a toast is shown. A list that fits entirely on screen
            // (visibleItemCount equal to totalItemCount) never triggers paging.
            if (totalItemCount != 0 && lastInScreen == totalItemCount) {
                if (isDownloading == false && !Utils.isNetworkConnected(mContext)) {
                    Toast.makeText(mContext, R.string.loading_net_disconnect_warn, Toast.LENGTH_SHORT).show();
                } else if (isLoadAll == false && isDownloading == false && visibleItemCount != totalItemCount) {
                    // mPage - 1 is the number of pages already loaded. Example: with 3 total pages
                    // and mPage 3, 3 > 2 requests page 3; once it arrives mPage is 4, 3 > 3 fails,
                    // and the load-all toast is shown.
                    if (mListTotalPages > mPage - 1) {
                        isSearchNextPage = true;
                        searchAppsByWords(keyWord, mInputFlag, isSearchNextPage);
                    } else {
                        Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT).show();
                        isLoadAll = true;
                    }

                }
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // While flinging the adapter is marked busy, and once the fling ends bitmaps are
            // recycled relative to the first visible row.
            if (scrollState == SCROLL_STATE_FLING) {
                mAdapter.setIsBusy(true);
            } else {
                mAdapter.setIsBusy(false);
                mAdapter.onRecycleBitmap(view.getFirstVisiblePosition());
            }
        }
    };

    /**
     * Opens the detail screen for the tapped app; the come_from value uses a 1-based position, so
     * the first row sends "search@1".
     */
    AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent(AppSearchActivity.this, AppDetailActivity.class);
            App app = mListApps.get(position);
            intent.putExtra("app", app);
            String comeFrom = "search@" + (position + 1);
            intent.putExtra("come_from", comeFrom);
            startActivity(intent);
        }
    };

    /**
     * Counterpart of registerDownloadLoaderManager, called from onDestroy.
     */
    private void unRegisterDownladerManager() {
        mDownloadLoaderManager.unRegisterForDownloadStuatus(this.mSearchAppHandler);
    }

    private SearchSuggestAppHandler mSearchAppHandler;

    /**
     * Must run after mSearchAppHandler is assigned, because the handler reference is registered as
     * it is at call time.
     */
    public void registerDownloadLoaderManager() {
        mDownloadLoaderManager = DownloadLoaderManager.getInstance();
        mDownloadLoaderManager.registerForDownloadStuatus(this.mSearchAppHandler);
    }

    /**
     * Listens for the app's package-change action so rows can show install results; unregistered
     * in onDestroy.
     */
    private void registerBroadCastReveiver() {
        mPackageInstallChangedReceiver = new PackageInstallChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.Action.PACKAGE_CHANGE);
        // The flags overload and RECEIVER_NOT_EXPORTED exist only from API 33. They keep this
        // app-defined action, on which APK files are deleted, from being delivered by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPackageInstallChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPackageInstallChangedReceiver, filter);
        }
    }

    private TclActionBar mActionBar;

    /**
     * Builds a custom action bar holding the search editor, the search and clear buttons, and the
     * keyword popup anchored to the search area; the popup reports picks through
     * mSearchFromPopWindown.
     */
    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayMenu(false);
        mActionBar.setBackListener(actionUpClickListener);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout actionBarSearch = (RelativeLayout) inflater.inflate(R.layout.action_bar_search, null);
        mEditor = (EditText) actionBarSearch.findViewById(R.id.search_editor);
        mActionBar.setCustomExtraView(actionBarSearch);
        RelativeLayout searchRelativeLayout = (RelativeLayout) actionBarSearch.findViewById(R.id.search_relation);
        mSearchKeyWordPop = new SearchKeyWordPop(this, searchRelativeLayout, mSearchFromPopWindown);
        mSearchButton = (LinearLayout) actionBarSearch.findViewById(R.id.search_btn);

        // Focus is requested at once, but the soft keyboard is asked for 998 ms later from the
        // Timer's background thread.
        Timer timer = new Timer();
        timer.schedule(new java.util.TimerTask() {

            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
                im.showSoftInput(mEditor, 0);
            }
        }, 998);
        mEditor.requestFocus();

        // Empty text only shows a toast; otherwise a fresh USER_INPUT search starts and the words
        // are saved as a recent keyword.
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchString = mEditor.getText().toString();
                if (!TextUtils.isEmpty(searchString)) {
                    isSearchNextPage = false;
                    mInputFlag = Constant.KeywordType.USER_INPUT;
                    searchAppsByWords(searchString, mInputFlag, isSearchNextPage);
                    SearchUtils.getUtils().setRecentSearchKeywords(mContext, searchString);

                } else {
                    Toast.makeText(mContext, R.string.search_not_search_keyword, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mClearBtn = (ImageView) actionBarSearch.findViewById(R.id.clear_btn);

        // Clearing the text triggers the watcher below, which hides this button and shows recent
        // keywords.
        mClearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEditor.setText("");
            }
        });

        mEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text replaces the popup with the recent keywords and hides the clear button. Any
                // text dismisses it here, and afterTextChanged then shows it again with
                // suggestions.
                if (TextUtils.isEmpty(s)) {
                    mClearBtn.setVisibility(View.GONE);
                    if (null != mSearchKeyWordPop) {
                        mSearchKeyWordPop.disMiss();
                        mSearchKeyWordPop.show(true, null);
                    }
                } else {
                    mClearBtn.setVisibility(View.VISIBLE);
                    mClearBtn.setImageResource(R.drawable.input_delete);

                    if (null != mSearchKeyWordPop && mSearchKeyWordPop.isShow()) {
                        mSearchKeyWordPop.disMiss();
                    }
                }

                // Input is capped at 125 characters. Calling setText here runs the watcher again,
                // but the second pass sees exactly 125 characters and stops. Example: pasting to
                // 130 characters with the cursor at 130 cuts the text to 125 and moves the cursor
                // to 125.
                Editable editable = mEditor.getText();
                int len = editable.length();
                if (len > 125) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String newStr = editable.toString().substring(0, 125);
                    mEditor.setText(newStr);
                    editable = mEditor.getText();

                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                        Selection.setSelection(editable, selEndIndex);
                    }
                    Toast.makeText(mContext, R.string.search_keywords_too_length, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Suggestions are built only for non-empty text; when the text was set from code,
                // the flag stops the popup from showing this one time and is then cleared.
                if (!TextUtils.isEmpty(s)) {
                    ArrayList<String> suggestWords = searchSuggest(s.toString());
                    if (!mNotShowSearchPopWhenClickKeyWord) {
                        mSearchKeyWordPop.show(false, suggestWords);
                    }
                    mNotShowSearchPopWhenClickKeyWord = false;
                }
            }
        });

        mEditor.setOnEditorActionListener(mEditorActionListener);

        // Tapping an empty editor shows the recent-keyword popup again after it has been
        // dismissed.
        mEditor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mEditor.getText().toString()) && null != mSearchKeyWordPop) {
                    mSearchKeyWordPop.show(true, null);
                }

            }
        });

    }

    /**
     * Up button handler: it does the same reset as back but also hides the progress and warning
     * views. Outside results it hides the keyboard and dismisses the popup before finishing.
     */
    View.OnClickListener actionUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SearchFlag) {
                mListLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mWarnInfoLayout.setVisibility(View.GONE);
                mRefreshBtn.setVisibility(View.VISIBLE);
                mSearchImage.setVisibility(View.VISIBLE);
                mHotWordsLayout.setVisibility(View.VISIBLE);
                SearchFlag = false;
                isSearchNextPage = false;
                isLoadAll = false;
                mPage = 1;
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (mSearchKeyWordPop != null) {
                    if (mSearchKeyWordPop.isShow()) {
                        mSearchKeyWordPop.disMiss();
                    }
                }

                finish();
            }
        }
    };

    /**
     * The IME search action behaves like the search button except that empty text is ignored
     * silently; returning false lets the framework continue its own handling of the action.
     */
    TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                // No break follows this case, so it falls through into default, which only breaks.
                case EditorInfo.IME_ACTION_SEARCH:
                    String searchString = mEditor.getText().toString();
                    if (!TextUtils.isEmpty(searchString)) {
                        isSearchNextPage = false;
                        mInputFlag = Constant.KeywordType.USER_INPUT;
                        searchAppsByWords(searchString, mInputFlag, isSearchNextPage);
                        SearchUtils.getUtils().setRecentSearchKeywords(mContext, searchString);
                    }

                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Both replies arrive on mSearchAppHandler as MESSAGE_SHOW_KEYWORD and MESSAGE_SEARCH_TIPS.
     */
    private void loadAutoCompleteData() {
        mDataRequester.requestShowKeyword();
        mDataRequester.requestSearchTips(false);
    }

    /**
     * Created during activity construction on the main thread, so addView runs there even though
     * the chips are built on a worker thread.
     */
    private Handler mRefreshHotWordHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj instanceof LinearLayout) {
                LinearLayout hotWord = (LinearLayout) msg.obj;
                mHotWordsLayout.addView(hotWord);
            }
        };
    };

    /**
     * Does nothing when no hot words are loaded. Otherwise it clears the chips and hides the chip
     * area, refresh button and image until the task's onPostExecute decides whether to show them
     * again.
     */
    public void refreshHotWords() {
        if (mHotWords != null && mHotWords.size() > 0) {
            mHotWordsLayout.removeAllViews();
            mHotWordsLayout.setVisibility(View.GONE);
            mRefreshBtn.setVisibility(View.GONE);
            mSearchImage.setVisibility(View.GONE);
            try {
                // Each refresh runs on a newly created cached thread pool; a rejected task is only
                // logged.
                new AddHotWordsTextAsyncTask().executeOnExecutor(java.util.concurrent.Executors.newCachedThreadPool(),
                        new Void[] { null, null });
            } catch (RejectedExecutionException e) {
                Log.e("torvaTix", "getVideosByAsyncTask exception " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    class AddHotWordsTextAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mHotWordsLayout.setFirstMeasure(true);

            // The start index comes from the layout's stored position and resets to 0 when it is a
            // multiple of the word count. Example: with 45 words, position 40 gives chips 40 to
            // 44, while position 45 or 0 gives chips 0 to 19.
            if (mHotWordsLayout.getPosition() % mHotWords.size() == 0) {
                mHotWordsLayout.setPosition(0);
            }
            // At most 20 chips are built, and never past the last word.
            for (int i = mHotWordsLayout.getPosition(); i < mHotWordsLayout.getPosition()
                    + 20
                    && i <= mHotWords.size() - 1; i++) {
                String name = mHotWords.get(i);
                TextView btn = new TextView(mContext);
                btn.setText(name);
                btn.setTextSize(16f);
                btn.setBackgroundResource(R.drawable.hotword_button);
                int padding = dipToPx(12);
                btn.setPadding(padding, dipToPx(5), padding, dipToPx(5));
                btn.setTextColor(getResources().getColor(R.color.argb_ff333333));

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, dipToPx(8), 0);
                btn.setLayoutParams(lp);

                LinearLayout layout = new LinearLayout(mContext);
                layout.setBackgroundColor(getResources().getColor(R.color.abs__background_holo_light));
                layout.addView(btn);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                btn.setOnClickListener(new HotWordClickListener(name));
                // Each chip is handed to mRefreshHotWordHandler as a message so it is added to the
                // layout on that handler's thread.
                Message message = new Message();
                message.obj = layout;
                mRefreshHotWordHandler.sendMessage(message);
            }
            return null;
        }

        /**
         * Runs on the main thread. The chips come back only when no results, progress or warning
         * view is showing, so they do not cover a search started in the meantime.
         */
        @Override
        public void onPostExecute(Void v) {
            if (!mListLayout.isShown() && !mProgressBar.isShown() && !mWarnInfoLayout.isShown()) {
                mHotWordsLayout.setVisibility(View.VISIBLE);
                mRefreshBtn.setVisibility(View.VISIBLE);
                mSearchImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Click handler for one hot-word chip, holding the word it searches for.
     */
    class HotWordClickListener implements View.OnClickListener {

        String appName;

        public HotWordClickListener(String appName) {
            this.appName = appName;
        }

        @Override
        public void onClick(View v) {
            isSearchNextPage = false;
            mInputFlag = Constant.KeywordType.SYSTEM_PROVIDER;
            searchAppsByWords(appName, mInputFlag, isSearchNextPage);
            // The flag is set before setText so that afterTextChanged does not open the suggestion
            // popup for this programmatic text.
            mNotShowSearchPopWhenClickKeyWord = true;
            mEditor.setText(appName);
            SearchUtils.getUtils().setRecentSearchKeywords(mContext, appName);

        }
    }

    /**
     * Converts dp to pixels as dip * densityDpi / 160, rounded. Example: 12 dp at 480 dpi gives 12
     * * 480 / 160 = 36 px.
     */
    private int dipToPx(int dip) {
        return Math.round(dip * getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Receives both DataRequestManager replies and download-status messages. It is created in
     * onCreate on the main thread, so handleMessage runs there. Each download-status case finds
     * the first row whose package name matches, sets that row's status and redraws only that row.
     */
    private class SearchSuggestAppHandler extends Handler {

        /**
         * Minimum gap in milliseconds between two progress redraws.
         */
        private final static long SRefreshInterval = 500;

        /**
         * Time of the last progress redraw. It is shared by all rows, so at most one progress
         * redraw happens per 500 ms across the whole list.
         */
        private Long mLastRefreshDownloadTime = 0L;

        private Long mCurrentRefreshDownloadTime;

        public void handleMessage(Message msg) {
            int type = msg.what;
            Bundle bundle = msg.getData();
            Context context = AppSearchActivity.this;

            switch (type) {

                case DataRequestManager.MESSAGE_FEATURED:
                    handleList(msg, bundle, context);
                    break;
                // The install file could not be found: a dialog offers to download again with the
                // message's come_from, or "search@1" when it is missing; cancel just closes the
                // dialog.
                case DataRequestManager.MESSAGE_APK_INSTALL_CANNOT_FIND_FILE: {
                    final App reDownloadApp = (App) msg.obj;
                    final String comeFrom = bundle.getString("come_from", "search@1");
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppSearchActivity.this,
                            R.style.BgTransparentDialog);
                    builder.setTitle(R.string.install_not_find_file_title);
                    builder.setMessage(R.string.install_not_find_file_content);
                    builder.setPositiveButton(R.string.button_define, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadLoaderManager.getInstance().reDownload(AppSearchActivity.this, reDownloadApp,
                                    comeFrom);
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    break;
                }
                // A failed download puts the matching row in PAUSE, the same state an explicit
                // pause uses below.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_FAIL:
                    App failedApp = (App) msg.obj;
                    String failedAppId = failedApp.getPackageName();
                    for (int i = 0; i < mListApps.size(); i++) {
                        App currentApp = (App) mAdapter.getItem(i);
                        if (failedAppId.equals(currentApp.getPackageName())) {
                            currentApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            refreshItemDowloadState(failedApp, i);
                            break;
                        }
                    }
                    break;
                // Unlike most cases here, this one and the installing case check for a null app
                // and list first.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_START:
                    App startedApp = (App) msg.obj;
                    if (startedApp != null && mListApps != null) {
                        String startedAppId = startedApp.getPackageName();
                        for (int i = 0; i < mListApps.size(); i++) {
                            App currentApp = (App) mAdapter.getItem(i);
                            if (startedAppId.equals(currentApp.getPackageName())) {
                                currentApp.setDownloadStatus(Constant.DownloadConstants.START);
                                refreshItemDowloadState(startedApp, i);
                                break;
                            }
                        }
                    }
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_OVER:
                    App finishedApp = (App) msg.obj;
                    String finishedAppId = finishedApp.getPackageName();
                    for (int i = 0; i < mListApps.size(); i++) {
                        App currentApp = (App) mAdapter.getItem(i);
                        if (finishedAppId.equals(currentApp.getPackageName())) {
                            currentApp.setDownloadStatus(Constant.DownloadConstants.DONE);
                            refreshItemDowloadState(finishedApp, i);
                            break;
                        }
                    }
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PAUSE:
                    App toPauseApp = (App) msg.obj;
                    String toPauseId = toPauseApp.getPackageName();
                    for (int i = 0; i < mListApps.size(); i++) {
                        App currentApp = (App) mAdapter.getItem(i);
                        if (toPauseId.equals(currentApp.getPackageName())) {
                            currentApp.setDownloadStatus(Constant.DownloadConstants.PAUSE);
                            refreshItemDowloadState(toPauseApp, i);
                            break;
                        }
                    }
                    break;
                // Progress updates are throttled and filtered by visibility in
                // refreshDownloadPersent.
                case Constant.Action.MESSAGE_UPDATE_DOWNLOAD_PROGRESS:
                    refreshDownloadPersent(msg);
                    break;
                // Cancelling clears the row's size and percent to 0 and sets status NO, so the row
                // shows no download.
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_CANCEL:
                    App cancelledApp = (App) msg.obj;
                    String cancelledAppId = cancelledApp.getPackageName();
                    for (int i = 0; i < mListApps.size(); i++) {
                        App currentApp = (App) mAdapter.getItem(i);
                        if (cancelledAppId.equals(currentApp.getPackageName())) {
                            currentApp.setDownloadStatus(Constant.DownloadConstants.NO);
                            currentApp.setDownloadSize(0);
                            currentApp.setDownLoadPercent(0);
                            refreshItemDowloadState(cancelledApp, i);
                            break;
                        }
                    }
                    break;
                case DataRequestManager.MESSAGE_APK_INSTALLING:
                    App installingApp = (App) msg.obj;
                    if (installingApp != null) {
                        String installingAppId = installingApp.getPackageName();
                        for (int i = 0; i < mListApps.size(); i++) {
                            App currentApp = (App) mAdapter.getItem(i);
                            if (installingAppId.equals(currentApp.getPackageName())) {
                                currentApp.setDownloadStatus(Constant.DownloadConstants.INSTALL);
                                refreshItemDowloadState(installingApp, i);
                                break;
                            }
                        }
                    }
                    break;
                case DataRequestManager.MESSAGE_APK_DOWNLOAD_PENDING:
                    App pendingApp = (App) msg.obj;
                    String pendingAppId = pendingApp.getPackageName();
                    for (int i = 0; i < mListApps.size(); i++) {
                        App currentApp = (App) mAdapter.getItem(i);
                        if (pendingAppId.equals(currentApp.getPackageName())) {
                            currentApp.setDownloadStatus(Constant.DownloadConstants.PENDING);
                            refreshItemDowloadState(pendingApp, i);
                            break;
                        }
                    }
                    break;

                // Hot words arrive here once; the chips are then built by refreshHotWords.
                case DataRequestManager.MESSAGE_SHOW_KEYWORD:
                    mHotWords = (ArrayList<String>) msg.obj;
                    if (mHotWords != null) {
                        refreshHotWords();
                    }
                    break;
                case DataRequestManager.MESSAGE_SEARCH_TIPS:
                    handSearchTipList(msg, bundle, context);
                    break;

                default:
                    break;
            }
        }

        /**
         * Handles one search-result reply. A missing status defaults to -100 and is ignored; 0
         * means success and any other value means failure.
         */
        private void handleList(Message msg, Bundle bundle, Context context) {
            int status = bundle.getInt("status", -100);
            try {
                // The stored keyword is normalised in place so that the encoded form matches the
                // keyword the reply carries.
                keyWord = keyWord.replaceAll("[\\t\\n\\r]", "").trim();
                // Drops stale replies. The check passes only if the UTF-8 URL-encoded keyword
                // equals the reply's "keyword", and the reply is page 1 or paging is under way; &&
                // binds tighter than ||. Example: a late page-2 reply that arrives after a fresh
                // search of the same words is dropped because isSearchNextPage is false.
                if (!java.net.URLEncoder.encode(keyWord, "UTF-8").equals(bundle.getString("keyword"))
                        || Integer.parseInt(bundle.getString("page")) != 1 && isSearchNextPage == false) {
                    return;
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            switch (status) {
                case -100:
                    break;

                case 0:
                    ArrayList<App> list = (ArrayList<App>) msg.obj;
                    if (list != null) {
                        if (list.size() > 0) {
                            // mPage only advances on a non-empty page, so an empty or failed page
                            // is requested again the next time paging is allowed.
                            mPage++;
                            mListApps.addAll(list);
                            mListTotalPages = list.get(0).getPages();
                            // The shown total is capped at 100 to match the paging limit. Example:
                            // a total of 250 shows "100", and 37 shows "37".
                            mSearchAppTotal.setText(list.get(0).getTotal() > 100 ? ""
                                    + 100 : list.get(0).getTotal() + "");
                            mAdapter.notifyDataSetChanged();
                            // The full progress view is shown only during a fresh search, so this
                            // reveals the list on the first page only; next pages just hide the
                            // footer spinner.
                            if (mProgressBar.isShown()) {
                                mListLayout.setVisibility(View.VISIBLE);
                                mHotWordsLayout.setVisibility(View.GONE);
                            }
                            mProgressBar.setVisibility(View.GONE);
                            mProgressLoadingApp.setVisibility(View.GONE);
                            mWarnInfoLayout.setVisibility(View.GONE);
                        } else {
                            // An empty page ends paging. Past page 1 only a toast is shown; on
                            // page 1 the "no content" warning replaces the progress view.
                            isLoadAll = true;
                            if (mPage > 1) {
                                Toast.makeText(mContext, R.string.download_applist_status_loadall, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                if (mProgressBar.isShown()) {
                                    mWarnInfo.setText(R.string.loading_net_not_content_warn);
                                    mWarnInfoLayout.setVisibility(View.VISIBLE);
                                }
                                mProgressBar.setVisibility(View.GONE);
                                mProgressLoadingApp.setVisibility(View.GONE);
                            }

                        }
                        isDownloading = false;
                    }

                    break;

                // Any non-zero status ends paging. During a fresh search the warning text depends
                // on whether the network is connected at that moment.
                default:
                    isLoadAll = true;
                    if (mProgressBar.isShown()) {
                        mWarnInfo.setText(!Utils.isNetworkConnected(mContext) ? R.string.loading_net_disconnect_warn
                                : R.string.loading_net_not_content_warn);
                        mWarnInfoLayout.setVisibility(View.VISIBLE);
                    }
                    mProgressBar.setVisibility(View.GONE);
                    mProgressLoadingApp.setVisibility(View.GONE);
                    isDownloading = false;
                    break;
            }
        }

        /**
         * Copies percent and size into every row with a matching package name. It redraws a row
         * only if 500 ms have passed since the last redraw, the list is not flinging, and the row
         * is within one row of the visible range.
         */
        private void refreshDownloadPersent(Message msg) {
            App app = (App) msg.obj;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                mCurrentRefreshDownloadTime = System.currentTimeMillis();
                String downloadId = app.getPackageName();
                for (int i = 0; i < mListApps.size(); i++) {
                    App currentApp = mListApps.get(i);
                    // A null row ends the scan for this whole message.
                    if (currentApp == null) {
                        return;
                    }
                    if (downloadId.equals(currentApp.getPackageName())) {
                        currentApp.setDownLoadPercent(app.getDownLoadPercent());
                        currentApp.setDownloadSize(app.getDownloadSize());
                        boolean refreshIntervalIsOK = ((mCurrentRefreshDownloadTime - mLastRefreshDownloadTime) > SRefreshInterval) ? true
                                : false;
                        // Example: first visible row 3 with 8 rows visible gives a bottom of 11,
                        // so rows 2 to 12 count as visible.
                        boolean isOnVisable = ((!mAdapter.getIsBusy())
                                && i >= mAdapter.getFirstItem() - 1 && i <= mAdapter
                                    .getBottomItem() + 1) ? true : false;
                        if (refreshIntervalIsOK && isOnVisable) {
                            refreshItemDowloadState(app, i);
                            mLastRefreshDownloadTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * 当有下载，安装，删除应用时，刷新Item
     * 
     * @param app
     * @param index
     */
    private void refreshItemDowloadState(App app, int index) {
        // The list index is turned into a child index by subtracting the first visible position.
        // Example: index 7 with row 5 first on screen gives child 2. Rows without a child view on
        // screen are not redrawn here.
        if ((index >= 0 || index <= mListApps.size() - 1) && mAdapter != null && index < mList.getCount()) {
            int childPositon = index - mList.getFirstVisiblePosition();
            if (childPositon >= 0 && childPositon < mList.getChildCount()) {
                mAdapter.refreshItem(app, mList.getChildAt(childPositon));
            }
        }
    }

    /**
     * Restarts the download icon animation on each resume, using the current state of the download
     * manager.
     */
    @Override
    public void onResume() {
        if (mDownloadIconView != null) {
            Utils.setDownloadAnimation(mContext, mDownloadLoaderManager, mDownloadIconView);
        }
        super.onResume();
    }

    /**
     * Undoes both registrations made in onCreate and lets the adapter release its resources.
     */
    @Override
    public void onDestroy() {
        unRegisterDownladerManager();
        unregisterReceiver(mPackageInstallChangedReceiver);
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * On the app's package-change broadcast, sets the install status of each row with the same
     * package name, moves a row in INSTALL to DONE, deletes the installed APK file and redraws the
     * whole list.
     */
    class PackageInstallChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Constant.Action.PACKAGE_CHANGE)) {
                String packageName = intent.getStringExtra("package_name");
                // Status defaults to 0 when the extra is absent; an empty package name matches no
                // row, but the list is still redrawn.
                int installStatus = intent.getIntExtra("status", 0);
                if (mAdapter != null) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        App appItem = (App) mAdapter.getItem(i);
                        if ((!StringUtils.isEmpty(packageName)) && packageName.equals(appItem.getPackageName())) {
                            appItem.setInstallStatus(installStatus);
                            if (appItem.getDownloadStatus() == Constant.DownloadConstants.INSTALL) {
                                appItem.setDownloadStatus(Constant.DownloadConstants.DONE);
                            }
                            if (installStatus == Constant.PackageInstallStatus.INSTALLED) {
                                AndroidUtil.deleteApkFileAfterInstall(context, packageName);
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Back reverses a search the same way the up button does; the refresh button and image come
     * back only once hot words have loaded. Back is always consumed, and other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isCompleted = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SearchFlag) {
                mListLayout.setVisibility(View.GONE);
                if (mHotWords != null) {
                    mRefreshBtn.setVisibility(View.VISIBLE);
                    mSearchImage.setVisibility(View.VISIBLE);
                }
                mHotWordsLayout.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mWarnInfoLayout.setVisibility(View.GONE);
                SearchFlag = false;
                isSearchNextPage = false;
                isLoadAll = false;
                mPage = 1;
            } else {
                this.finish();
            }
        } else {
            isCompleted = super.onKeyDown(keyCode, event);
        }
        return isCompleted;
    }

    /**
     * Given to SearchKeyWordPop in setActionBar; a non-empty keyword picked in the popup starts a
     * fresh USER_INPUT search and is saved as a recent keyword.
     */
    private Handler mSearchFromPopWindown = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DataRequestManager.SEARCH_BY_KEYWORD_FROM_POPWINDOW:

                    if (null == msg.obj) {
                        break;
                    }
                    String keywordFromPopwindow = (String) msg.obj;
                    if (!TextUtils.isEmpty(keywordFromPopwindow)) {
                        isSearchNextPage = false;
                        mInputFlag = Constant.KeywordType.USER_INPUT;
                        searchAppsByWords(keywordFromPopwindow, mInputFlag, isSearchNextPage);
                        SearchUtils.getUtils().setRecentSearchKeywords(mContext, keywordFromPopwindow);
                        // Set before setText so the picked word does not reopen the popup.
                        mNotShowSearchPopWhenClickKeyWord = true;
                        mEditor.setText(keywordFromPopwindow);
                    }

                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Only status 0 with a non-null list replaces the tips; any other reply keeps the previous
     * tips. Case 0 falls through into default.
     */
    private void handSearchTipList(Message msg, Bundle bundle, Context context) {

        int status = bundle.getInt("status", -100);
        switch (status) {
            case 0:
                ArrayList<SearchTip> searchTipList = (ArrayList<SearchTip>) bundle.get("searchTipList");
                if (searchTipList == null) {
                    return;
                }

                if (searchTipList != null) {
                    mSearchTipList = searchTipList;
                }

            default:
                break;
        }
    }

    /**
     * Builds suggestions in three stages, each in the order shown below. First, recent keywords
     * that start with the query. If fewer than four, tips starting with the query, sorted by
     * search count. If still fewer than four, tips containing the query elsewhere, sorted the same
     * way. Duplicates are skipped. The result is not capped at four, and matching is
     * case-sensitive.
     */
    private ArrayList<String> searchSuggest(String query) {
        boolean isEqual;

        ArrayList<SearchTip> suggestSearchTip = new ArrayList<SearchTip>();
        ArrayList<SearchTip> suggestIncludeQuerySearchTip = new ArrayList<SearchTip>();
        ArrayList<String> suggestIncludeQueryAppNames = new ArrayList<String>();
        ArrayList<String> suggestWords = new ArrayList<String>();
        ArrayList<String> recentKeywords = SearchUtils.getUtils().getRecentSearchKeywords(mContext);

        // 首先在最近搜索过的关键词里模糊匹配
        for (int i = 0; i < recentKeywords.size(); i++) {
            // Example: query "ca" with recent ["camera", "cat"] gives 2, which is fewer than 4, so
            // tips are searched next.
            if (recentKeywords.get(i).startsWith(query)) {
                suggestWords.add(recentKeywords.get(i));
            }
        }

        // 如果最近搜索的关键词里 模糊匹配4个 以内 或者 0 个。 则在应用名里继续匹配

        if (suggestWords.size() < 4 && mSearchTipList != null) {
            // 1.1 找出应用名里搜索词开头的关键词
            for (int i = 0; i < mSearchTipList.size(); i++) {
                if (mSearchTipList.get(i).getTipName().startsWith(query)) {
                    suggestSearchTip.add(mSearchTipList.get(i));
                }
            }

            // Bubble sort by search count, highest first; the strict < keeps the original order of
            // equal counts. Example: calculator(5), camera(9) becomes camera, calculator, so
            // camera is skipped as a duplicate and calculator is added, giving 3.
            if (suggestSearchTip.size() != 0) {

                // 冒泡 额匹配名称按搜索次数从多到少排列
                for (int i = 0; i < suggestSearchTip.size() - 1; i++) {
                    for (int j = 1; j < suggestSearchTip.size() - i; j++) {
                        SearchTip a;
                        if (suggestSearchTip.get(j - 1).getTipSearchTimes() < suggestSearchTip.get(j)
                                .getTipSearchTimes()) {
                            a = suggestSearchTip.get(j - 1);
                            suggestSearchTip.set(j - 1, suggestSearchTip.get(j));
                            suggestSearchTip.set(j, a);
                        }
                    }
                }
            }

            // 1.2 去掉重复的关键词 把应用名里的模糊匹配的添加到最近搜索词汇里
            for (int i = 0; i < suggestSearchTip.size(); i++) {
                // Each tip name is compared with every word collected so far, including names
                // added in this same loop.
                isEqual = false;

                if (suggestWords.size() == 0) {
                    suggestWords.add(suggestSearchTip.get(i).getTipName());
                } else {
                    for (int j = 0; j < suggestWords.size(); j++) {
                        if (suggestSearchTip.get(i).getTipName().equals(suggestWords.get(j))) {
                            isEqual = true;
                        }
                    }
                    if (!isEqual) {
                        suggestWords.add(suggestSearchTip.get(i).getTipName());
                    }
                }
            }
        }

        // This check sees the count after stage one, so stage two runs only when recent keywords
        // and prefix tips together still give fewer than four.
        if (suggestWords.size() < 4 && mSearchTipList != null) {

            // 2.1 找出应用名里包含搜索词的关键词
            for (int i = 0; i < mSearchTipList.size(); i++) {
                // Prefix matches are left out here because the first stage already collected them.
                if (!mSearchTipList.get(i).getTipName().startsWith(query)
                        && mSearchTipList.get(i).getTipName().indexOf(query) != -1) {
                    suggestIncludeQuerySearchTip.add(mSearchTipList.get(i));
                }
            }
            if (suggestIncludeQuerySearchTip.size() != 0) {

                for (int i = 0; i < suggestIncludeQuerySearchTip.size() - 1; i++) {
                    for (int j = 1; j < suggestIncludeQuerySearchTip.size() - i; j++) {
                        SearchTip a;
                        if (suggestIncludeQuerySearchTip.get(j - 1).getTipSearchTimes() < suggestIncludeQuerySearchTip
                                .get(j)
                                .getTipSearchTimes()) {
                            a = suggestIncludeQuerySearchTip.get(j - 1);
                            suggestIncludeQuerySearchTip.set(j - 1, suggestIncludeQuerySearchTip.get(j));
                            suggestIncludeQuerySearchTip.set(j, a);
                        }
                    }
                }

            }
            // 2.2 去掉重复的关键词
            for (int i = 0; i < suggestIncludeQuerySearchTip.size(); i++) {
                isEqual = false;
                if (suggestWords.size() == 0) {
                    suggestWords.add(suggestIncludeQuerySearchTip.get(i).getTipName());
                } else {
                    for (int j = 0; j < suggestWords.size(); j++) {
                        if (suggestIncludeQuerySearchTip.get(i).getTipName().equals(suggestWords.get(j))) {
                            isEqual = true;
                        }
                    }
                    if (!isEqual) {
                        suggestWords.add(suggestIncludeQuerySearchTip.get(i).getTipName());
                    }
                }
            }
        }

        // Passed to the popup by afterTextChanged; it may be empty when nothing matches.
        return suggestWords;
    }

}
