package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

public class InviteResponse  extends BaseResponse{

	@JsonProperty(value="non_renveto_usernames")
	protected Set<String> nonRenvetoUsers;

	@JsonProperty(value="non_renveto_numbers")
	protected Set<String> nonRenvetoNumbers;

	/**
	 * Creates the set on first use. Returns false if the username was already present. HashSet
	 * does not keep insertion order. nonRenvetoNumbers has no such helper and stays null until it is
	 * set.
	 */
	public boolean addNonRenvetoUser(String username){
		if(nonRenvetoUsers == null){
			nonRenvetoUsers = new HashSet<>();
		}
		return nonRenvetoUsers.add(username);
	}
	
	public Set<String> getNonRenvetoUsers() {
		return nonRenvetoUsers;
	}

	public void setNonRenvetoUsers(Set<String> nonRenvetoUsers) {
		this.nonRenvetoUsers = nonRenvetoUsers;
	}

	public Set<String> getNonRenvetoNumbers() {
		return nonRenvetoNumbers;
	}

	public void setNonRenvetoNumbers(Set<String> nonRenvetoNumbers) {
		this.nonRenvetoNumbers = nonRenvetoNumbers;
	}

	@Override
	public String toString() {
		return "InviteResponse [nonRenvetoUsers=" + nonRenvetoUsers
				+ ", nonRenvetoNumbers=" + nonRenvetoNumbers + ", status=" + status
				+ ", message=" + message + "]";
	}

}
