/*
 * Lets the user rate an app and write a comment of at most 160 characters, then sends both through
 * DataRequestManager. onCreate reads the app id from the launching intent and attaches the text
 * watcher that trims input and updates the remaining-character counter. It also registers
 * mCommentHandler to receive results. The action bar's send button checks the network, posts the
 * request and shows a waiting dialog. The handler dismisses that dialog and closes the activity
 * only when the reported status is 0.
 */
package com.torvatix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatix.R;
import com.torvatix.core.DataRequestManager;
import com.torvatix.utils.AndroidUtil;
import com.torvatix.utils.TclActionBar;
import com.torvatix.utils.Utils;

public class CommentActivity extends Activity {
	private TclActionBar mActionBar;

	private long mAppId;
	private DataRequestManager mDataRequester;
	private Context mContext;
	private EditText mCommentEditText;
	private RatingBar mCommentRatingBar;
	private TextView mCommentCount;
	/**
	 * Maximum comment length in characters; the counter starts at this value and counts down as
	 * text is typed.
	 */
	private static final int CONTENT_MAX_NUMBER_LIMIT = 160;

	private Dialog mWaitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtil.shieldSystemFont(this);
		setActionBar();

		setContentView(R.layout.comment_activity);
		Intent intent = getIntent();
		// A missing extra yields 0, and the send button then posts nothing, since the request is
		// made only for a nonzero id.
		mAppId = intent.getLongExtra("appId", 0);
		mCommentRatingBar = (RatingBar) findViewById(R.id.ratingbar);
		mCommentEditText = (EditText) findViewById(R.id.comment_text);
		mCommentEditText.addTextChangedListener(mTextWatcher);
		mCommentCount = (TextView)findViewById(R.id.content_count);
		mCommentCount.setText(String.valueOf(CONTENT_MAX_NUMBER_LIMIT));

		mContext = this;
		mDataRequester = new DataRequestManager(this);
		// The handler registered here receives the add-comment result that mCommentHandler turns
		// into a toast.
		mDataRequester.register(mCommentHandler);
	}

	private void setActionBar() {
		mActionBar = new TclActionBar(this);
		mActionBar.setDisplaySendButon(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setActionBarTitle(R.string.comment_immediately);
		mActionBar.getSendButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utils.isNetworkConnected(mContext)) {
					Toast.makeText(mContext, R.string.no_network_connection,
							Toast.LENGTH_SHORT).show();
				} else {
					// The float rating is truncated, so 3.5 stars is sent as 3; an untouched bar
					// reads 0 and is sent as 5.
					int rating = (int) mCommentRatingBar.getRating();
					if (rating <= 0) {
						rating = 5;
					}
					String content = mCommentEditText.getText().toString();

					if (mAppId != 0) {
						mDataRequester.requestAddComment(mAppId,
								content, rating);
						// The dialog opens only after the request is posted; hideWaitingDialog,
						// called from the handler, closes it.
						showWaitingDialog();
					}
				}
			}

		});
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// Get the start and end position of the editing
				editStart = mCommentEditText.getSelectionStart();
				editEnd = mCommentEditText.getSelectionEnd();

				// Remove the listener, because it may need to re-set the text
				mCommentEditText.removeTextChangedListener(mTextWatcher);

				// Each pass deletes the selected range plus one character before it, until the
				// limit is met. Example: with 163 characters and the cursor at the end (start =
				// end = 163), the passes delete 162–163, 161–162 and 160–161. That leaves 160
				// characters and a cursor position of 160.
				while (s.toString().length() > CONTENT_MAX_NUMBER_LIMIT) {
					s.delete(editStart - 1, editEnd);
					editStart--;
					editEnd--;
				}

				mCommentEditText.setSelection(editStart);
				mCommentEditText.addTextChangedListener(mTextWatcher);
			} catch (Exception e) {
				Log.i("CommentActivity", "afterTextChanged error: " + e);
			} finally {
				// set left count
				setLeftCount();
			}

		}
	};
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Status 0 counts as success: the dialog closes and the activity finishes. Any other status
	 * closes the dialog but keeps the screen and its text open, so the user can send again.
	 */
	private Handler mCommentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 19: result of the add-comment request
			if (msg.what == DataRequestManager.MESSAGE_ADD_COMMENT) {
				Bundle bundle = msg.getData();
				int errorCode = bundle
						.getInt("status");
				switch (errorCode) {
				case 0:
					hideWaitingDialog(true);
					Toast.makeText(mContext, R.string.comments_success,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					hideWaitingDialog(false);
					Toast.makeText(mContext, R.string.comments_failed,
							Toast.LENGTH_SHORT).show();

					break;
				}
			}
		}
	};

	private void showWaitingDialog() {
		// The dialog is built once and reused while it exists; hideWaitingDialog sets it back to
		// null, so the next send builds a fresh one.
		if (mWaitingDialog == null) {
			View view = LayoutInflater.from(CommentActivity.this).inflate(
					R.layout.dialog_waiting, null);
			TextView tv = (TextView) view.findViewById(R.id.dialog_tips);
			tv.setText(R.string.comments_progress);
			mWaitingDialog = new Dialog(CommentActivity.this,
					R.style.BgMiddleTransparentDialog);
			// Window features must be requested before content is set, so the title is removed
			// ahead of setContentView.
			mWaitingDialog.getWindow().requestFeature(
					Window.FEATURE_NO_TITLE);
			mWaitingDialog.setContentView(view);
		}

		mWaitingDialog.show();
		mWaitingDialog.setCanceledOnTouchOutside(true);

	}

	private void hideWaitingDialog(boolean isfinish) {
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
			mWaitingDialog = null;
			// The activity finishes only if a dialog was still held; when mWaitingDialog is
			// already null, nothing is dismissed and the screen stays open.
			if(isfinish){
				finish();
			}
		}
	}
	
	/**
	 * Shows the limit minus the current length, so 35 typed characters shows 125. It falls back to
	 * the full limit when there is no text.
	 */
	private void setLeftCount() {
		if (mCommentEditText == null || mCommentEditText.getText() == null) {
			mCommentCount.setText(String.valueOf(CONTENT_MAX_NUMBER_LIMIT));
		} else {
			mCommentCount.setText(String.valueOf(CONTENT_MAX_NUMBER_LIMIT
					- mCommentEditText.getText().toString().length()));
		}
	}

}
