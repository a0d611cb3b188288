package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user of the app found in the address book: one entry of renveto_users in the contact sync
 * reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RenvetoContact {

	private String name;
	private String number;
	private String email;
	private String jid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}
}
