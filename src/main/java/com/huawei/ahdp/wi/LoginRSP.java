/*
 * Holds a login response: its result code, description, token id and user name, each with a getter
 * and a setter. A new instance reports code 0 and empty strings for the description and token id,
 * while the user name starts as null.
 */
package com.huawei.ahdp.wi;

public class LoginRSP {
    private String userName;
    private int resultCode = 0;
    private String resultDesc = "";
    private String tokenId = "";

    public LoginRSP() {
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public String getResultDesc() {
        return this.resultDesc;
    }

    public String getTokenId() {
        return this.tokenId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
