/*
 * Holds a payment info response as plain fields with getters and setters and no other behavior.
 * Every field is a reference type and starts null. amount is text rather than a number, so any
 * parsing, rounding or currency handling is left to the caller. sdkChannel is a boxed Integer, so
 * an absent value stays null, and unboxing it to int without a check would throw.
 */
package com.huawei.ahdp.wi.cs;

public class GetPayInfoRsp {

	 /**
     * 商户名称
     */
    private String merchantName;

    /**
     * 商品描述
     */
    private String productDesc;

    /**
     * 商品标识
     */
    private String productName;

    /**
     * 金额
     */
    private String amount;

    /**
     * 币种
     */
    private String currency;

    /**
     * 交易相关ID
     */
    private String requestId;

    /**
     * 交易类型
     */
    private String tradeType;

    /**
     * 应用相关ID
     */
    private String applicationID;

    /**
     * 商户相关ID
     */
    private String merchantId;

    /**
     * 支付来源国
     */
    private String country;

    /**
     * 商品分类
     */
    private String serviceCatalog;

    /**
     * SDK调用渠道来源标识
     */
    private Integer sdkChannel;

    /**
     * 签名
     */
    private String sign;

    /**
     * 签名请求ID
     */
    private String signRequestId;

    /**
     * 交易签名参数
     */
    private String tradeSign;

    /**
     * 支付入口url
     */
    private String url;

	/**
	 * Returns the amount exactly as stored, with no rounding or unit conversion.
	 */
	public String getAmount() {
		return amount;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public String getCountry() {
		return country;
	}

	public String getCurrency() {
		return currency;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public String getProductName() {
		return productName;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Returns the boxed value, which is null when no channel was set.
	 */
	public Integer getSdkChannel() {
		return sdkChannel;
	}

	public String getServiceCatalog() {
		return serviceCatalog;
	}

	/**
	 * sign, signRequestId and tradeSign are stored and returned unchanged; no signing or
	 * verification happens in this class.
	 */
	public String getSign() {
		return sign;
	}

	public String getSignRequestId() {
		return signRequestId;
	}

	public String getTradeSign() {
		return tradeSign;
	}

	public String getTradeType() {
		return tradeType;
	}

	/**
	 * Returns the stored entry url as is, with no parsing or validation.
	 */
	public String getUrl() {
		return url;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Accepts null, which clears a channel that was set before.
	 */
	public void setSdkChannel(Integer sdkChannel) {
		this.sdkChannel = sdkChannel;
	}

	public void setServiceCatalog(String serviceCatalog) {
		this.serviceCatalog = serviceCatalog;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setSignRequestId(String signRequestId) {
		this.signRequestId = signRequestId;
	}

	public void setTradeSign(String tradeSign) {
		this.tradeSign = tradeSign;
	}

	public void setTradeType(String tradeType) {
		this.tradeType = tradeType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
