/*
 * Request body for a contact sync that carries two sets of phone numbers, one under
 * "contact_numbers_normalized" and one under "contact_numbers_unnormalized". The session and API
 * keys come from UserRequest and are printed by toString.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class ContactSyncRequest extends UserRequest {
	
	@JsonProperty(value="contact_numbers_normalized")
	protected Set<String> contactNumbers;
	
	@JsonProperty(value="contact_numbers_unnormalized")
	protected Set<String> contactNumbersUnnormalized;
	
	/**
	 * Declaring the two-argument constructor removes Java's implicit no-argument one, so this
	 * empty constructor keeps plain instantiation possible, for example by Jackson.
	 */
	public ContactSyncRequest() {
		
	}
	
	public Set<String> getContactNumbers() {
		return contactNumbers;
	}
	
	public void setContactNumbers(Set<String> contactNumbers) {
		this.contactNumbers = contactNumbers;
	}
	
	/**
	 * Stores the given sets themselves, not copies, so later changes the caller makes to them show
	 * up in this request.
	 */
	public ContactSyncRequest(Set<String> contactNumbers,
			Set<String> contactNumbersUnnormalized) {
		this.contactNumbers = contactNumbers;
		this.contactNumbersUnnormalized = contactNumbersUnnormalized;
	}
	
	public Set<String> getContactNumbersUnnormalized() {
		return contactNumbersUnnormalized;
	}
	
	public void setContactNumbersUnnormalized(
			Set<String> contactNumbersUnnormalized) {
		this.contactNumbersUnnormalized = contactNumbersUnnormalized;
	}

	@Override
	public String toString() {
		return "ContactSyncRequest [contactNumbers=" + contactNumbers
				+ ", contactNumbersUnnormalized=" + contactNumbersUnnormalized
				+ ", sessionKey=" + sessionKey + ", apiKey=" + apiKey + "]";
	}
	
}
