/*
 * Collects a feedback text and an optional contact string and submits them through
 * DataRequestManager when the action bar's send button is tapped. onCreate creates the request
 * manager and registers mHandler with it before the views and action bar are set up, so the reply
 * for MESSAGE_SEND_FEEDBACK comes back to this screen. The handler reads an int "status" from the
 * message bundle. A status of 0 shows the success text and closes the screen, while any other
 * value shows the failure text and keeps the typed input.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

public class FeedbackActivity extends Activity {
    public static final String TAG = "FeedbackActivity";
    
    private TclActionBar mActionBar;
    private View mSendButton;
    private EditText mFeedbackContentEditText;
    private EditText mFeedbackContactEditText;
    
    private DataRequestManager mDataRequester;
    /**
     * Created while the activity is being constructed, so it handles messages on that thread's
     * looper; the finish() and Toast calls below run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = null;
            int stataus = 1;
            switch (msg.what) {
                case DataRequestManager.MESSAGE_SEND_FEEDBACK: // feedback
                    data = msg.getData();
                    // A message that carries no data shows no toast and leaves the screen open.
                    if (data != null) {
                        // Bundle.getInt returns 0 when the key is absent, so a reply without
                        // "status" is treated as success.
                        stataus = data.getInt("status");
                        String wordToTip;
                        if (stataus == 0) {
                            wordToTip = getResources().getString(
                                    R.string.feedback_success);
                            finish();
                        } else {
                            wordToTip = getResources().getString(
                                    R.string.feedback_failed);
                        }
                        Toast.makeText(FeedbackActivity.this, wordToTip,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        AndroidUtil.shieldSystemFont(this);
        mDataRequester = new DataRequestManager(this);
        // Registers mHandler with this manager; the send button only calls mDataRequester after
        // this point.
        mDataRequester.register(mHandler);
        initView();
        setActionBar();
    }

    private void initView() {
        mFeedbackContentEditText = (EditText) this
                .findViewById(R.id.feedback_content);
        mFeedbackContactEditText = (EditText) this
                .findViewById(R.id.feedback_contact);
    }

    private void setActionBar() {
        mActionBar = new TclActionBar(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setActionBarTitle(getResources().getString(
                R.string.feedback_tittle));
        mActionBar.setDisplaySendButon(true);
        mSendButton = mActionBar.getSendButton();
        // The click listener is attached only when the action bar returns a visible send button;
        // otherwise the screen has no way to submit.
        if (mSendButton != null && mSendButton.getVisibility() == View.VISIBLE) {
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline taps only show a short toast and send nothing.
                    if (!Utils.isNetworkConnected(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_network_connection,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String feedbackContent = mFeedbackContentEditText.getText()
                            .toString();
                    String feedbackContact = mFeedbackContactEditText.getText()
                            .toString();
                    // Empty content sends nothing and gives no message, while the contact field is
                    // optional.
                    if (!TextUtils.isEmpty(feedbackContent)) {
                        // TextUtils.isEmpty also covers null, so the contact passed on is never
                        // null.
                        if (TextUtils.isEmpty(feedbackContact)) {
                            feedbackContact = "";
                        }
                        // The localized feedback title is sent as the first argument, alongside
                        // the content and the contact.
                        mDataRequester.sendFeedback(getResources().getString(
                                R.string.feedback_tittle), feedbackContent,
                                feedbackContact);

                    }
                }
            });
        }
    }
}
