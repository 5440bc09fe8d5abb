/*
 * Holds the fields of an application logon response and flattens them into one ampersand-joined
 * key=value command string through toCmd. Every String field starts as an empty string except
 * clientAuth, which starts null, and resultCode starts at -1. toCmd reads the current field values
 * on each call, so all setters should run before it. linkType picks which host is split into ip
 * and port keys, while the other fields are appended as they are.
 */
package com.huawei.ahdp.wi.cs;

import android.text.TextUtils;

public class AppLogonRsp
{
    private String address = "";
    
    private String addressTicket = "";
    
    /**
     * This is the only String without an empty default, so until setClientAuth runs, toCmd appends
     * the literal text null for it.
     */
    private String clientAuth;
    
    private String domain = "";
    
    private String farmId = "";
    
    private String gwIp = "";
    
    private String gwIps = "";
    
    private String hdpVersion = "";
    
    private String linkType = "";
    
    private String loginInfoTicket = "";
    
    private String loginTicket = "";
    
    /**
     * Starts at -1, so a response whose code was never set reads -1 rather than 0.
     */
    private int resultCode = -1;
    
    private String resultDesc = "";
    
    private String sessionType = "";
    
    private String transactionId = "";
    
    private String userName = "";
    
    private String vmName = "";
    
    public String getAddress()
    {
        return address;
    }
    
    public String getAddressTicket()
    {
        return addressTicket;
    }
    
    public String getClientAuth()
    {
        return clientAuth;
    }
    
    public String getDomain()
    {
        return domain;
    }
    
    public String getFarmId()
    {
        return farmId;
    }
    
    public String getGwIp()
    {
        return gwIp;
    }
    
    public String getGwIps()
    {
        return gwIps;
    }
    
    public String getHdpVersion()
    {
        return hdpVersion;
    }
    public String getLinkType()
    {
        return linkType;
    }
    
    public String getLoginInfoTicket()
    {
        return loginInfoTicket;
    }
    
    public String getLoginTicket()
    {
        return loginTicket;
    }
    
    public int getResultCode()
    {
        return resultCode;
    }
    
    public String getResultDesc()
    {
        return resultDesc;
    }
    
    public String getSessionType()
    {
        return sessionType;
    }
    
    public String getTransactionId()
    {
        return transactionId;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public String getVmName()
    {
        return vmName;
    }
    
    public void setAddress(String address)
    {
        this.address = address;
    }
    
    public void setAddressTicket(String addressTicket)
    {
        this.addressTicket = addressTicket;
    }
    
    public void setClientAuth(String clientAuth)
    {
        this.clientAuth = clientAuth;
    }
    
    public void setDomain(String domain)
    {
        this.domain = domain;
    }
    
    public void setFarmId(String farmId)
    {
        this.farmId = farmId;
    }
    
    public void setGwIp(String gwIp)
    {
        this.gwIp = gwIp;
    }
    
    public void setGwIps(String gwIps)
    {
        this.gwIps = gwIps;
    }
    
    public void setHdpVersion(String hdpVersion)
    {
        this.hdpVersion = hdpVersion;
    }
    
    public void setLinkType(String linkType)
    {
        this.linkType = linkType;
    }
    
    public void setLoginInfoTicket(String loginInfoTicket)
    {
        this.loginInfoTicket = loginInfoTicket;
    }
    
    public void setLoginTicket(String loginTicket)
    {
        this.loginTicket = loginTicket;
    }
    
    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }
    
    public void setResultDesc(String resultDesc)
    {
        this.resultDesc = resultDesc;
    }
    
    public void setSessionType(String sessionType)
    {
        this.sessionType = sessionType;
    }
    
    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    
    public void setVmName(String vmName)
    {
        this.vmName = vmName;
    }
    
    public String toCmd()
    {
        String cmd = "";
        // useGw is 0 only when linkType equals direct, ignoring case; any other value, including
        // gw or an empty string, gives 1.
        cmd = cmd + "useGw=" + (linkType.equalsIgnoreCase("direct") ? "0" : "1");
        cmd = cmd + "&loginTicket=" + loginTicket;
        cmd = cmd + "&clientAuth=" + clientAuth;
        String[] hostinfo;
        // This test is case-sensitive, unlike the one above: any linkType other than exactly gw
        // takes the address path, so GW gives useGw=1 but still emits vmIp and vmPort.
        if(!linkType.equals("gw"))
        {
        	// A null address adds neither key, while an address with no colon splits into one part
        	// and adds both keys with empty values.
        	if (address != null)
            {
                hostinfo = address.split(":");
                if (hostinfo.length >= 2)
                {
                    cmd = cmd + "&vmIp=" + hostinfo[0];
                    cmd = cmd + "&vmPort=" + hostinfo[1];
                }
                else
                {
                    cmd = cmd + "&vmIp=";
                    cmd = cmd + "&vmPort=";
                }
            }
        }
        // This is the negation of the check above, so exactly one branch runs; gwIp is split the
        // same way into gwIp and gwPort keys, and a null gwIp adds neither.
        if(linkType.equals("gw"))
        {
        	if (gwIp != null)
            {
                hostinfo = gwIp.split(":");
                if (hostinfo.length >= 2)
                {
                    cmd = cmd + "&gwIp=" + hostinfo[0];
                    cmd = cmd + "&gwPort=" + hostinfo[1];
                }
                else
                {
                    cmd = cmd + "&gwIp=";
                    cmd = cmd + "&gwPort=";
                }
            }
        }
        
        // These keys are always appended in this order, with the text null for any field set to
        // null.
        cmd = cmd + "&gwIps=" + gwIps;
        cmd = cmd + "&vmName=" + vmName;
        cmd = cmd + "&domain=" + domain;
        cmd = cmd + "&addressTicket=" + addressTicket;
        cmd = cmd + "&transactionId=" + transactionId;
        cmd = cmd + "&sessionType=" + sessionType;
        cmd = cmd + "&loginInfoTicket=" + loginInfoTicket;
        cmd = cmd + "&userName=" + userName;
        // hdpVersion is the only optional key, left out when it is null or empty.
        if (!TextUtils.isEmpty(hdpVersion)) cmd = cmd + "&hdpVersion=" + hdpVersion;
        // The farmId key is always sent with an empty value; the farmId field is not read here.
        cmd = cmd + "&farmId=";
        return cmd;
    }
}
