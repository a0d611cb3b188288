/*
 * Holds one contact record read from JSON: name, number, email, IM, organization, social profile,
 * id and birthday, each part kept as its own object. Jackson fills it through the setters and
 * skips any JSON keys that have no matching property, so extra server fields do not break parsing.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactInfo  {
	
	protected ContactName name;

	protected ContactNumber number;

	protected ContactEmail email;

	protected ContactIM im;

	protected ContactOrganization org;

	/**
	 * The JSON key is "socialprofile" in lower case, while the Java property is socialProfile.
	 */
	@JsonProperty(value = "socialprofile")
	protected ContactSocialProfile socialProfile;

	/**
	 * Primitive int, so a record whose JSON has no id reads as 0 rather than null.
	 */
	protected int id;

	protected Date birthday;

	public ContactName getName() {
		return name;
	}

	public void setName(ContactName name) {
		this.name = name;
	}

	public ContactNumber getNumber() {
		return number;
	}

	public void setNumber(ContactNumber number) {
		this.number = number;
	}

	public ContactEmail getEmail() {
		return email;
	}

	public void setEmail(ContactEmail email) {
		this.email = email;
	}

	public ContactIM getIm() {
		return im;
	}

	public void setIm(ContactIM im) {
		this.im = im;
	}

	public ContactOrganization getOrg() {
		return org;
	}

	public void setOrg(ContactOrganization org) {
		this.org = org;
	}

	public ContactSocialProfile getSocialProfile() {
		return socialProfile;
	}

	public void setSocialProfile(ContactSocialProfile socialProfile) {
		this.socialProfile = socialProfile;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	@Override
	public String toString() {
		// Each part is printed through its own toString, and a part that is absent prints as
		// "null".
		return "ContactInfo [name="+name + ", number=" + number
				+ ", email=" + email + ", im=" + im + ", org=" + org
				+ ", socialProfile=" + socialProfile + ", id=" + id
				+ ", birthday="+ birthday + "]";
	}

}
