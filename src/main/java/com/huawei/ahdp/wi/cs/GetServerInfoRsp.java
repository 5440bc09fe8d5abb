/*
 * Holds a server info response as plain fields with getters and setters. resultCode and domainNum
 * start at -1 to mark unset values, uiStyle is explicitly 0, the other ints default to 0, the
 * booleans to false and the Strings to null. Yes/no values use different types: hasvcode and
 * mobileAutoLogin are booleans, anonymousFlag is a String, and cloudComputerFlag, downloadFlag and
 * smsOTPAuth are ints, so each must be tested in its own type.
 */
package com.huawei.ahdp.wi.cs;

public class GetServerInfoRsp {
   
    
    private boolean hasvcode;

    private String anonymousFlag;

    private String clientAcType;

    private String clientDownloadPath;

    private String cloudComputerDownloadPath;

    private int cloudComputerFlag;

    private String cloudComputerVersion;

    private String cloudMode;

    private int downloadFlag;

    /**
     * Notice text is kept in two separate fields, noticeEN and noticeZH, each set on its own; this
     * class does not choose between them.
     */
    private String noticeEN;

    private String noticeZH;

    /**
     * Defaults to -1, so a response whose code was never set does not read as 0.
     */
    private int resultCode = -1;

    private String resultDesc;

    private int smsOTPAuth;

    /**
     * Starts at -1, so a server reporting zero domains can be told apart from a count that was
     * never set.
     */
    private int domainNum = -1;
    
    /**
     * versionCode and versionName are separate from androidClientVersion and cloudComputerVersion;
     * each is set on its own and nothing here compares them.
     */
    private int versionCode;
    
    private String versionName;
    
    private String androidClientVersion;
    
    private boolean mobileAutoLogin;
    
    /**
     * This explicit 0 is the same value the int would get by default.
     */
    private int uiStyle = 0;
    
    /**
     * Spelled with a lowercase t, matching getLogintype and setLogintype, so any name-based
     * mapping must use that exact spelling.
     */
    private int logintype;

    public String getAndroidClientVersion() {
        return androidClientVersion;
    }

    public String getAnonymousFlag() {
        return anonymousFlag;
    }

    public String getClientAcType() {
        return clientAcType;
    }

    public String getClientDownloadPath() {
        return clientDownloadPath;
    }

    public String getCloudComputerDownloadPath() {
        return cloudComputerDownloadPath;
    }

    public int getCloudComputerFlag() {
        return cloudComputerFlag;
    }

    public String getCloudComputerVersion() {
        return cloudComputerVersion;
    }

    public String getCloudMode() {
        return cloudMode;
    }

    public int getDomainNum() {
        return domainNum;
    }

    public int getDownloadFlag() {
        return downloadFlag;
    }

    public int getLogintype() {
        return logintype;
    }

    /**
     * This boolean getter uses a get prefix, whereas hasvcode is read through isHasvcode.
     */
    public boolean getMobileAutoLogin() {
        return mobileAutoLogin;
    }

    public String getNoticeEN() {
        return noticeEN;
    }

    public String getNoticeZH() {
        return noticeZH;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public int getSmsOTPAuth() {
        return smsOTPAuth;
    }

    public int getUiStyle() {
        return uiStyle;
    }
    
    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isHasvcode() {
        return hasvcode;
    }

    public void setAndroidClientVersion(String androidClientVersion) {
        this.androidClientVersion = androidClientVersion;
    }

    public void setAnonymousFlag(String anonymousFlag) {
        this.anonymousFlag = anonymousFlag;
    }

    public void setClientAcType(String clientAcType) {
        this.clientAcType = clientAcType;
    }

    public void setClientDownloadPath(String clientDownloadPath) {
        this.clientDownloadPath = clientDownloadPath;
    }

    public void setCloudComputerDownloadPath(String cloudComputerDownloadPath) {
        this.cloudComputerDownloadPath = cloudComputerDownloadPath;
    }

    public void setCloudComputerFlag(int cloudComputerFlag) {
        this.cloudComputerFlag = cloudComputerFlag;
    }

    public void setCloudComputerVersion(String cloudComputerVersion) {
        this.cloudComputerVersion = cloudComputerVersion;
    }

    public void setCloudMode(String cloudMode) {
        this.cloudMode = cloudMode;
    }

    public void setDomainNum(int domainNum) {
        this.domainNum = domainNum;
    }

    public void setDownloadFlag(int downloadFlag) {
        this.downloadFlag = downloadFlag;
    }

    public void setHasvcode(boolean hasvcode) {
        this.hasvcode = hasvcode;
    }

    public void setLogintype(int logintype) {
        this.logintype = logintype;
    }

    public void setMobileAutoLogin(boolean mobileAutoLogin) {
        this.mobileAutoLogin = mobileAutoLogin;
    }

    public void setNoticeEN(String noticeEN) {
        this.noticeEN = noticeEN;
    }

    public void setNoticeZH(String noticeZH) {
        this.noticeZH = noticeZH;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public void setSmsOTPAuth(int smsOTPAuth) {
        this.smsOTPAuth = smsOTPAuth;
    }

    public void setUiStyle(int uiStyle) {
        this.uiStyle = uiStyle;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
