package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Body of update_profile. Keys left unset are not sent, so a call that changes only the e-mail
 * leaves the name fields alone. The keys and the date form are those of the profile in the
 * register/login reply.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfileRequest extends UserRequest {

	@JsonProperty("first_name")
	private String firstName;

	@JsonProperty("last_name")
	private String lastName;

	@JsonProperty("gender")
	private String gender;

	@JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
	@JsonProperty("date_of_birth")
	private Date dateOfBirth;

	@JsonProperty("email")
	private String email;

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
