/*
 * Describes one application, either as a listed published app filled through its setters or as a
 * live window built from a handle, title bytes, show state and icon data. Most of its fields move
 * across Android Parcels: writeToParcel writes them in a fixed order, and the private Parcel
 * constructor reached through CREATOR reads them back in the same order. The window handle is the
 * one field that does not make that trip, and toString reports only the window-related fields.
 */
package com.huawei.ahdp.wi.cs;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.ahdp.service.LibHDP;

import java.nio.charset.StandardCharsets;

/**
 * 应用信息
 *
 */
public class AppModel implements Parcelable {
	/**
	 * The window constructor stores cmdShow as decimal text in state, so a cmdShow of 0 gives this
	 * same value.
	 */
	public static final String STATE_ACTIVE = "0";

	private String name;

	private String descriptor;

	private String appId;

	private String farmId;

	private String productID;

	private String workPath;

	private String owner;

	private String state;

	private String resourcePoolName;

	private String resourcePoolId;

	private String exePath;

	private String version;

	private String publisher;

	private String param;

	private int favoriteFlag;

	private String appGroupId;

	private int appType;

	private Bitmap icon;

	private String userSid;

	/**
	 * Set only by the window constructor and setWindowHandle and never parcelled, so a copy made
	 * through CREATOR always has 0 here.
	 */
	private int hwnd;

	private int appWindowsId;

	private String hanYuPinYin;

	private String appCgyName;

	/**
	 * Only name and descriptor get empty strings; every other String field stays null until it is
	 * set.
	 */
	public AppModel() {
		name = "";
		descriptor = "";
	}

	/**
	 * Decodes the title bytes as UTF-8 into name, stores cmdShow as its decimal text in state, and
	 * builds the icon Bitmap from the icon and mask bytes through LibHDP.maskToBitmap; descriptor
	 * and the other String fields stay null.
	 */
	public AppModel(int hWnd, int appWindowsId, byte[] title, int cmdShow, int processId, byte[] icon, byte[] mask) {
		this.hwnd = hWnd;
		this.appWindowsId = appWindowsId;
		// title must not be null; malformed UTF-8 sequences are replaced by the decoder rather
		// than rejected.
		this.name = new String(title, StandardCharsets.UTF_8);
		this.state = String.valueOf(cmdShow);
		this.icon = LibHDP.maskToBitmap(icon, mask);
	}

	private AppModel(Parcel in){
		readFromParcel(in);
	}

	/**
	 * Must read in exactly the order writeToParcel writes; adding, removing or moving one entry in
	 * only one of the two methods shifts every later field.
	 */
	private void readFromParcel(Parcel in) {
		name = in.readString();
		descriptor = in.readString();
		appId = in.readString();
		farmId = in.readString();
		productID = in.readString();
		workPath = in.readString();
		owner = in.readString();
		state = in.readString();
		resourcePoolName = in.readString();
		resourcePoolId = in.readString();
		exePath = in.readString();
		version = in.readString();
		publisher = in.readString();
		param = in.readString();
		favoriteFlag = in.readInt();
		appGroupId = in.readString();
		appType = in.readInt();
		// Bitmap is itself Parcelable, so this restores the icon written by writeParcelable, and a
		// null icon comes back as null.
		icon = in.readParcelable(Bitmap.class.getClassLoader());
		userSid = in.readString();
		// appWindowsId sits after userSid in both parcel methods, not at its place in the field
		// declarations.
		appWindowsId = in.readInt();
		hanYuPinYin = in.readString();
		appCgyName = in.readString();
	}

	public int getAppWindowsId() {
		return appWindowsId;
	}

	public String getAppCgyName() {
		return appCgyName;
	}

	public String getAppGroupId() {
		return appGroupId;
	}

	public String getAppId() {
		return appId;
	}

	public int getAppType() {
		return appType;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public String getExePath() {
		return exePath;
	}

	public String getFarmId() {
		return farmId;
	}

	public int getFavoriteFlag() {
		return favoriteFlag;
	}

	public String getHanYuPinYin() {
		return hanYuPinYin;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public String getParam() {
		return param;
	}

	public String getProductID() {
		return productID;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getResourcePoolId() {
		return resourcePoolId;
	}

	public String getResourcePoolName() {
		return resourcePoolName;
	}

	public String getState() {
		return state;
	}

	public String getUserSid() {
		return userSid;
	}

	public String getVersion() {
		return version;
	}

	public int getWindowHandle() {
		return hwnd;
	}

	public String getWorkPath() {
		return workPath;
	}

	public void setAppCgyName(String appCgyName) {
		this.appCgyName = appCgyName;
	}

	public void setAppGroupId(String appGroupId) {
		this.appGroupId = appGroupId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public void setAppWindowsId(int appWindowsId) {
		this.appWindowsId = appWindowsId;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	public void setFarmId(String farmId) {
		this.farmId = farmId;
	}

	public void setFavoriteFlag(int favoriteFlag) {
		this.favoriteFlag = favoriteFlag;
	}

	public void setHanYuPinYin(String hanYuPinYin) {
		this.hanYuPinYin = hanYuPinYin;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}

	public void setResourcePoolName(String resourcePoolName) {
		this.resourcePoolName = resourcePoolName;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setUserSid(String userSid) {
		this.userSid = userSid;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setWindowHandle(int hWnd) {
		this.hwnd = hWnd;
	}

	public void setWorkPath(String workPath) {
		this.workPath = workPath;
	}

	@Override
	public String toString() {
		// Reports only the window fields and the icon reference, not the app catalogue fields.
		return "hWnd: " + hwnd + ", appWindowsId: " + appWindowsId + ", name: " + name + ", appWindowState: " + state
				+ ", icon: " + icon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(descriptor);
		dest.writeString(appId);
		dest.writeString(farmId);
		dest.writeString(productID);
		dest.writeString(workPath);
		dest.writeString(owner);
		dest.writeString(state);
		dest.writeString(resourcePoolName);
		dest.writeString(resourcePoolId);
		dest.writeString(exePath);
		dest.writeString(version);
		dest.writeString(publisher);
		dest.writeString(param);
		dest.writeInt(favoriteFlag);
		dest.writeString(appGroupId);
		dest.writeInt(appType);
		// Writes the icon with flags 0 instead of the flags passed to this method.
		dest.writeParcelable(icon, 0);
		dest.writeString(userSid);
		dest.writeInt(appWindowsId);
		dest.writeString(hanYuPinYin);
		dest.writeString(appCgyName);
	}

	/**
	 * The only public route to a Parcel-restored AppModel, because the Parcel constructor is
	 * private.
	 */
	public static final Creator<AppModel> CREATOR = new Creator<AppModel>() {
		@Override
		public AppModel createFromParcel(Parcel source) {
			return new AppModel(source);
		}

		@Override
		public AppModel[] newArray(int size) {
			return new AppModel[size];
		}
	};
}
