/*
 * Wraps a payment-order reply: a string error code and message, a string success flag and a nested
 * GetPayInfoRsp; the snake_case field names are kept in the accessor names.
 */
package com.huawei.ahdp.wi.cs;

public class OrderPayInfo {
	private String error_code;
	private String error_msg;
	private GetPayInfoRsp pay_info;
	/**
	 * success is a String, not a boolean, so callers test its text rather than a true or false
	 * value.
	 */
	private String success;

	public String getError_code() {
		return error_code;
	}

	public String getError_msg() {
		return error_msg;
	}

	public GetPayInfoRsp getPay_info() {
		return pay_info;
	}

	public String getSuccess() {
		return success;
	}

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	public void setPay_info(GetPayInfoRsp pay_info) {
		this.pay_info = pay_info;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

}
