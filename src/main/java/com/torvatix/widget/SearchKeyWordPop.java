/*
 * Drop-down under an anchor view listing up to four keywords, either recent searches from
 * SearchUtils or suggestions passed in by the caller. Each show builds a new PopupWindow from the
 * layout, fills the four slots in order, and shows it 6 dp below the anchor. A click on a slot
 * hides the soft keyboard and sends that keyword to the caller's Handler. isShow tracks visibility
 * and is cleared by disMiss and by the window's dismiss listener.
 */
package com.torvatix.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.utils.SearchUtils;

import java.util.ArrayList;

public class SearchKeyWordPop implements View.OnClickListener {

    public static final String TAG = "MyDanceMoreMenu";
    public Activity mContext;
    public View mAnchorView;
    public PopupWindow mPopupMenu;
    private TextView mOneTextView;
    private LinearLayout mTwoLinearLayout;
    private TextView mTwoTextView;
    private LinearLayout mThreeLinearLayout;
    private TextView mThreeTextView;
    private LinearLayout mFourLinearLayout;
    private TextView mFourTextView;
    private LinearLayout mSearchPopwindowLinearLayout;

    /**
     * Replaced on each show and filled only when recent keywords are shown.
     */
    private ArrayList<String> mRecentKeywords;// 搜索关键词
    private Handler mHandler;
    /**
     * Set by show even when building the window failed, and cleared on any dismissal.
     */
    public boolean isShow;

    public SearchKeyWordPop(Activity context, View anchor, Handler handler) {
        this.mContext = context;
        this.mAnchorView = anchor;
        this.mHandler = handler;
    }

    private void initPopupWindow(boolean isShowRecent, ArrayList<String> suggestWords) {
        mRecentKeywords = new ArrayList<String>();
        // A new window on every show, so views and listeners from an earlier show are not reused.
        mPopupMenu = new PopupWindow(mContext, null, R.style.BgTransparentDialog);
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.search_keywords_history_layout, null);
        initView(view, isShowRecent, suggestWords);
        // The popup is as wide as the anchor at this moment; an anchor not yet laid out reports
        // width 0.
        int anchorWidth = mAnchorView.getWidth();
        mPopupMenu.setWidth(anchorWidth);
        mPopupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupMenu.setContentView(view);
        // With a background drawable set, a touch outside closes the window, which runs the
        // dismiss listener below.
        mPopupMenu.setOutsideTouchable(true);
        // Not focusable, so focus and the keyboard stay with the view that had them while the list
        // is up.
        mPopupMenu.setFocusable(false);
        mPopupMenu.setBackgroundDrawable(new BitmapDrawable());
        isShow = false;
        mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                isShow = false;
            }
        });
    }

    public void show(boolean isShowRecent, ArrayList<String> suggestWords) {
        try {
            initPopupWindow(isShowRecent, suggestWords);
            // Placed at the anchor's bottom-left corner and shifted 6 dp down.
            mPopupMenu.showAsDropDown(mAnchorView, 0, dipToPx(6));
        } catch (Exception e) {
            e.printStackTrace();
        }
        isShow = true;
    }

    public void disMiss() {
        try {
            // Does nothing for a window never created or already closed.
            if (mPopupMenu != null && mPopupMenu.isShowing()) {
                mPopupMenu.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isShow = false;
    }

    public boolean isShow() {
        return isShow;
    }

    @Override
    public void onClick(View v) {
        // Each slot's id picks the TextView whose current text is sent.
        switch (v.getId()) {
            case R.id.keyword_one:
                sendKeywordMessage(mOneTextView.getText().toString());
                break;
            case R.id.keyword_two:
                sendKeywordMessage(mTwoTextView.getText().toString());
                break;
            case R.id.keyword_tree:
                sendKeywordMessage(mThreeTextView.getText().toString());
                break;
            case R.id.keyword_four:
                sendKeywordMessage(mFourTextView.getText().toString());
                break;

            default:
                break;
        }

    }

    private void initView(View view, boolean isShowRecent, ArrayList<String> suggestWords) {
        mSearchPopwindowLinearLayout = (LinearLayout) view.findViewById(R.id.search_popwindow);

        mOneTextView = (TextView) view.findViewById(R.id.keyword_one);
        mOneTextView.setOnClickListener(this);

        mTwoLinearLayout = (LinearLayout) view.findViewById(R.id.layout_two);
        mTwoTextView = (TextView) view.findViewById(R.id.keyword_two);
        mTwoTextView.setOnClickListener(this);

        mThreeLinearLayout = (LinearLayout) view.findViewById(R.id.layout_tree);
        mThreeTextView = (TextView) view.findViewById(R.id.keyword_tree);
        mThreeTextView.setOnClickListener(this);

        mFourLinearLayout = (LinearLayout) view.findViewById(R.id.layout_four);
        mFourTextView = (TextView) view.findViewById(R.id.keyword_four);
        mFourTextView.setOnClickListener(this);

        // Recent keywords take the place of suggestWords entirely; suggestions are used only when
        // isShowRecent is false.
        if (isShowRecent) {
            mRecentKeywords = SearchUtils.getUtils().getRecentSearchKeywords(mContext);
            if (mRecentKeywords.size() > 0) {
                mSearchPopwindowLinearLayout.setVisibility(View.VISIBLE);
                // Slots fill from the first item; items past the fourth have no slot and are
                // skipped. Example: three keywords fill slots one to three and leave slot four as
                // the layout has it.
                for (int i = 0; i < mRecentKeywords.size(); i++) {
                    if (i == 0) {
                        mOneTextView.setText(mRecentKeywords.get(i));
                        // Slot one shows its TextView, while slots two to four show their
                        // enclosing layouts.
                        mOneTextView.setVisibility(View.VISIBLE);
                    }
                    if (i == 1) {
                        mTwoTextView.setText(mRecentKeywords.get(i));
                        mTwoLinearLayout.setVisibility(View.VISIBLE);
                    }
                    if (i == 2) {
                        mThreeTextView.setText(mRecentKeywords.get(i));
                        mThreeLinearLayout.setVisibility(View.VISIBLE);
                    }
                    if (i == 3) {
                        mFourTextView.setText(mRecentKeywords.get(i));
                        mFourLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // A null or empty list leaves the container as the layout defines it.
            if (suggestWords != null && suggestWords.size() > 0) {
                mSearchPopwindowLinearLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < suggestWords.size(); i++) {
                    if (i == 0) {
                        mOneTextView.setText(suggestWords.get(i));
                        mOneTextView.setVisibility(View.VISIBLE);
                    }
                    if (i == 1) {
                        mTwoTextView.setText(suggestWords.get(i));
                        mTwoLinearLayout.setVisibility(View.VISIBLE);
                    }
                    if (i == 2) {
                        mThreeTextView.setText(suggestWords.get(i));
                        mThreeLinearLayout.setVisibility(View.VISIBLE);
                    }
                    if (i == 3) {
                        mFourTextView.setText(suggestWords.get(i));
                        mFourLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 发送消息给父Activty响应请求
     * 
     * @param keyword
     */
    public void sendKeywordMessage(String keyword) {
        if (mHandler != null) {
            // The keyboard is hidden using the token of the activity's focused view before the
            // keyword is posted.
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContext.getCurrentFocus()
                    .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            Message message = new Message();
            message.what = DataRequestManager.SEARCH_BY_KEYWORD_FROM_POPWINDOW;
            // The keyword travels in obj; the what code from DataRequestManager identifies the
            // message.
            message.obj = keyword;
            mHandler.sendMessage(message);
        }

    }

    private int dipToPx(int dip) {
        // The same dp conversion as in the other widgets: at 320 dpi, 6 dp is 12 px.
        return Math.round(dip * mContext.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }
}
