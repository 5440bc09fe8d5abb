/*
 * Holds one icon entry with its app id and icon id; a new instance starts with both ids empty and
 * icon null.
 */
package com.huawei.ahdp.wi.cs;

public class IconInfoModel {
	private String appId;
	private String icon;
	private String iconid;

	/**
	 * Only icon starts null, so code reading a fresh instance needs a null check for icon alone.
	 */
	public IconInfoModel() {
		appId = "";
		icon = null;
		iconid = "";
	}

	public String getAppId() {
		return appId;
	}

	public String getIcon() {
		return icon;
	}

	public String getIconid() {
		return iconid;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconid(String iconid) {
		this.iconid = iconid;
	}
}
