/*
 * One member of a broadcast list as it appears in replies: a single user_jid. NON_NULL drops the
 * key on writing when the JID is null.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BroadcastMembers {

    @JsonProperty("user_jid")
    private String userJid;

    public String getUserJid() {
        return userJid;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

	@Override
	public String toString() {
		return "{ userJid = " + userJid
				+ "}";
	}


}
