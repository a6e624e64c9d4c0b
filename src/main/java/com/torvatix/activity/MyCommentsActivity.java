/*
 * Lets the user write a comment of at most 160 characters for the app whose id arrives in the
 * "appId" intent extra. A TextWatcher trims input over the limit and keeps a remaining-character
 * counter in step. Submit rejects empty text, sends the comment through DataRequestManager and
 * shows a faint progress dialog. CommentsHandler receives the requester's reply, closes the
 * dialog, reports success or failure and finishes the activity.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.TclActionBar;

public class MyCommentsActivity extends Activity{

    private static final String TAG = "MyCommentsActivity";

    /**
     * Limit on comment length in chars; both the trimming loop and the remaining counter use it.
     */
    private static final int CONTENT_MAX_NUMBER_LIMIT = 160;
    
    private EditText mCommentContent;
    private TextView mLeftCount;
    private Button mCancleButton,mSubmitButton;
    private TclActionBar mActionBar;
    
    private DataRequestManager mDataRequester;
    private long mAppId;
    
    private AlertDialog mSubmitDialog;
    private CommentsHandler mCommentsHandler;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mycomments_activity);
        AndroidUtil.shieldSystemFont(this);
        setActionBar();
        // Defaults to -1 when the extra is absent.
        mAppId = getIntent().getLongExtra("appId", -1L);
        mCommentsHandler = new CommentsHandler();
        mDataRequester = new DataRequestManager(this);
        // Replies to requestAddComment arrive at this handler.
        mDataRequester.register(mCommentsHandler);
        mCommentContent = (EditText)findViewById(R.id.commentContent);
        mCommentContent.addTextChangedListener(mTextWatcher);
        mLeftCount = (TextView)findViewById(R.id.content_left_count);
        mLeftCount.setText(""+CONTENT_MAX_NUMBER_LIMIT);
        mCancleButton = (Button)findViewById(R.id.comment_cancle);
        mSubmitButton = (Button)findViewById(R.id.comment_submit);
        mCancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String commentString = mCommentContent.getText().toString();
                if(TextUtils.isEmpty(commentString)){
                    Toast.makeText(MyCommentsActivity.this, R.string.notify_comment_empty,
                                   Toast.LENGTH_SHORT).show();
                }
                else{
                    mDataRequester
                            .requestAddComment(mAppId, commentString,
                                               3);
                    // The dialog stays up until CommentsHandler gets any message; touching outside
                    // does not close it.
                    mSubmitDialog = new AlertDialog.Builder(MyCommentsActivity.this)
                            .setMessage(R.string.comments_progress).create();
                    mSubmitDialog.setCanceledOnTouchOutside(false);
                    Window window = mSubmitDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // Makes the dialog window nearly transparent.
                    lp.alpha = 0.1f;
                    window.setAttributes(lp);
                    mSubmitDialog.show();
                }
            }
        });
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        public void afterTextChanged(Editable s) {
            try {
                editStart = mCommentContent.getSelectionStart();
                editEnd = mCommentContent.getSelectionEnd();
                // Detached so the deletions below do not call afterTextChanged again recursively.
                mCommentContent.removeTextChangedListener(mTextWatcher);
                // Each pass deletes the character before the cursor and moves the cursor back one.
                // For example, pasting 5 chars at the end of 158 gives length 163 with the cursor
                // at 163. Three passes then delete 162, 161 and 160, leaving 160 chars with the
                // cursor at 160.
                while (s.toString().length() > CONTENT_MAX_NUMBER_LIMIT) {
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
                mCommentContent.setSelection(editStart);
                mCommentContent.addTextChangedListener(mTextWatcher);
            } catch (Exception e) {
                // Errors are only logged, and the counter still updates in finally.
                Log.i(TAG, "afterTextChanged error: " + e);
            } finally {
                setLeftCount();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    
    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayMenu(false);
        mActionBar.setActionBarTitle(R.string.comment_immediately);
    }
    
    private void setLeftCount() {
        // Remaining count is 160 minus the current length; 25 typed chars show 135.
        if(mCommentContent==null || mCommentContent.getText()==null){
            mLeftCount.setText(""+CONTENT_MAX_NUMBER_LIMIT);
        }
        else{
            mLeftCount.setText(String.valueOf((CONTENT_MAX_NUMBER_LIMIT - mCommentContent
                    .getText().toString().length())));
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // The home item triggers onBackPressed, and the item still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    private class CommentsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            // The dialog is closed for any message code, not only MESSAGE_ADD_COMMENT.
            if (mSubmitDialog != null && mSubmitDialog.isShowing()) {
                mSubmitDialog.dismiss();
            }
            switch(type){
            case DataRequestManager.MESSAGE_ADD_COMMENT:
                int status = msg.getData().getInt("status");
                // A status of 0 counts as success; any other value, including a missing key read
                // as 0 by getInt, is handled by these two branches.
                if(status == 0){
                    Toast.makeText(MyCommentsActivity.this, R.string.comments_success,
                                   Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(MyCommentsActivity.this, R.string.comments_failed,
                                   Toast.LENGTH_LONG).show();
                }
                // The activity closes after either outcome.
                finish();
                break;
            default:
                break;
            }
        }
    }
}
