package com.huawei.ahdp.wi.cs;

/**
 * Response that carries only a result code.
 */
public class FavorityRsp {
	/**
	 * The value stays -1 until setResultCode is called, so a response never filled in reads as -1.
	 */
	private int resultCode = -1;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
