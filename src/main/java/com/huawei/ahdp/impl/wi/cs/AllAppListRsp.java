/*
 * Carries one all-apps response: a numeric result code, its description and the list of AppModel
 * entries, each held as set and returned unchanged by plain getters and setters.
 */
package com.huawei.ahdp.impl.wi.cs;

import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;

/**
 * All App List Response.<br>
 * 
 */
public class AllAppListRsp
{
    private int resultCode;
    
    private String resultDesc;
    
    /**
     * Null until setAppInfos is called; getAppInfos returns the same list object.
     */
    private ArrayList<AppModel> appInfos;
    
    public ArrayList<AppModel> getAppInfos()
    {
        return appInfos;
    }
    
    public int getResultCode()
    {
        return resultCode;
    }
    
    public String getResultDesc()
    {
        return resultDesc;
    }
    
    public void setAppInfos(ArrayList<AppModel> appInfos)
    {
        this.appInfos = appInfos;
    }
    
    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }
    
    public void setResultDesc(String resultDesc)
    {
        this.resultDesc = resultDesc;
    }
}
