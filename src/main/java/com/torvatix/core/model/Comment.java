/*
 * Parcelable record of one user comment on an app. It holds a local row id, a comment id, the app
 * id, message text, username, commit time and a star count. writeToParcel writes these seven
 * values in a fixed order. CREATOR reads them back in that same order into a fresh instance
 * through its setters. Columns gives the key names for each field.
 */
package com.torvatix.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable{
    /**
     * mId uses the "_id" key and mCommentId the "id" key, so they are distinct identifiers.
     */
    private long mId;
    private long mCommentId;
    private long mAppId; 
    private String mMessage;
    private String mUsername;
    private long mCommitTime;
    private int mStars;
    
    /**
     * Any int is stored as given; the setter does not check or clamp the range.
     */
    public void setStars(int starts){
    	this.mStars = starts;
    }
    
    public int getStars(){
    	return this.mStars;
    }
    
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
       
    }

    public long getCommentId() {
        return mCommentId;
    }
    
    public long getAppId() {
		return mAppId;
	}

	public void setAppId(long appId) {
		this.mAppId = appId;
	}

	public void setCommentId(long commentId) {
        this.mCommentId = commentId;
        
    }
    
    public String getMessage() {
        return mMessage;
    }
    
    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public long getCommitTime() {
        return mCommitTime;
    }
    
    public void setCommitTime(long time) {
        this.mCommitTime = time;
    }
    
    public static class Columns {
        public static final String ID = "_id";
        public static final String COMMENT_ID = "id";
        public static final String APP_ID = "app_id";
        public static final String MESSAGE = "message";
        public static final String USERNAME = "username";
        public static final String COMMIT_TIME = "commit_time";
        public static final String STARS = "stars";
    }


	/**
	 * Returns 0 because nothing this class writes is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Order is long, long, long, String, String, long, int. createFromParcel reads the same
	 * sequence, so adding or moving a field means changing both places together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mCommentId);
        dest.writeLong(mAppId);
        dest.writeString(mMessage);
        dest.writeString(mUsername);
        dest.writeLong(mCommitTime);
        dest.writeInt(mStars);		
	}
	
    public static final Parcelable.Creator<Comment> CREATOR = new Creator<Comment>() {

        @Override
        public Comment createFromParcel(Parcel source) {
        	// Relies on the implicit no-argument constructor, since the class declares none. All
        	// state is then set through the public setters.
        	Comment comment = new Comment();
        	
        	comment.setId(source.readLong());
        	comment.setCommentId(source.readLong());
        	comment.setAppId(source.readLong());
        	comment.setMessage(source.readString());
        	comment.setUsername(source.readString());
        	comment.setCommitTime(source.readLong());
        	comment.setStars(source.readInt());
        	
            return comment;
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
