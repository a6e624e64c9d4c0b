/*
 * Adds update-tracking fields to the base App model: progress percent, status, size in bytes, the
 * old version's name and code, and an ignored flag. All of these are plain setters and getters.
 * Parceling wraps the base class. writeToParcel and readFromParcel first call App's versions, then
 * handle this class's fields in one fixed order. CREATOR builds an empty instance and fills it
 * through readFromParcel. Columns extends App.Columns, so the base key names and the
 * update-specific ones are reachable from one place.
 */
package com.torvatix.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AppUpdateInfo extends App
{

	/**
	 * CREATOR passes 0 as flags to readFromParcel because a Parcel source carries no flags of its
	 * own.
	 */
	public static final Parcelable.Creator<AppUpdateInfo> CREATOR = new Creator<AppUpdateInfo>()
	{
		@Override
		public AppUpdateInfo createFromParcel(Parcel source)
		{
			AppUpdateInfo appupdateInfo = new AppUpdateInfo();
			appupdateInfo.readFromParcel(source, 0);
			return appupdateInfo;
		}

		@Override
		public AppUpdateInfo[] newArray(int size)
		{
			return new AppUpdateInfo[size];
		}
	};

	/**
	 * The string "app_list" is also SearchSuggestionApp.JSON_ARRAY_NAME. The key alone cannot tell
	 * the two lists apart, so the caller decides which type to parse into.
	 */
	public static final String JSON_ARRAY_NAME_APP_UPDATE = "app_list";

	private int mUpdatePercent;
	private int mUpdateStatus;
	private long mUpdateSize;
	private String mOldVersionName;
	private String mOldVersionCode;
	/**
	 * Kept as an int rather than a boolean, so the setter stores any int it is given without
	 * mapping it to true or false.
	 */
	private int mIsIgnored;

	public void setUpdateSize(long updateSize)
	{
		mUpdateSize = updateSize;
	}

	public long getUpdateSize()
	{
		return mUpdateSize;
	}

	public void setUpdateStatus(int updateStatus)
	{
		mUpdateStatus = updateStatus;
	}

	public int getUpdateStatus()
	{
		return mUpdateStatus;
	}

	public void setUpdatePercent(int per)
	{
		mUpdatePercent = per;
	}

	public int getUpdatePercent()
	{
		return mUpdatePercent;
	}

	public void setOldVerionCode(String version_code)
	{
		mOldVersionCode = version_code;
	}

	public String getOldVerionCode()
	{
		return mOldVersionCode;
	}

	public void setOldVerionName(String version_name)
	{
		mOldVersionName = version_name;
	}

	public String getOldVerionName()
	{
		return mOldVersionName;
	}

	public void setIsIgnored(int mIsIgnored)
	{
		this.mIsIgnored = mIsIgnored;
	}

	public int getIsIgnored()
	{
		return mIsIgnored;
	}

	/**
	 * Inner, non-static class. Its String constants are compile-time constants, so they can still
	 * be read as AppUpdateInfo.Columns.X without an enclosing instance.
	 */
	public class Columns extends App.Columns
	{
		public static final String UPDATE_PERCENT = "update_percent";
		public static final String FORCE_UPDATE = "force_update";
		public static final String UPDATE_SIZE = "update_size";
		public static final String UPDATE_STATUS = "update_status";
		public static final String OLD_VERSION_NAME = "old_version_name";
		public static final String OLD_VERSION_CODE = "old_version_code";

		public static final String IS_IGNORED = "is_ignored";

	}

	/**
	 * The write order after super is int, long, int, int, String, String. readFromParcel must read
	 * the same types in the same order. Swapping the long and an int, for example, would misread
	 * every later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(mUpdatePercent);
		dest.writeLong(mUpdateSize);
		dest.writeInt(mUpdateStatus);
		dest.writeInt(mIsIgnored);
		dest.writeString(mOldVersionName);
		dest.writeString(mOldVersionCode);
	}

	@Override
	public void readFromParcel(Parcel source, int flags)
	{
		super.readFromParcel(source, flags);
		mUpdatePercent = source.readInt();
		mUpdateSize = source.readLong();
		mUpdateStatus = source.readInt();
		mIsIgnored = source.readInt();
		mOldVersionName = source.readString();
		mOldVersionCode = source.readString();
	}

}
