/*
 * Plain data holder for one virtual machine entry: its desktop group, farm, group, id, OS,
 * platform kind, sid, delivery state, type and domain. Every getter returns its field and every
 * setter stores the value as given, without checks. Unset Strings therefore read as null and
 * inMaintenanceMode as 0.
 */
package com.huawei.ahdp.wi;

/**
 * 云主机
 */
public class VmModel {

	/*
	 * 虚拟机所在的桌面资源组ID
	 */
	private String dgId;
	public String getDgId() {
		return dgId;
	}
	public void setDgId(String dgId) {
		this.dgId = dgId;
	}
	
	/*
	 * 虚拟机所在的桌面资源组名
	 */
	private String dgName;
	public String getDgName() {
		return dgName;
	}
	public void setDgName(String dgName) {
		this.dgName = dgName;
	}
	
	/**
	 * farmId 
	 */
	private String farmId;
	public String getFarmId() {
		return farmId;
	}
	public void setFarmId(String farmId) {
		this.farmId = farmId;
	}
	
	/**
	 * 组ID
	 */
	private String groupId;
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * groupVmOpFlag 
	 */
	private String groupVmOpFlag;
	/**
	 * The operation flag is kept as an uninterpreted String.
	 */
	public String getGroupVmOpFlag() {
		return groupVmOpFlag;
	}
	public void setGroupVmOpFlag(String groupVmOpFlag) {
		this.groupVmOpFlag = groupVmOpFlag;
	}
	
	/**
	 * 虚拟机是否在维护中
	 */
	private int inMaintenanceMode;
	/**
	 * The maintenance flag is an int while the other flags here are Strings, so callers test it
	 * numerically. It reads 0 until set.
	 */
	public int getInMaintenanceMode() {
		return inMaintenanceMode;
	}
	public void setInMaintenanceMode(int inMaintenanceMode) {
		this.inMaintenanceMode = inMaintenanceMode;
	}
	
	/**
	 * Group下是否第一个静态虚拟机
	 */
	private String isFistStaticGroup;
	/**
	 * Also a String rather than a boolean. The accessor names follow the field spelling as it
	 * stands, so renaming either breaks callers that use them.
	 */
	public String getIsFistStaticGroup() {
		return isFistStaticGroup;
	}
	public void setIsFistStaticGroup(String isFistStaticGroup) {
		this.isFistStaticGroup = isFistStaticGroup;
	}
	
	/**
	 *虚拟机ID 
	 */
	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * vmOsType
	 */
	private String osType;
	public String getOsType() {
		return osType;
	}
	public void setOsType(String osType) {
		this.osType = osType;
	}
	
	/**
	 * 平台种类
	 */
	private String platformKind;
	public String getPlatformKind() {
		return platformKind;
	}
	public void setPlatformKind(String platformKind) {
		this.platformKind = platformKind;
	}
	
	/**
	 * machine sid
	 */
	private String sid;
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	
	/**
	 * 交付状态
	 */
	private String state;
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * 虚拟机类型
	 */
	private String type;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * 域名
	 */
	private String vmDomain;
	public String getVmDomain() {
		return vmDomain;
	}
	public void setVmDomain(String vmDomain) {
		this.vmDomain = vmDomain;
	}
}
