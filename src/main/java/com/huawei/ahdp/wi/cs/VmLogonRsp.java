/*
 * Holds a VM logon reply and turns it into a connection command string with toCmd. The link type,
 * address and gwIp fields decide which addressing keys appear. The other fields are copied into
 * fixed keys, and toCmd takes the farm id as a parameter because this class does not store one.
 */
package com.huawei.ahdp.wi.cs;

import app.util.text.StringLogUtils;

public class VmLogonRsp {
	private String address;
	private String addressTicket;
	private String clientAuth;
	private String gwIp;
	/**
	 * gwIps is passed to the command unchanged, while gwIp is split into host and port.
	 */
	private String gwIps;
	private String linkType;
	private String loginTicket;
	private int resultCode;
	private String resultDesc;
	private int sessionType;

	public String getAddress() {
		return address;
	}

	public String getAddressTicket() {
		return addressTicket;
	}

	public String getClientAuth() {
		return clientAuth;
	}

	public String getGwIp() {
		return gwIp;
	}

	public String getGwIps() {
		return gwIps;
	}

	public String getLinkType() {
		return linkType;
	}

	public String getLoginTicket() {
		return loginTicket;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAddressTicket(String addressTicket) {
		this.addressTicket = addressTicket;
	}

	public void setClientAuth(String clientAuth) {
		this.clientAuth = clientAuth;
	}

	public void setGwIp(String gwIp) {
		this.gwIp = gwIp;
	}

	public void setGwIps(String gwIps) {
		this.gwIps = gwIps;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public void setLoginTicket(String loginTicket) {
		this.loginTicket = loginTicket;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	// Builds the connection command as "key=value" pairs joined by '&'.
	public String toCmd(String farmid) {
		// useGw is 0 only when linkType equals direct, ignoring case, and 1 for anything else, so
		// Direct gives 0 and gw gives 1; a null linkType throws a NullPointerException here.
		String cmdstr = StringLogUtils.newBuilderWith("useGw=")
				.append(linkType.equalsIgnoreCase("direct") ? "0" : "1")
				.toString();
		cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&loginTicket=")
				.append(loginTicket)
				.toString();
		cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&clientAuth=")
				.append(clientAuth)
				.toString();
		// This test is case-sensitive, so only an exact gw skips it: a linkType of GW gives
		// useGw=1 and still adds vmIp and vmPort. A null address adds neither key.
		if (!linkType.equals("gw") && address != null) {
			String[] vmIp_Port = address.split(":");
			if (vmIp_Port.length >= 2) {
				cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&vmIp=")
						.append(vmIp_Port[0])
						.toString();
				cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&vmPort=")
						.append(vmIp_Port[1])
						.toString();
			} else {
				cmdstr = StringLogUtils.concatStrings(cmdstr, "&vmIp=");
				cmdstr = StringLogUtils.concatStrings(cmdstr, "&vmPort=");
			}
		}
		// Runs only for an exact gw with a non-null gwIp, so the vm block and this block never
		// both run. A value like gw.example gives both keys, while one with no port sends gwIp=
		// and gwPort= empty.
		if (linkType.equals("gw") && gwIp != null) {
			String[] gwip_Port = gwIp.split(":");
			if (gwip_Port.length >= 2) {
				cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&gwIp=")
						.append(gwip_Port[0])
						.toString();
				cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&gwPort=")
						.append(gwip_Port[1])
						.toString();
			} else {
				cmdstr = StringLogUtils.concatStrings(cmdstr, "&gwIp=");
				cmdstr = StringLogUtils.concatStrings(cmdstr, "&gwPort=");
			}
		}
		cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&addressTicket=")
				.append(addressTicket)
				.toString();
		// vmName, domain and transactionId are always sent with empty values, keeping the key
		// order fixed.
		cmdstr = StringLogUtils.concatStrings(cmdstr, "&vmName=");
		cmdstr = StringLogUtils.concatStrings(cmdstr, "&domain=");
		cmdstr = StringLogUtils.concatStrings(cmdstr, "&transactionId=");
		cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&sessionType=")
				.append(sessionType)
				.toString();
		// For example, linkType direct and address h:1 yield
		// useGw=0&loginTicket=…&clientAuth=…&vmIp=h&vmPort=1&addressTicket=…&vmName=&domain=&transactionId=&sessionType=…&farmId=…&gwIps=….
		cmdstr = StringLogUtils.concatThreeStrings(cmdstr, "&farmId=", farmid);
		cmdstr = StringLogUtils.newBuilderWithPair(cmdstr, "&gwIps=")
				.append(gwIps)
				.toString();
		return cmdstr;
	}
}
