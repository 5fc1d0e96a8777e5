package com.garlelia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for the identity of the host app. The six fields go through the parcel in one
 * fixed order, and both directions must keep it.
 */
public class AppInfo implements Parcelable {
	
	public static final String APP_NAME = "app_name";
	public static final String APP_ID = "app_id";
	public static final String APP_VERSION = "app_version";
	public static final String APP_CHANNEL = "app_channel";
	public static final String APP_PROVINCE = "app_province";
	public static final String PACKAGE = "package";

	private String appName;
	private String appId;
	private String appVersion;
	private String appChannel;
	private String appProvince;
	private String packageName;
	
	public AppInfo () {
	}
	
	/**
	 * Reads strings in the same order writeToParcel writes them. Adding, removing or reordering a
	 * field here without the same change there shifts every later value into the wrong field.
	 */
	public AppInfo(Parcel source) {
		appName = source.readString();
		appId = source.readString();
		appVersion = source.readString();
		appChannel = source.readString();
		appProvince = source.readString();
		packageName = source.readString();
	}
	
	public void setAppName(String name) {
		appName = name;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppId(String id) {
		appId = id;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public void setAppVersion(String ver) {
		appVersion = ver;
	}

	public String getAppVersion() {
		return appVersion;
	}
	
	public void setAppChannel(String channel) {
		appChannel = channel;
	}
	
	public String getAppChannel() {
		return appChannel;
	}
	
	public void setAppProvince(String province) {
		appProvince = province;
	}
	
	public String getAppProvince() {
		return appProvince;
	}
	
	public void setPackage(String pkg) {
		packageName = pkg;
	}
	
	public String getPackage() {
		return packageName;
	}

	/**
	 * Android needs this static CREATOR field to rebuild AppInfo from a parcel. It delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
		
		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
		
		@Override
		public AppInfo createFromParcel(Parcel source) {
			return new AppInfo(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must stay name, id, version, channel, province, package to match the Parcel
		// constructor.
		dest.writeString(appName);
		dest.writeString(appId);
		dest.writeString(appVersion);
		dest.writeString(appChannel);
		dest.writeString(appProvince);
		dest.writeString(packageName);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Unset fields print as "null", since StringBuilder.append writes "null" for a null
		// String.
		sb.append("[Name: ").append(appName)
		.append(", AppId: ").append(appId)
		.append(", Version: ").append(appVersion)
		.append(", Channel: ").append(appChannel)
		.append(", Province: ").append(appProvince)
		.append(", Package: ").append(packageName)
		.append("]");
		return sb.toString();
	}
  
}
