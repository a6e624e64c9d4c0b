/*
 * Data holder for a subject. It carries ids, title, icon, icon path, banner icon, introduction,
 * demo app names, priority, scan count, create time, status and page count. Callers fill it
 * through setters. toString prints a subset of fields for logging. Columns maps each stored value
 * to its key name, and JSON_ARRAY_NAME names the array of subjects.
 */
package com.torvatix.core.model;

import java.util.Arrays;

public class Subject
{
	/**
	 * mId uses the "_id" key and mSubjectId the "id" key, following the same split used in
	 * Category and Comment.
	 */
	private long	mId;
	private long	mSubjectId;
	private String	mTitle;
	private String	mIcon;
	private String	mIconPath;
	private String	mIntroduction;
	private String	mBannerIcon;
	/**
	 * Kept by reference. The array passed to setDemoApp is the same one getDemoApp returns, so
	 * edits through either are shared.
	 */
	private String[]	mDemoApp;
	private int			mPriority;
	private long		mScanCount;
	private long		mCreateTime;
	private int			mStatus;
	private int			mPages;

	public static final String	JSON_ARRAY_NAME	= "subject_list";

	public int getPages()
	{
		return mPages;
	}

	public void setPages(int pages)
	{
		this.mPages = pages;
	}

	public int getStatus()
	{
		return mStatus;
	}

	public void setStatus(int mStatus)
	{
		this.mStatus = mStatus;
	}

	public long getCreateTime()
	{
		return mCreateTime;
	}

	public void setCreateTime(long mCreateTime)
	{
		this.mCreateTime = mCreateTime;
	}

	public long getScanCount()
	{
		return mScanCount;
	}

	public void setScanCount(long mScanCount)
	{
		this.mScanCount = mScanCount;
	}

	public String getBannerIcon()
	{
		return mBannerIcon;
	}

	public void setBannerIcon(String bannerIcon)
	{
		this.mBannerIcon = bannerIcon;
	}

	public String getIntroduction()
	{
		return mIntroduction;
	}

	public void setIntroduction(String mIntroduction)
	{
		this.mIntroduction = mIntroduction;
	}

	public String getIconPath()
	{
		return mIconPath;
	}

	public void setIconPath(String mIconPath)
	{
		this.mIconPath = mIconPath;
	}

	public int getPriority()
	{
		return mPriority;
	}

	public void setPriority(int mPriority)
	{
		this.mPriority = mPriority;
	}

	public String[] getDemoApp()
	{
		return mDemoApp;
	}

	public void setDemoApp(String[] mDemoApp)
	{
		this.mDemoApp = mDemoApp;
	}

	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		this.mId = id;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public long getSubjectId()
	{
		return mSubjectId;
	}

	public void setSubjectId(long subjectId)
	{
		this.mSubjectId = subjectId;
	}

	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	public String getIcon()
	{
		return mIcon;
	}

	public void setIcon(String icon)
	{
		this.mIcon = icon;
	}

	/**
	 * Prints only id, subject id, priority, title, icon, icon path and demo apps. Arrays.toString
	 * prints a null array as "null" and {"a","b"} as "[a, b]".
	 */
	@Override
	public String toString()
	{
		return "Subject [mId=" + mId + ", mSubjectId=" + mSubjectId + ", mPriority=" + mPriority + ", mTitle=" + mTitle
				+ ", mIcon=" + mIcon + ", mIconPath=" + mIconPath + ", mDemoApp=" + Arrays.toString(mDemoApp) + "]";
	}

	public static class Columns
	{
		public static final String	ID			= "_id";
		public static final String	SUBJECT_ID	= "id";
		public static final String	PRIORITY	= "priority";
		public static final String	TITLE		= "title";
		public static final String	ICON		= "icon";
		public static final String	DEMO_APP	= "demo_app";
		public static final String	BANNER_ICON	= "banner_icon";
		/**
		 * The key value is "description", the same string Category.Columns.DESCRIPTION uses.
		 */
		public static final String	INTRODUTION	= "description";
		public static final String	SCAN_COUNT	= "scan_count";
		public static final String	CREATE_TIME	= "create_time";
		public static final String	STATUS		= "status";
		public static final String	PAGES		= "pages";
	}
}
