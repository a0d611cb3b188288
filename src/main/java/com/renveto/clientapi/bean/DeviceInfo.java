/*
 * Holds the device's identity and environment for the key request; each value is set one at a
 * time, and Jackson writes the eleven annotated private fields under their snake_case keys. It
 * does not extend UserRequest, so no api_key or session_key go with it. Only the device id, ad id
 * and app version have getters, so those three are the only values other code can read back after
 * filling it in.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device as sent in the body of request_api_key.
 */
public class DeviceInfo {

	/**
	 * Written under device_id; the getter returns the same value once it has been set.
	 */
	@JsonProperty("device_id")
	private String deviceId;
	@JsonProperty("app_ad_id")
	private String appAdId;
	@JsonProperty("app_version")
	private String appVersion;
	@JsonProperty("country_code")
	private String countryCode;
	@JsonProperty("device_hardware_id")
	private String deviceHardwareId;
	@JsonProperty("device_mac_address")
	private String deviceMacAddress;
	@JsonProperty("device_make")
	private String deviceMake;
	@JsonProperty("device_model")
	private String deviceModel;
	@JsonProperty("operator")
	private String operator;
	@JsonProperty("os_version")
	private String osVersion;
	@JsonProperty("phone_type")
	private String phoneType;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAppAdId() {
		return appAdId;
	}

	public void setAppAdId(String appAdId) {
		this.appAdId = appAdId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setDeviceHardwareId(String deviceHardwareId) {
		this.deviceHardwareId = deviceHardwareId;
	}

	public void setDeviceMacAddress(String deviceMacAddress) {
		this.deviceMacAddress = deviceMacAddress;
	}

	public void setDeviceMake(String deviceMake) {
		this.deviceMake = deviceMake;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}
}
