/*
 * Pairs a result code with a list of SessionInfo entries; the list stays null until set, and the
 * getter hands back that same list object.
 */
package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;

public class SessionInfoRsp {
	private int resultCode;
	private ArrayList<SessionInfo> sessionInfoList;

	public int getResultCode() {
		return resultCode;
	}

	public ArrayList<SessionInfo> getSessionInfoList() {
		return sessionInfoList;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setSessionInfoList(ArrayList<SessionInfo> sessionInfoList) {
		this.sessionInfoList = sessionInfoList;
	}

}
