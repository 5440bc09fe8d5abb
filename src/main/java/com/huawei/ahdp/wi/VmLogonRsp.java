/*
 * Logon response for a virtual machine: address, tickets, gateway data, result and session type as
 * plain fields. toCmd joins these fields and a caller-given farm id into one '&'-separated
 * key=value string. It picks either the direct VM address or the gateway address by linkType.
 */
package com.huawei.ahdp.wi;

/**
 * 虚拟机的登录响应数据
 */
public class VmLogonRsp {
	/**
	 * 虚拟机IP地址
	 */
	private String address;
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * 登录虚拟机的凭证
	 */
	private String loginTicket;
	public String getLoginTicket() {
		return loginTicket;
	}
	public void setLoginTicket(String loginTicket) {
		this.loginTicket = loginTicket;
	}
	
	private String clientAuth;
	public String getClientAuth() {
		return clientAuth;
	} 
	public void setClientAuth(String clientAuth) {
		this.clientAuth = clientAuth;
	}   
	
	/**
	 * 操作结果
	 */
	private int resultCode;
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	} 
	
	/**
	 * 登录rds方式
	 */
	private String linkType;
	public String getLinkType() {
		return linkType;
	}
	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}
	
	private String resultDesc;
	public String getResultDesc() {
		return resultDesc;
	}
	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}  
	
	private String addressTicket;
	public String getAddressTicket() {
		return addressTicket;
	}
	public void setAddressTicket(String addressTicket) {
		this.addressTicket = addressTicket;
	}
	
	/**
	 * 网关ip，当使用网关时才需要
	 */
	private String gwIp;
	public String getGwIp() {
		return gwIp;
	}
	public void setGwIp(String gwIp) {
		this.gwIp = gwIp;
	}
	
	/**
	 * 当前虚拟机所在的RDS域下的所有网关地址和端口
	 */
	private String gwIps;
	public String getGwIps() {
		return gwIps;
	}
	public void setGwIps(String gwIps) {
		this.gwIps = gwIps;
	}
	
	/**
	 * 会话类型
	 */
	private int sessionType;
	public int getSessionType() {
		return sessionType;
	}
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}
	
	/**
	 * linkType must be non-null, as it is dereferenced without a check. Null tickets or gwIps are
	 * appended as the text null. Example: linkType "direct", address "host:3389" and sessionType 1
	 * give
	 * useGw=0&loginTicket=…&clientAuth=…&vmIp=host&vmPort=3389&addressTicket=…&vmName=&domain=&transactionId=&sessionType=1&farmId=…&gwIps=…
	 */
	public String toCmd(String farmId) {
		String cmd;
		// Only "direct", in any case, yields useGw=0; every other linkType, including "gw", yields
		// 1.
		cmd = "useGw=" + (linkType.equalsIgnoreCase("direct")? "0" : "1");		
		cmd += "&loginTicket=" + loginTicket;
		cmd += "&clientAuth=" + clientAuth;	
		
		// Any linkType other than exactly "gw" sends the VM address, using only the first two
		// colon-separated parts. A value without a colon, such as "host", sends empty vmIp and
		// vmPort.
		if (!linkType.equals("gw") && address != null) {
			String[] tempAddr = address.split(":");
			if (tempAddr.length >= 2) {
				cmd += "&vmIp=" + tempAddr[0];
				cmd += "&vmPort=" + tempAddr[1];
			} else {
				cmd += "&vmIp=";
				cmd += "&vmPort=";
			}
		} 
		
		// With linkType "gw" the gateway address takes the place of the VM address, split the same
		// way into gwIp and gwPort.
		if (linkType.equals("gw") && gwIp != null) {
			String[] tempAddr = gwIp.split(":");
			if (tempAddr.length >= 2) {
				cmd += "&gwIp=" + tempAddr[0];
				cmd += "&gwPort=" + tempAddr[1];
			} else {
				cmd += "&gwIp=";
				cmd += "&gwPort=";
			}
		}
		
		cmd += "&addressTicket=" + addressTicket;
		cmd += "&vmName=";             
		cmd += "&domain=";
		cmd += "&transactionId=";
		cmd += "&sessionType=" + sessionType;
		cmd += "&farmId=" + farmId;
		cmd += "&gwIps=" + gwIps;
		
		return cmd;
	}
}
