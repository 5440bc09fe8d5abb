/*
 * Holds one application entry behind plain getters and setters, including the name, favorite flag
 * and icon bitmap that AllAppListAdapter renders. No setter validates its input. The strings other
 * than descriptor and name stay null until set, and the ints start at 0.
 */
package com.huawei.ahdp.wi;

import android.graphics.Bitmap;

public class AppModel
{
	
	private int appType;
	
	/**
	 * Public and initialised to an empty string, so it can be read or assigned directly, bypassing
	 * the accessors.
	 */
	public String descriptor = "";
	
	private String state;
	
	private String resourcePoolId;
	
	private String resourcePoolName;
	
	private String appId;
	
	private String appGroupId;
	
	/**
	 * Public like descriptor; AllAppListAdapter shows it as the row text, and setName may
	 * overwrite it with null.
	 */
	public String name = "";
	
	private String publisher;
	
	private String version;
	
	private String hanYuPinYin;
	
	private String param;
	
	private String exePath;
	
	private String workPath;
	
	private int appWindowsId;
	
	private String owner;
	
	private String farmId;
	
	private String appCgyName;
	
	/**
	 * AllAppListAdapter treats 0 as not a favorite and any other value as a favorite; the field
	 * starts at 0.
	 */
	private int favoriteFlag;
	
	private String userSid;
	
	/**
	 * May stay null; AllAppListAdapter then shows its tab_desktop drawable instead.
	 */
	private Bitmap icon;
	
	public String getAppCgyName()
	{
		return appCgyName;
	}
	
	public String getAppGroupId()
	{
		return appGroupId;
	}
	
	public String getAppId()
	{
		return appId;
	}
	
	public int getAppType()
	{
		return appType;
	}
	
	public int getAppWindowsId()
	{
		return appWindowsId;
	}
	
	public String getDescriptor()
	{
		return descriptor;
	}
	
	public String getExePath()
	{
		return exePath;
	}
	
	public String getFarmId()
	{
		return farmId;
	}
	
	public int getFavoriteFlag()
	{
		return favoriteFlag;
	}
	
	public String getHanYuPinYin()
	{
		return hanYuPinYin;
	}
	
	public Bitmap getIcon()
	{
		return icon;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getOwner()
	{
		return owner;
	}
	
	public String getParam()
	{
		return param;
	}
	
	public String getPublisher()
	{
		return publisher;
	}
	
	public String getResourcePoolId()
	{
		return resourcePoolId;
	}
	
	public String getResourcePoolName()
	{
		return resourcePoolName;
	}
	
	public String getState()
	{
		return state;
	}
	
	public String getUserSid()
	{
		return userSid;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public String getWorkPath()
	{
		return workPath;
	}
	
	public void setAppCgyName(String appCgyName)
	{
		this.appCgyName = appCgyName;
	}
	
	public void setAppGroupId(String appGroupId)
	{
		this.appGroupId = appGroupId;
	}
	
	public void setAppId(String appId)
	{
		this.appId = appId;
	}
	
	public void setAppType(int appType)
	{
		this.appType = appType;
	}
	
	public void setAppWindowsId(int appWindowsId)
	{
		this.appWindowsId = appWindowsId;
	}
	
	public void setDescriptor(String descriptor)
	{
		this.descriptor = descriptor;
	}
	
	public void setExePath(String exePath)
	{
		this.exePath = exePath;
	}
	
	public void setFarmId(String farmId)
	{
		this.farmId = farmId;
	}
	
	/**
	 * The only way the flag changes; a star tap in AllAppListAdapter only previews a new image and
	 * leaves the update to its listener.
	 */
	public void setFavoriteFlag(int favoriteFlag)
	{
		this.favoriteFlag = favoriteFlag;
	}
	
	public void setHanYuPinYin(String hanYuPinYin)
	{
		this.hanYuPinYin = hanYuPinYin;
	}
	
	public void setIcon(Bitmap icon)
	{
		this.icon = icon;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setOwner(String owner)
	{
		this.owner = owner;
	}
	
	public void setParam(String param)
	{
		this.param = param;
	}
	
	public void setPublisher(String publisher)
	{
		this.publisher = publisher;
	}
	
	public void setResourcePoolId(String resourcePoolId)
	{
		this.resourcePoolId = resourcePoolId;
	}
	
	public void setResourcePoolName(String resourcePoolName)
	{
		this.resourcePoolName = resourcePoolName;
	}
	
	public void setState(String state)
	{
		this.state = state;
	}
	
	public void setUserSid(String userSid)
	{
		this.userSid = userSid;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public void setWorkPath(String workPath)
	{
		this.workPath = workPath;
	}
	
}
