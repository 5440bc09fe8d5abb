/*
 * Response holding a result code and a list of SessionInfo entries. The list is null and the code
 * 0 until the setters are called.
 */
package com.huawei.ahdp.wi;

import java.util.ArrayList;

/**
 * 查询会话信息的消息结构体
 */
public class SessionInfoRsp {
    /*
     * 操作结果
     */
	private int resultCode;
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
	private ArrayList<SessionInfo> sessionInfoList;
	
	
}
