/*
 * Plain data holder for one session: login user, farm, app name, desktop group, session id and
 * state as Strings, plus a numeric session type. Each getter returns its field and each setter
 * stores the value as given, with no checks.
 */
package com.huawei.ahdp.wi;

public class SessionInfo {
	/**
	 * The fields have package access, so classes in this package can read or fill them directly as
	 * well as through the accessors. Unset Strings stay null and sessionType stays 0.
	 */
	String loginUser;
	String farmId;
	String appName;
	String desktopGroupId;
	String sessionInfoId;
	String sessionState;
	int sessionType;
	
	public String getAppName() {
		return appName;
	}
	public String getDesktopGroupId() {
		return desktopGroupId;
	}
	public String getFarmId() {
		return farmId;
	}
	public String getLoginUser() {
		return loginUser;
	}
	public String getSessionInfoId() {
		return sessionInfoId;
	}
	public String getSessionState() {
		return sessionState;
	}
	public int getSessionType() {
		return sessionType;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public void setDesktopGroupId(String desktopGroupId) {
		this.desktopGroupId = desktopGroupId;
	}
	public void setFarmId(String farmId) {
		this.farmId = farmId;
	}
	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}
	public void setSessionInfoId(String sessionInfoId) {
		this.sessionInfoId = sessionInfoId;
	}
	public void setSessionState(String sessionState) {
		this.sessionState = sessionState;
	}
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}
}
