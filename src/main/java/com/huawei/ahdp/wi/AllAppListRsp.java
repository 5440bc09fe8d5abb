/*
 * Holds a reply made of a list of AppModel entries plus a result code and description; appInfos
 * stays null and resultCode stays 0 until they are set, and no setter checks its input.
 */
package com.huawei.ahdp.wi;

import java.util.ArrayList;

public class AllAppListRsp
{
	
    private ArrayList<AppModel> appInfos;
    
    private int    resultCode;
    
    private String resultDesc;
    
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
