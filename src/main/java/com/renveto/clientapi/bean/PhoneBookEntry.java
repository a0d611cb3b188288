/*
 * Plain holder for one phone-book contact: name, number, email address, thumbnail data and an
 * extra free-text field, all stored as strings. Unknown JSON keys are ignored, and the only ways
 * to build one are the two constructors, which take at least the name, number and email.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PhoneBookEntry {


	private String contactName;
	private String contactNumber;
	private String emailAddress;
	private String thumbData;
	private String others;

	/**
	 * Thumbnail data and the extra field start out null; they can be filled later with the setters
	 * or given directly to the five-argument constructor.
	 */
	public PhoneBookEntry(String contactName, String contactNumber, String emailAddress) {
		this.contactName = contactName;
		this.contactNumber = contactNumber;
		this.emailAddress = emailAddress;
		thumbData = null;
		others= null;
	}

	/**
	 * Stores all five values exactly as given; none of them is checked or required to be non-null.
	 */
	public PhoneBookEntry(String contactName, String contactNumber, String emailAddress,
			String thumbData, String others) {
		this.contactName = contactName;
		this.contactNumber = contactNumber;
		this.emailAddress = emailAddress;
		this.thumbData = thumbData;
		this.others = others;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getOthers() {
		return others;
	}

	public void setOthers(String others) {
		this.others = others;
	}

	public String getThumbData() {
		return thumbData;
	}

	public void setThumbData(String thumbData) {
		this.thumbData = thumbData;
	}
}
