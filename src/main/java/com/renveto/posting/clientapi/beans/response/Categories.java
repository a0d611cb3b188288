/*
 * Holds a category delta decoded by Jackson: a list of Category objects under updated and a list
 * of strings under deleted. Unknown JSON fields are skipped instead of failing the decode.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Categories {
	private List<Category> updated;
	private List<String> deleted;
	
	/**
	 * Jackson needs this no-argument constructor to create instances before calling the setters.
	 */
	public Categories() {}

	public Categories(List<Category> updated, List<String> deleted) {
		super();
		this.updated = updated;
		this.deleted = deleted;
	}

	public List<Category> getUpdated() {
		return updated;
	}

	public void setUpdated(List<Category> updated) {
		this.updated = updated;
	}

	public List<String> getDeleted() {
		return deleted;
	}

	public void setDeleted(List<String> deleted) {
		this.deleted = deleted;
	}
	
	

}
