/*
 * Response to an app icon request, holding a result code and description plus a list of
 * IconInfoModel entries; resultCode reads 0 and the other fields read null until set.
 */
package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;

/**
 * 获取应用图标响应
 *
 */
public class GetAppIconRsp{

	private int resultCode;

	private String resultDesc;

	private ArrayList<IconInfoModel> iconInfos;

	public ArrayList<IconInfoModel> getIconInfos() {
		return iconInfos;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public void setIconInfos(ArrayList<IconInfoModel> iconInfos) {
		this.iconInfos = iconInfos;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

}
