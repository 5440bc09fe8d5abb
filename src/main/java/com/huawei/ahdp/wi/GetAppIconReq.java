/*
 * Carries an access token and the apps whose icons are requested; both fields stay null until set.
 */
package com.huawei.ahdp.wi;

import java.util.ArrayList;

public class GetAppIconReq {
	private String tokenId ;
	private ArrayList<AppModel> applist ;
	public ArrayList<AppModel> getApplist() {
		return applist;
	}
	public String getTokenId() {
		return tokenId;
	}
	public void setApplist(ArrayList<AppModel> list) {
		applist = list;
	}
	public void setTokenId(String token) {
		tokenId = token;
	}
	
}
