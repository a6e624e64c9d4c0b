/*
 * Describes one icon, with its local path, its server URLs and the app and category it belongs to,
 * as a Serializable bean whose equality depends on iconServerUrl alone.
 */
package com.torvatix.core.model.pojo;

import android.text.TextUtils;

import java.io.Serializable;

public class IconPath implements Serializable {
	/**
	 * Fixed so serialized instances stay readable across compatible field changes; changing it
	 * makes existing serialized data fail to load.
	 */
	private static final long serialVersionUID = 6032547853595536753L;
	/**
	 * Position
	 */
	private int position;
	/**
	 * Icon local path
	 */
	private String path;
	/**
	 * Icon server url
	 */
	private String iconServerUrl;
	/**
	 * TP server url
	 */
	private String tpIconServerUrl;
	/**
	 * App name
	 */
	private String appName;
	/**
	 * App id
	 */
	private long appId;
	/**
	 * Category
	 */
	private int categoryType;
	
	@Override
	public String toString() {
		return "IconPath [position=" + position + ", path=" + path + ", iconServerUrl=" + iconServerUrl + ", tpIconServerUrl=" + tpIconServerUrl + ", appName="
				+ appName + ", appId=" + appId + ", categoryType=" + categoryType + "]";
	}
	
	/**
	 * Equal when iconServerUrl matches, whatever path, position or app; TextUtils.equals treats
	 * two null URLs as equal and null versus non-null as different, and a non-IconPath, including
	 * null, gives false.
	 */
	@Override public boolean equals(Object o) {   
        if (o instanceof IconPath) {
        	IconPath that = (IconPath) o;
        	return TextUtils.equals(this.iconServerUrl, that.getIconServerUrl());
        }   
        return false;   
    }
	
	/**
	 * Named CatType, but reads and writes categoryType.
	 */
	public int getCatType() {
		return categoryType;
	}
	
	public void setCatType(int typeId) {
		this.categoryType = typeId;
	}
	
	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String name) {
		this.appName = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getIconServerUrl() {
		return iconServerUrl;
	}
	
	public void setIconServerUrl(String url) {
		this.iconServerUrl = url;
	}
	
	public String getTpIconServerUrl() {
		return tpIconServerUrl;
	}
	
	public void setTpIconServerUrl(String url) {
		this.tpIconServerUrl = url;
	}
}
