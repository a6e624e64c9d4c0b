/*
 * Holds one keyword tip, its text and how many times it was searched; JASON_ARRAY_TAG names the
 * array tips are read from.
 */
package com.torvatix.core.model;

public class SearchTip 
{
	private String tipName;
	private long tipSearchTimes;
	public final static String JASON_ARRAY_TAG = "keyword_tips";
	public String getTipName() 
	
	{
		return tipName;
	}
	public void setTipName(String tipName) 
	{
		this.tipName = tipName;
	}
	public long getTipSearchTimes() 
	{
		return tipSearchTimes;
	}
	public void setTipSearchTimes(long tipSearchTimes)
	{
		this.tipSearchTimes = tipSearchTimes;
	}
}
