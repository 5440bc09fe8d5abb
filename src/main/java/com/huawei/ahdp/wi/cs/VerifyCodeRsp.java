/*
 * Carries a verify-code reply: a result code and description plus codeImage, the image as a
 * String. Every field starts null or 0 until a setter runs.
 */
package com.huawei.ahdp.wi.cs;

public class VerifyCodeRsp {
	private String codeImage;
	private int resultCode;
	private String resultDesc;

	public String getCodeImage() {
		return codeImage;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public void setCodeImage(String codeImage) {
		this.codeImage = codeImage;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

}
