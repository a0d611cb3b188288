/*
 * Carries the new content of an existing post, keyed by post_id. It mirrors NewPostRequest but has
 * no parent category and no approximate coordinates. Unlike UserProfileRequest it has no NON_NULL
 * rule, and primitive values left unset go out as 0.0 or false rather than being omitted.
 */
package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

import java.util.List;

/**
 * Body of posts/update: the post's new content, with the exact location only.
 */
public class UpdatePostRequest extends UserRequest {

	/**
	 * The only field that says which post is changed; if unset, the body names no post.
	 */
	@JsonProperty("post_id")
	private String postId;

	@JsonProperty("category_id")
	private String categoryId;

	@JsonProperty("images")
	private List<String> images;

	@JsonProperty("heading")
	private String heading;

	@JsonProperty("description")
	private String description;

	/**
	 * A primitive double, so an unset amount is sent as 0.0, not left out.
	 */
	@JsonProperty("amount")
	private double amount;

	@JsonProperty("currency")
	private String currency;

	/**
	 * Only the exact location is sent; the approx_latitude and approx_longitude keys of posts/add
	 * are not part of this body.
	 */
	@JsonProperty("latitude")
	private double latitude;

	@JsonProperty("longitude")
	private double longitude;

	@JsonProperty("city")
	private String city;

	@JsonProperty("state")
	private String state;

	@JsonProperty("country")
	private String country;

	@JsonProperty("keywords")
	private String keywords;

	/**
	 * A primitive, so an update that does not set it sends false.
	 */
	@JsonProperty("show_actual_location")
	private boolean showActualLocation;

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setShowActualLocation(boolean showActualLocation) {
		this.showActualLocation = showActualLocation;
	}
}
