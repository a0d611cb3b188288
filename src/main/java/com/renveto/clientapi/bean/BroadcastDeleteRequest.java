/*
 * Request naming one broadcast list by list_jid, the same key the update and remove requests use.
 * Unknown keys are skipped when it is read from JSON.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastDeleteRequest extends UserRequest {

    @JsonProperty("list_jid")
    String listJid;

    public String getListJid() {
        return listJid;
    }

    public void setListJid(String listJid) {
        this.listJid = listJid;
    }

	@Override
	public String toString() {
		return "BroadcastDeleteRequest [listJid=" + listJid + "] ]";
	}


}
