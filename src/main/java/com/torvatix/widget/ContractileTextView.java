/*
 * Collapsible text block: a TextView sits in a frame, with a clickable arrow strip aligned right
 * below it. A pre-draw listener compares the laid-out line count with mMinLines, or setText does
 * when the count is already known; longer text is cut to mMinLines with an end ellipsis and the
 * arrow is shown. Clicking the arrow, or the text while the arrow shows, posts a task that
 * switches the line limit between mMinLines and the full count through mHandler. mHasMeasure
 * limits the check to once per text, and reset clears it for the next setText.
 */
package com.torvatix.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatix.R;

import java.util.Random;

public class ContractileTextView extends RelativeLayout {

    private TextView mTextView;
    private ImageView mImageView;
    private LinearLayout mImageViewLayout;
    /**
     * Line limit when collapsed; mMaxLines holds the full line count of the current text, and
     * stays 0 until it has been measured.
     */
    private int mMinLines = 3;//默认为3行
    private int mMaxLines;
    private Thread mThread;

    public ContractileTextView(Context context) {
        this(context, null);
    }

    public ContractileTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContractileTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        Resources res = getResources();
        Context ctx = getContext();
        
        FrameLayout textLay = new FrameLayout(ctx);
        // The frame needs an id so the arrow strip can be placed BELOW it; a random int serves as
        // that id.
        textLay.setId(new Random().nextInt());

        mTextView = new TextView(ctx);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setTextColor(res.getColor(R.color.argb_ff666666));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTextView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Runs before every draw but only acts until mHasMeasure is set; returning true lets
            // the draw go ahead either way.
            public boolean onPreDraw() {
                //兼容TextView多次draw的情况
                if (!mHasMeasure) {
                    mMaxLines = mTextView.getLineCount();
                    if (mMaxLines == 0) {
                        return true;//未完成测量
                    }
                    // Example: with mMinLines 3, text laid out on 5 lines gets setMaxLines(3) and
                    // the arrow; text on 2 or 3 lines hides the arrow.
                    if (mMaxLines > mMinLines) {
                        mTextView.setMaxLines(mMinLines);
                        mImageView.setVisibility(View.VISIBLE);
                        mImageViewLayout.setBackgroundResource(R.drawable.app_detail_application_power_selector_focuse);
                    } else {
                    	mImageView.setVisibility(View.GONE);
                    }
                    mHasMeasure = true;
                }
                return true;
            }
        });
        textLay.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams textLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(textLay, textLp);

        // The pre-draw listener above refers to mImageView and mImageViewLayout, which are only
        // assigned from here on; it cannot fire before drawing, and by then initViews has
        // finished.
        mImageView = new ImageView(ctx);
        mImageView.setVisibility(View.GONE);
        mImageView.setImageResource(R.drawable.down);
        // A 21x12 dp arrow with a 4 dp right margin, centred inside a 30 dp wide strip.
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(dipToPx(21), dipToPx(12));
        imgLp.setMargins(0, 0, dipToPx(4), 0);
        mImageView.setLayoutParams(imgLp);
        
        mImageViewLayout = new LinearLayout(ctx);
        mImageViewLayout.setLayoutParams(new LinearLayout.LayoutParams(dipToPx(30), LinearLayout.LayoutParams.MATCH_PARENT));
        mImageViewLayout.setGravity(Gravity.CENTER);
        mImageViewLayout.addView(mImageView);
        
        mImageViewLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                expandOrCollapse();
            }
        });
        mTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The text only toggles when something is hidden, that is, while the arrow is
                // showing.
                if (mImageView.getVisibility() == View.VISIBLE) {
                    expandOrCollapse();
                }
            }
        });

        LayoutParams imgLp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, dipToPx(30));
        imgLp2.addRule(ALIGN_PARENT_RIGHT);
        imgLp2.addRule(RelativeLayout.BELOW, textLay.getId());
        this.addView(mImageViewLayout, imgLp2);
    }

    /**
     * 调用时，仅传递TextView中的文本
     */
    public void setText(CharSequence text) {
        // Clears the old limit and mHasMeasure so the new text is measured from scratch.
        reset();

        mTextView.setText(text);
        mTextView.invalidate();

        // getLineCount is 0 while the TextView has no layout; in that case the pre-draw listener
        // does the check at the next draw.
        mMaxLines = mTextView.getLineCount();
        if (mMaxLines == 0) {
            return;//未完成测量
        }
        if (mMaxLines > mMinLines) {
            mTextView.setMaxLines(mMinLines);
            mImageView.setVisibility(View.VISIBLE);
        } else {
        	mImageView.setVisibility(View.GONE);
        }
        mHasMeasure = true;
    }

    /**
     * 设置文本size
     */
    public void setTextSize(float size) {
        mTextView.setTextSize(size);
    }

    /**
     * 设置文本size
     */
    public void setTextSize(int unit, float size) {
        mTextView.setTextSize(unit, size);
    }

    /**
     * 设置TextView折叠时的最小行数
     */
    public void setMinLines(int minLines) {
        // Reapplies the rule to the already measured count; before measurement mMaxLines is 0, so
        // the limit is lifted and the arrow hidden until the listener runs.
        mMinLines = minLines;
        if (mMaxLines > mMinLines) {
            mTextView.setMaxLines(mMinLines);
            mImageView.setVisibility(View.VISIBLE);
        } else {
        	// The whole text fits in mMinLines: no limit and no arrow.
        	mTextView.setMaxLines(Integer.MAX_VALUE);
        	mImageView.setVisibility(View.GONE);
        }
    }

    public int getMinLines() {
        return mMinLines;
    }

    private void reset() {
        mMaxLines = 0;
        mHasMeasure = false;
        mTextView.setText(null);
        mTextView.setMaxLines(Integer.MAX_VALUE);
        mImageView.setVisibility(View.GONE);
        mImageView.setImageResource(R.drawable.down);
    }

    /**
     * True once the current text's line count has been compared with mMinLines; reset clears it.
     */
    private boolean mHasMeasure;

    private void expandOrCollapse() {
        // Removes a toggle still pending from an earlier click, so only the latest one stays
        // queued.
        if (mThread != null) {
            mHandler.removeCallbacks(mThread);
        }
        mThread = new Thread() {
            @Override
            public void run() {
                // A line count equal to the full count means the text is expanded, so this click
                // collapses it; otherwise it expands. Example: with mMinLines 3 and mMaxLines 5, 5
                // lines are showing, so the message carries 3.
                final boolean isCollapse = mTextView.getLineCount() == mMaxLines;
                if (isCollapse) {
                    // The message's what field carries the new line limit itself, which
                    // handleMessage applies.
                    mHandler.sendEmptyMessage(mMinLines);
                } else {
                    mHandler.sendEmptyMessage(mMaxLines);
                }
                // Posted after the message, so the arrow changes after the limit does: "down" once
                // collapsed, "up" once expanded.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() { 
                        mImageView.setImageResource(isCollapse ? R.drawable.down : R.drawable.up);
                    }
                });
            }
        };
        // Run on the UI thread, which owns the layout it reads.
        mHandler.post(mThread);
    }

    /**
     * 供子线程更新UI用
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // what is used as the max line count, not as a message type.
            mTextView.setMaxLines(msg.what);
            mTextView.invalidate();
        };
    };
    
    private int dipToPx(int dip) {
        // densityDpi/160 is the dp scale; at 480 dpi, 21 dp gives 63 px and 30 dp gives 90 px.
        return Math.round(dip * getResources().getDisplayMetrics().densityDpi / 160.0f);
    }

}
