/*
 * Log entry sent by an authenticated client: a level string and a message text, plus the session
 * and API keys from UserRequest.
 */
package com.renveto.clientapi.bean;

public class LogInfo extends UserRequest  {

	private String level;
	private String mesasge;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Jackson derives the property name from this getter, so the JSON key is spelled "mesasge".
	 */
	public String getMesasge() {
		return mesasge;
	}

	public void setMesasge(String mesasge) {
		this.mesasge = mesasge;
	}

	@Override
	public String toString() {
		return "LogInfo [level=" + level + ", mesasge=" + mesasge
						+ ", sessionKey=" + sessionKey + ", apiKey=" + apiKey + "]";
	}

}
