/*
 * Holds the result code, its description and the icon entries returned for an icon request. The
 * code defaults to 0 and the other fields to null until set.
 */
package com.huawei.ahdp.wi;

import java.util.ArrayList;

public class GetAppIconRsp {
	private int resultCode ;
	private String resultDesc ;
	private ArrayList<IconInfoModel> iconInfos ;
	public ArrayList<IconInfoModel> getIconInfos() {
		return iconInfos;
	}
	public int getResultCode() {
		return resultCode;
	}
	public String getResultDesc() {
		return resultDesc;
	}
	public void setIconInfos(ArrayList<IconInfoModel> infos) {
		iconInfos = infos ;
	}
	public void setResultCode(int code) {
		resultCode = code ;
		
	}
	public void setResultDesc(String desc) {
		resultDesc = desc;
	}
	
}
