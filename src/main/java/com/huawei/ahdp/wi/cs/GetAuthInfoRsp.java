/*
 * Holds an authentication info response as plain fields with no logic linking them. Domain names
 * come both as one string and as a separate array, and the login types offered come as a list of
 * integers alongside the one currently in use. Nothing keeps domainNames and formatDomainNames
 * consistent, because each has its own setter. resultCode defaults to 0, not -1, so an unset
 * result is indistinguishable from code 0.
 */
package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;

public class GetAuthInfoRsp {

	private int resultCode;

	private String resultDesc;

	private String[] formatDomainNames;

	private String domainNames;

	/**
	 * The setter stores the caller's list itself, so later changes to that list show through the
	 * getter.
	 */
	private ArrayList<Integer> supportLoginType;

	private int currentLoginType;

	private boolean adEnable;

	private String username;

	private boolean multiDomainFlag;

	public int getCurrentLoginType() {
		return currentLoginType;
	}

	public String getDomainNames() {
		return domainNames;
	}

	public String[] getFormatDomainNames() {
		return formatDomainNames;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public ArrayList<Integer> getSupportLoginType() {
		return supportLoginType;
	}

	public String getUsername() {
		return username;
	}

	public boolean isAdEnable() {
		return adEnable;
	}

	public boolean isMultiDomainFlag() {
		return multiDomainFlag;
	}

	public void setAdEnable(boolean adEnable) {
		this.adEnable = adEnable;
	}

	public void setCurrentLoginType(int currentLoginType) {
		this.currentLoginType = currentLoginType;
	}

	public void setDomainNames(String domainNames) {
		this.domainNames = domainNames;
	}

	public void setFormatDomainNames(String[] formatDomainNames) {
		this.formatDomainNames = formatDomainNames;
	}

	public void setMultiDomainFlag(boolean multiDomainFlag) {
		this.multiDomainFlag = multiDomainFlag;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public void setSupportLoginType(ArrayList<Integer> supportLoginType) {
		this.supportLoginType = supportLoginType;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
