/*
 * Request carrier for fetching app icons: the setters store the caller's token id and AppModel
 * list by reference, and both stay null until set.
 */
package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;

public class GetAppIconReq {

    private ArrayList<AppModel> applist;

    private String tokenId;

    public ArrayList<AppModel> getApplist() {
        return applist;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setApplist(ArrayList<AppModel> applist) {
        this.applist = applist;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
}
