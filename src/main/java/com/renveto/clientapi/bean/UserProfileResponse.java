package com.renveto.clientapi.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * @class UserProfileResponse
 * @brief This class contains mapping to retrieve user profile response
 */
public class UserProfileResponse extends BaseResponse {

	/***
     * @var profiles (Map<String, ProfileInfo>)
     * Contains map of profiles info fields of user
     */
	Map<String, ProfileInfo> profiles;

	public UserProfileResponse() {

	}

	public UserProfileResponse(String status, String message) {
		super(status, message);
	}

	public UserProfileResponse(BaseResponse baseResponse) {
		super(baseResponse);
	}

	public Map<String, ProfileInfo> getProfiles() {
		return profiles;
	}

	public void setProfiles(Map<String, ProfileInfo> profiles) {
		this.profiles = profiles;
	}

	public void addProfile(String key, ProfileInfo profileInfo) {
		if (profiles == null) {
			profiles = new HashMap<String, ProfileInfo>();
		}
		profiles.put(key, profileInfo);
	}

	@Override
	public String toString() {
		return "UserProfileResponse [profiles=" + profiles + ", status="
				+ status + ", message=" + message + "]";
	}

}
