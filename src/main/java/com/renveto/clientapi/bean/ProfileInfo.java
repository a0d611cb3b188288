/*
 * Receives one profile from JSON. Unknown keys are skipped, missing keys leave fields null, and
 * the two dates are read from day-only text. Every field has a getter and a setter, so an object
 * can also be filled by hand and written back under the same keys.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One user's profile in the get_profile reply, keyed by jid. Keys and date form are those of
 * the profile fields in UserRegisterResponse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileInfo {

	@JsonProperty("first_name")
	private String firstName;

	@JsonProperty("last_name")
	private String lastName;

	@JsonProperty("gender")
	private String gender;

	/**
	 * Text such as "1990-05-17" is read as midnight of that day in the mapper's time zone; any
	 * time of day is lost when the value is written back.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
	@JsonProperty("date_of_birth")
	private Date dateOfBirth;

	@JsonProperty("email")
	private String email;

	@JsonProperty("display_picture_url")
	private String displayPictureUrl;

	/**
	 * Uses the same day-only form as date_of_birth, so a join time within the day is not kept.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
	@JsonProperty("join_date")
	private Date joinDate;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayPictureUrl() {
		return displayPictureUrl;
	}

	public void setDisplayPictureUrl(String displayPictureUrl) {
		this.displayPictureUrl = displayPictureUrl;
	}

	public Date getJoinDate() {
		return joinDate;
	}

	public void setJoinDate(Date joinDate) {
		this.joinDate = joinDate;
	}

	@Override
	public String toString() {
		// Dates print through Date.toString, not in the yyyy-MM-dd form used on the wire.
		return "ProfileInfo [firstName=" + firstName + ", lastName=" + lastName + ", gender=" + gender
				+ ", dateOfBirth=" + dateOfBirth + ", email=" + email + ", displayPictureUrl="
				+ displayPictureUrl + ", joinDate=" + joinDate + "]";
	}
}
