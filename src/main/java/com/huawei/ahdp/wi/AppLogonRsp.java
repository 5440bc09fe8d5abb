/*
 * Holds the fields of an app logon reply and flattens them through toCmd into a single string of
 * key=value pairs joined by &. Most string fields start empty, so toCmd prints an empty value for
 * anything unset. resultCode starts at -1 until setResultCode runs.
 */
package com.huawei.ahdp.wi;

public class AppLogonRsp
{
	
	private int resultCode = -1;
	
	private String resultDesc = "";
	
	private String loginTicket = "";
	
	/**
	 * Unlike the other strings it starts null, which toCmd writes as the text null until a value
	 * is set.
	 */
	private String clientAuth;
	
	private String address = "";
	
	private String addressTicket = "";
	
	private String linkType = "";
	
	private String gwIp = "";
	
	private String gwIps = "";
	
	private String loginInfoTicket = "";
	
	private String vmName = "";
	
	private String domain = "";
	
	private String farmId = "";
	
	private String transactionId = "";
	
	private String sessionType = "";
	
	private String userName = "";
	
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
	
	/**
	 * Builds the string in a fixed key order. useGw is 0 only when linkType equals direct,
	 * ignoring case, and 1 otherwise. A linkType of exactly gw takes host and port from gwIp; any
	 * other linkType takes them from address. Example: with linkType direct and address h:443, the
	 * result starts useGw=0&loginTicket=…&clientAuth=…&vmIp=h&vmPort=443 and continues with gwIps
	 * and the later keys.
	 */
	public String toCmd()
	{
		String cmd = "useGw=";
		cmd += (linkType.equalsIgnoreCase("direct")) ? "0" : "1";
		cmd += "&" + "loginTicket=" + loginTicket;
		cmd += "&" + "clientAuth=" + clientAuth;
		
		// The gw test is case-sensitive while the direct test is not, so linkType GW gives useGw=1
		// and still takes this address branch.
		if (!linkType.equals("gw"))
		{
			if (address != null)
			{
				// Only the first two colon-separated parts are used. A value without a colon
				// writes empty vmIp and vmPort, and a null address leaves both keys out.
				String[] strTmp = address.split(":");
				if (strTmp.length >= 2)
				{
					cmd += "&" + "vmIp=" + strTmp[0];
					cmd += "&" + "vmPort=" + strTmp[1];
				}
				else
				{
					cmd += "&" + "vmIp=";
					cmd += "&" + "vmPort=";
				}
			}
		}
		
		if (linkType.equals("gw"))
		{
			if (gwIp != null)
			{
				// Same rule as for address: host and port come from the first two parts, a value
				// without a colon gives empty keys, and a null gwIp omits them.
				String[] strTmp2 = gwIp.split(":");
				if (strTmp2.length >= 2)
				{
					cmd += "&" + "gwIp=" + strTmp2[0];
					cmd += "&" + "gwPort=" + strTmp2[1];
				}
				else
				{
					cmd += "&" + "gwIp=";
					cmd += "&" + "gwPort=";
				}
				
			}
		}
		// Values are concatenated as they are, with no encoding.
		cmd += "&" + "gwIps=" + gwIps;
		cmd += "&" + "vmName=" + vmName;
		cmd += "&" + "domain=" + domain;
		cmd += "&" + "addressTicket=" + addressTicket;
		cmd += "&" + "transactionId=" + transactionId;
		cmd += "&" + "sessionType=" + sessionType;
		cmd += "&" + "loginInfoTicket=" + loginInfoTicket;
		cmd += "&" + "userName=" + userName;
		cmd += "&" + "farmId=";
		return cmd;
	}
	
}
