/*
 * Bundles a body with the values used to build and sign one call. It has no Jackson annotations,
 * so callers read it through its getters instead of serializing it whole. Each constructor fits
 * one kind of call: userInfo alone, deviceInfo alone, or userInfo with key, device id and server
 * time. The two secrets, app version, platform and flavor stay null until their setters are
 * called.
 */
package com.renveto.clientapi.bean;

/**
 * One call to the server: the body (userInfo, or deviceInfo for the key request) and what goes
 * into the query and the signature: timestamp, versions, platform, flavor and the two shared
 * secrets that key the signature.
 */
public class Request {

	/**
	 * Fixed for every instance; getApiVersion returns it, and it has no setter.
	 */
	private static final String API_VERSION = "1.0";

	private UserRequest userInfo;
	private DeviceInfo deviceInfo;
	private String apiKey;
	private String deviceId;
	private String serverTimestamp;
	private String sharedSecret;
	private String apiSharedSecret;
	private String appVersion;
	private String platform;
	private String flavor;

	/**
	 * Leaves deviceInfo null, so getDeviceInfo returns null for a request built this way.
	 */
	public Request(UserRequest userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Leaves userInfo null, so getUserInfo returns null for the key request.
	 */
	public Request(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public Request(String apiKey, String deviceId, String serverTimestamp, UserRequest userInfo) {
		this.apiKey = apiKey;
		this.deviceId = deviceId;
		this.serverTimestamp = serverTimestamp;
		this.userInfo = userInfo;
	}

	public UserRequest getUserInfo() {
		return userInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getApiVersion() {
		return API_VERSION;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	public String getApiSharedSecret() {
		return apiSharedSecret;
	}

	public void setApiSharedSecret(String apiSharedSecret) {
		this.apiSharedSecret = apiSharedSecret;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getFlavor() {
		return flavor;
	}

	public void setFlavor(String flavor) {
		this.flavor = flavor;
	}
}
