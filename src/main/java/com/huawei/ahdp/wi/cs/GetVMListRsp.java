/*
 * Holds the reply to a VM-list request: a result code and description, an access network string,
 * the list of VmModel entries and the list of AppModel entries. Apart from plain accessors, three
 * methods walk appInfos and do nothing while that list is null or empty, so they only take effect
 * after setAppInfos has supplied apps.
 */
package com.huawei.ahdp.wi.cs;

import com.huawei.ahdp.utils.ChineseToPinYin;

import java.util.ArrayList;

public class GetVMListRsp {
	private String accessNetwork;
	private ArrayList<AppModel> appInfos;
	private int resultCode;
	private String resultDesc;
	private ArrayList<VmModel> vms;

	public String getAccessNetwork() {
		return accessNetwork;
	}

	/**
	 * Despite its name this returns nothing: it calls getAppCgyName on each app and drops each
	 * value.
	 */
	public void getAppCgyName() {
		if (this.appInfos != null && this.appInfos.size() > 0)
			for (AppModel app : appInfos) {
				app.getAppCgyName();
			}
	}

	public ArrayList<AppModel> getAppInfos() {
		return appInfos;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public ArrayList<VmModel> getVms() {
		return vms;
	}

	public void setAccessNetwork(String accessNetwork) {
		this.accessNetwork = accessNetwork;
	}

	/**
	 * Feeds each app's getAppCgyName result straight back into its setAppCgyName.
	 */
	public void setAppCgyName() {
		if (this.appInfos != null && this.appInfos.size() > 0)
			for (AppModel app : appInfos) {
				app.setAppCgyName(app.getAppCgyName());
			}
	}

	public void setAppInfos(ArrayList<AppModel> appInfos) {
		this.appInfos = appInfos;
	}

	/**
	 * Converts each app's name with ChineseToPinYin.cn2Spell and stores the result on that same
	 * app.
	 */
	public void setHanYuPinYin() {
		if (this.appInfos != null && this.appInfos.size() > 0)
			for (AppModel app : appInfos) {
				app.setHanYuPinYin(ChineseToPinYin.cn2Spell(app.getName()));
			}
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public void setVms(ArrayList<VmModel> vms) {
		this.vms = vms;
	}

}
