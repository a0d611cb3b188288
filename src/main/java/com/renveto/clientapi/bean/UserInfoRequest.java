/*
 * One body type serves several account calls: the caller sets only the fields a call needs, and
 * the rest stay null. Jackson writes every annotated private field under its key, plus the
 * inherited api_key and session_key. There are no getters, so a filled object cannot be read back.
 * Unlike UserProfileRequest, it has no NON_NULL rule of its own, so whether null keys are dropped
 * depends on the mapper.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of register, login, get_jid and user/exist: the account, and the Facebook token when one
 * is used (its dates as epoch milliseconds in text, its permissions comma-joined).
 */
public class UserInfoRequest extends UserRequest {

	/**
	 * The key is user_name with an underscore, while ForgotPasswordInfo and DeleteUserRequest send
	 * username.
	 */
	@JsonProperty("user_name")
	private String userName;
	@JsonProperty("password")
	private String password;
	@JsonProperty("email")
	private String email;
	@JsonProperty("number")
	private String number;
	@JsonProperty("facebook_id")
	private String facebookId;
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("access_token_source")
	private String accessTokenSource;
	@JsonProperty("application_id")
	private String applicationId;
	/**
	 * A single string rather than a list: two permissions a and b go out as "a,b".
	 */
	@JsonProperty("permissions")
	private String permissions;
	@JsonProperty("declined_permissions")
	private String declinedPermissions;
	/**
	 * A String, not a number, so the caller turns the time into text before setting it;
	 * last_refresh and data_access_expiration_time use the same form.
	 */
	@JsonProperty("expires")
	private String expires;
	@JsonProperty("last_refresh")
	private String lastRefresh;
	@JsonProperty("data_access_expiration_time")
	private String dataAccessExpirationTime;
	@JsonProperty("locale_language")
	private String localeLanguage;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setAccessTokenSource(String accessTokenSource) {
		this.accessTokenSource = accessTokenSource;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public void setDeclinedPermissions(String declinedPermissions) {
		this.declinedPermissions = declinedPermissions;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public void setLastRefresh(String lastRefresh) {
		this.lastRefresh = lastRefresh;
	}

	public void setDataAccessExpirationTime(String dataAccessExpirationTime) {
		this.dataAccessExpirationTime = dataAccessExpirationTime;
	}

	public void setLocaleLanguage(String localeLanguage) {
		this.localeLanguage = localeLanguage;
	}
}
