/*
 * Binds Comment records to rows, each row being an ItemView that inflates its layout into itself
 * and keeps its child views in final fields. getView fills in the user name, commit date, message
 * and star rating. Long user names made only of digits are masked through encryptUsername and
 * isNumerStr. The first and bottom item indexes are only stored here and returned to callers.
 */
package com.torvatix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.core.model.Comment;
import com.torvatix.utils.DateUtils;
import com.torvatix.widget.ContractileTextView;

import java.util.List;

public class AppCommentAdapter extends BaseAdapter {
	
	private List<Comment> mCommentList;
	private Context mContext;
	private int firstItem = 0;
	private int bottomItem = 0;
	
	public AppCommentAdapter(List<Comment> commentList, Context context) {
		mCommentList = commentList;
		mContext = context;
	}
	
	public void setFirstItem(int firstItem) {
		this.firstItem = firstItem;
	}
	
	public int getFirstItem() {
		return this.firstItem;
	}
	
	public void setBottomItem(int bottomItem) {
		this.bottomItem = bottomItem;
	}
	
	public int getBottomItem() {
		return this.bottomItem;
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}

	/**
	 * Returns the position itself rather than the Comment at that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView;
		// A recycled row is the ItemView itself, so it is cast back directly with no tag lookup.
		if(convertView == null) {
			itemView = new ItemView(mContext);
		} else {
			itemView = (ItemView) convertView;
		}
		
		Comment comment = mCommentList.get(position);
		itemView.mUsername.setText(encryptUsername(comment.getUsername()));
		itemView.mCommentTime.setText(DateUtils.format(comment.getCommitTime(), "yyyy.MM.dd"));
		// An empty message shows a placeholder text from resources instead of a blank area.
		if(TextUtils.isEmpty(comment.getMessage())) {
			itemView.mMessage.setText(mContext.getResources().getString(R.string.app_detail_comment_empty_message));
		} else {
			itemView.mMessage.setText(comment.getMessage());
		}
		
		itemView.mCommentRatingBar.setRating(comment.getStars());
		return itemView;
	}
	
	private class ItemView extends RelativeLayout {
		public final TextView mUsername;
		public final TextView mCommentTime;
		public final ContractileTextView mMessage;
		public final RatingBar mCommentRatingBar;
		
		public ItemView(Context context) {
			super(context);
			LayoutInflater.from(mContext).inflate(R.layout.app_comment_list_item, this, true);
			int padding = this.dipToPx(8);
			this.setPadding(padding, 0, padding, padding);
			this.setBackgroundResource(R.drawable.activebg);
			
			mUsername = (TextView) this.findViewById(R.id.username);
			mCommentTime = (TextView) this.findViewById(R.id.comment_time);
			mMessage = (ContractileTextView) this.findViewById(R.id.message);
			mCommentRatingBar = (RatingBar) this.findViewById(R.id.comment_user_ratingbar);
		}
		
		/**
		 * Converts using densityDpi / 160, rounded to the nearest pixel: at 480 dpi, 8 dip is 480
		 * * 8 / 160 = 24 px.
		 */
		private int dipToPx(int dip) {
			return Math.round(this.getResources().getDisplayMetrics().densityDpi * dip / 160f);
		}
	}
	
	// Masks the middle of usernames made of at least 11 digits (phone numbers).
	private String encryptUsername(String username) {
		if(TextUtils.isEmpty(username)) {
			return username;
		}
		
		final int length = 11;
		if((username.length() < length) || (!isNumerStr(username))) {
			return username;
		}
		
		// The first and last three characters are kept, and everything between becomes five mask
		// characters. "12345678901" keeps 123 and 901 with the marks between them, and a 12-digit
		// name has its six middle digits replaced by the same five marks.
		int len = username.length();
		return username.substring(0, 3) + 
				"\u203b\u203b\u203b\u203b\u203b"
				+ username.substring(len-3, len);
	}
	
	/***
     * 是否为数字字符串
     */
    public boolean isNumerStr(String str) {
        // Scans from the last character backward and stops at the first non-digit. An empty string
        // passes as numeric, but encryptUsername returns early for empty names. Character.isDigit
        // also accepts non-ASCII digits.
        int i = str.length();
        while (--i >= 0) {
            if (!Character.isDigit(str.charAt(i))) 
                return false;   
        }   
        return true;
    }

}
