/*
 * Carries a login reply: a result code and description, a token id and a user name.
 */
package com.huawei.ahdp.wi.cs;

public class LoginRSP {
	private int resultCode;
	private String resultDesc;
	private String tokenId;
	private String userName;

	/**
	 * userName is not set here and stays null until setUserName, while the other three start as 0
	 * or empty strings.
	 */
	public LoginRSP() {
		resultCode = 0;
		resultDesc = "";
		tokenId = "";
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getUserName() {
		return userName;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
