/*
 * Links one app id to its icon data and icon id. The ids start as empty strings, while getIcon
 * returns null until setIcon is called.
 */
package com.huawei.ahdp.wi;

public class IconInfoModel {
	private String appId = "";

	private String icon = null ;

	private String iconid = "" ;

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
