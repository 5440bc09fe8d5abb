/*
 * Holds a VM list response: result code and description, the VMs, the apps and the access network,
 * all null or 0 until set. Each helper method walks appInfos and does nothing when the list is
 * null or empty.
 */
package com.huawei.ahdp.wi;

import client.common.util.ClientDeviceInfo;

import java.util.ArrayList;

public class GetVMListRsp {

	private int resultCode ;
	private String resultDesc ;
	private ArrayList<VmModel> vms ;
	private ArrayList<AppModel> appInfos = null;

	private String accessNetwork ;

	public String getAccessNetwork() {
		return accessNetwork;
	}

	public void setAccessNetwork(String accessNetwork) {
		this.accessNetwork = accessNetwork;
	}

	public ArrayList<AppModel> getAppInfos() {
		return appInfos;
	}

	public void setAppInfos(ArrayList<AppModel> appInfos) {
		this.appInfos = appInfos;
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
	public void setResultCode(int code) {
		resultCode = code;
	}
	public void setResultDesc(String desc) {
		resultDesc = desc;
	}
	public void setVms(ArrayList<VmModel> vmlist) {
		vms = vmlist;
	}

	/*设置汉语拼音*/
	public void setHanYuPinYin() {
		// Fills each app's pinyin field from its name through ClientDeviceInfo.getHanYuPinYin.
		// Call it after setAppInfos, because a null or empty list is skipped.
		if (appInfos != null && appInfos.size() > 0) {
			for (AppModel appmodel : appInfos) {
				appmodel.setHanYuPinYin(ClientDeviceInfo.getHanYuPinYin(appmodel.getName()));
			}
		}
	}

	/**
	 * 遍历应用获取应用分类
	 */
	public void getAppCgyName() {
		if (appInfos != null && appInfos.size() > 0) {
			for (AppModel app : appInfos) {
				app.getAppCgyName();

			}
		}
	}

	/**
	 * 重新设置应用分类
	 */
	public void setAppCgyName() {
		if (appInfos != null && appInfos.size() > 0) {
			for (AppModel app : appInfos) {

				app.setAppCgyName(app.getAppCgyName());

			}
		}
	}
	
}
