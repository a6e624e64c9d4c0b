/*
 * Plain data holder for a category. It stores a local row id, a category id, priority, name, icon
 * paths, type, description, display position and an array of demo app names. getAppNames joins
 * those names into one display string. Columns lists the key names, and JSON_ARRAY_NAME names the
 * array a list of categories is read from.
 */
package com.torvatix.core.model;

import android.text.TextUtils;

public class Category
{
	public final static int DEMO_APP_COUNT = 2;
	
	/**
	 * mId maps to the "_id" key and mCategoryId to the "id" key in Columns, so the two are
	 * separate ids.
	 */
	private long mId;
	private long mCategoryId;
	private long mPriority;
	private String mName;
	private String mIconPath;
	private int mType;
	/**
	 * Stored and returned by reference. Changes made to the array passed to setDemoApp show up
	 * through getDemoApp.
	 */
	private String[] mDemoApp;
	private String mDescription;
	private String mCacheIconPath;
	private int mPosition;
	public static final String JSON_ARRAY_NAME = "category_list";

	public int getPosition()
	{
		return mPosition;
	}

	public void setPosition(int mPosition)
	{
		this.mPosition = mPosition;
	}

	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		this.mId = id;
	}

	public long getCategoryId()
	{
		return mCategoryId;
	}

	public void setCategoryId(long categoryId)
	{
		this.mCategoryId = categoryId;
	}

	public long getPriority()
	{
		return mPriority;
	}

	public void setPriority(long priority)
	{
		this.mPriority = priority;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public String getIconPath()
	{
		return mIconPath;
	}

	public void setIconPath(String iconPath)
	{
		this.mIconPath = iconPath;
	}

	public String getCacheIconPath()
	{
		return mCacheIconPath;
	}

	public void setCacheIconPath(String iconPath)
	{
		this.mCacheIconPath = iconPath;
	}

	public int getType()
	{
		return mType;
	}

	public void setType(int type)
	{
		this.mType = type;
	}

	public String[] getDemoApp()
	{
		return mDemoApp;
	}

	public void setDemoApp(String[] appName)
	{
		this.mDemoApp = appName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		this.mDescription = description;
	}

	/**
	 * Joins the demo names with single spaces. For example, {"A","B"} gives "A B", while a null
	 * array or an empty array gives "".
	 */
	public String getAppNames()
	{
		String str = "";
		if (mDemoApp != null)
		{
			for (String name : mDemoApp)
			{
				// The test is on the accumulated string, not the index. A leading empty name
				// therefore adds no stray space, and a null name is appended as "null" by string
				// concatenation.
				if (TextUtils.isEmpty(str))
				{
					str = str + name;
				} else
				{
					str = str + " " + name;
				}
			}
		}
		return str;
	}

	public static class Columns
	{
		public static final String ID = "_id";
		public static final String CATEGORY_ID = "id";
		public static final String PRIORIYT = "priority";
		public static final String NAME = "name";
		public static final String ICON = "icon";
		public static final String TYPE = "type";
		public static final String DEMO_APP = "recommend_app";
		public static final String DESCRIPTION = "description";
	}

}
