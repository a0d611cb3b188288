/*
 * Reply to device registration that hands the client its settings: storage key, secret, bucket
 * prefix and endpoint, API key and shared secret, request timeout, address-book sync flag, terms
 * URL, Facebook app id, Account Kit client token, domain, size and duration limits and a log mask.
 * Jackson fills it from snake_case keys, ignores unknown keys, and inherits status and message
 * from BaseResponse.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceRegistrationResponse extends BaseResponse {
	
	@JsonProperty(value ="storage_key")
	protected String storageKey;
	
	@JsonProperty(value ="storage_secret")
	protected String storageSecret;
	
	@JsonProperty(value ="storage_bucket_prefix")
	protected String storageBucketPrefix;
	
	@JsonProperty(value ="storage_endpoint")
	protected String storageEndpoint;
	
	@JsonProperty(value="api_key")
	protected String apiKey;
	
	@JsonProperty(value="shared_secret")
	protected String sharedSecret;
	
	/**
	 * Primitive int, so a reply without "request_timeout" leaves it at 0; the shown code gives no
	 * unit.
	 */
	@JsonProperty(value="request_timeout")
	protected int requestTimeout;
	
	/**
	 * Primitive boolean, so it is false when the key is absent from the JSON.
	 */
	@JsonProperty(value="sync_full_addressbook")
	protected boolean syncFullAddressbook;
	
	@JsonProperty(value="tos_url")
	protected String tosUrl;
	
	@JsonProperty(value="facebook_app_id")
	protected String facebookAppId;
	
	@JsonProperty(value="account_kit_client_token")
	protected String accountKitClientToken;

	protected String domain;
	
	/**
	 * This and the two limits below are primitive longs that default to 0 when their keys are
	 * missing; the shown code gives no unit for them.
	 */
	@JsonProperty(value="max_file_size")
	protected long maxFileSize;
	
	@JsonProperty(value="max_video_size")
	protected long maxVideoSize;

	@JsonProperty(value="max_video_duration")
	protected long maxVideoDuration;
	
	/**
	 * Primitive int that stays 0 if "log_mask" is absent.
	 */
	@JsonProperty(value="log_mask")
	protected int logMask;

	/**
	 * Copies only status and message from the given response; every field declared here keeps its
	 * default of null, 0 or false.
	 */
	public DeviceRegistrationResponse(BaseResponse response) {
		super(response.getStatus(), response.getMessage());
	}

	/**
	 * No-argument constructor that leaves every field at its default.
	 */
	public DeviceRegistrationResponse()
	{
		super();
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}

	public String getAccountKitClientToken() {
		return accountKitClientToken;
	}

	public void setAccountKitClientToken(String accountKitClientToken) {
		this.accountKitClientToken = accountKitClientToken;
	}

	/**
	 * Jackson matches this "is" getter to the syncFullAddressbook field, so the field's
	 * "sync_full_addressbook" name also covers the getter and setter.
	 */
	public boolean isSyncFullAddressbook() {
		return syncFullAddressbook;
	}
	public void setSyncFullAddressbook(boolean syncFullAddressbook) {
		this.syncFullAddressbook = syncFullAddressbook;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String getSharedSecret() {
		return sharedSecret;
	}
	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}
	
	public int getRequestTimeout() {
		return requestTimeout;
	}
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	
	public String getTosUrl() {
		return tosUrl;
	}
	public void setTosUrl(String tosUrl) {
		this.tosUrl = tosUrl;
	}

	public int getLogMask() {
		return logMask;
	}

	public void setLogMask(int logMask) {
		this.logMask = logMask;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public long getMaxVideoSize() {
		return maxVideoSize;
	}

	public void setMaxVideoSize(long maxVideoSize) {
		this.maxVideoSize = maxVideoSize;
	}

	public long getMaxVideoDuration() {
		return maxVideoDuration;
	}

	public void setMaxVideoDuration(long maxVideoDuration) {
		this.maxVideoDuration = maxVideoDuration;
	}

	public String getStorageKey() {
		return storageKey;
	}

	public void setStorageKey(String storageKey) {
		this.storageKey = storageKey;
	}

	public String getStorageSecret() {
		return storageSecret;
	}

	public void setStorageSecret(String storageSecret) {
		this.storageSecret = storageSecret;
	}

	public String getStorageBucketPrefix() {
		return storageBucketPrefix;
	}

	public void setStorageBucketPrefix(String storageBucketPrefix) {
		this.storageBucketPrefix = storageBucketPrefix;
	}

	public String getStorageEndpoint() {
		return storageEndpoint;
	}

	public void setStorageEndpoint(String storageEndpoint) {
		this.storageEndpoint = storageEndpoint;
	}

	// secrets are masked so they do not end up in logs
	@Override
	public String toString() {
		// The output includes every field except facebookAppId and accountKitClientToken, and it
		// prints apiKey in full.
		return "DeviceRegistrationResponse [storageKey=" + storageKey + ", storageSecret=" + (storageSecret != null ? "***" : null) + ", storageBucketPrefix=" + storageBucketPrefix + ", storageEndpoint=" + storageEndpoint + ", apiKey=" + apiKey + ", sharedSecret=" + (sharedSecret != null ? "***" : null) + ", requestTimeout=" + requestTimeout + ", syncFullAddressbook=" + syncFullAddressbook + ", tosUrl=" + tosUrl + ", domain=" + domain + ", maxFileSize=" + maxFileSize + ", maxVideoSize=" + maxVideoSize + ", maxVideoDuration=" + maxVideoDuration + ", logMask=" + logMask + "]";
	}
	
}
