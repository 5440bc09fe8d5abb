/*
 * Describes one entry of the VM list that GetVMListRsp carries in vms. It stores ids, names, the
 * OS type, the platform kind, a state, a type and a domain as text, plus a few flags. It offers
 * only plain getters and setters that store any value as given, null included, with no checks
 * between fields.
 */
package com.huawei.ahdp.wi.cs;

public class VmModel {
	private String dgId;
	private String dgName;
	private String farmId;
	private String groupId;
	/**
	 * groupVmOpFlag is kept as a String, so callers compare its text rather than a boolean.
	 */
	private String groupVmOpFlag;
	/**
	 * inMaintenanceMode is the only int field, so an entry that never had it set reads 0, while
	 * every other field reads null.
	 */
	private int inMaintenanceMode;
	/**
	 * isFistStaticGroup is a String rather than a boolean, and its name is kept as written in both
	 * the getter and the setter.
	 */
	private String isFistStaticGroup;
	private String name;
	private String osType;
	private String platformKind;
	private String sid;
	private String state;
	private String type;
	/**
	 * vmDomain stays null until setVmDomain, like every other String field here, so callers must
	 * check it before use.
	 */
	private String vmDomain;

	public String getDgId() {
		return dgId;
	}

	public String getDgName() {
		return dgName;
	}

	public String getFarmId() {
		return farmId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupVmOpFlag() {
		return groupVmOpFlag;
	}

	public int getInMaintenanceMode() {
		return inMaintenanceMode;
	}

	public String getIsFistStaticGroup() {
		return isFistStaticGroup;
	}

	public String getName() {
		return name;
	}

	public String getOsType() {
		return osType;
	}

	public String getPlatformKind() {
		return platformKind;
	}

	public String getSid() {
		return sid;
	}

	public String getState() {
		return state;
	}

	public String getType() {
		return type;
	}

	public String getVmDomain() {
		return vmDomain;
	}

	public void setDgId(String dgId) {
		this.dgId = dgId;
	}

	public void setDgName(String dgName) {
		this.dgName = dgName;
	}

	public void setFarmId(String farmId) {
		this.farmId = farmId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupVmOpFlag(String groupVmOpFlag) {
		this.groupVmOpFlag = groupVmOpFlag;
	}

	public void setInMaintenanceMode(int inMaintenanceMode) {
		this.inMaintenanceMode = inMaintenanceMode;
	}

	public void setIsFistStaticGroup(String isFistStaticGroup) {
		this.isFistStaticGroup = isFistStaticGroup;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public void setPlatformKind(String platformKind) {
		this.platformKind = platformKind;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVmDomain(String vmDomain) {
		this.vmDomain = vmDomain;
	}

}
