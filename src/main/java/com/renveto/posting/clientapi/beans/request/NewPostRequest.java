/*
 * Gathers a new post's category, content, price and place; Jackson writes the annotated fields and
 * the inherited api_key and session_key. The doubles and the boolean are primitives, so unset ones
 * go out as 0.0 and false. A post built without calling setShowActualLocation therefore sends
 * show_actual_location as false.
 */
package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

import java.util.List;

/**
 * Body of posts/add. Both the exact and the approximate location are sent; showActualLocation tells
 * which one others may see.
 */
public class NewPostRequest extends UserRequest {

	/**
	 * DEMO is the only constant. No field of this class has this type, so it is never part of the
	 * body.
	 */
	public enum PostType {
		DEMO
	}

	@JsonProperty("parent_category_id")
	private String parentCategoryId;

	@JsonProperty("category_id")
	private String categoryId;

	/**
	 * A List, so order is kept and a repeated entry is sent twice, unlike the Set fields of
	 * GroupCreateRequest.
	 */
	@JsonProperty("images")
	private List<String> images;

	@JsonProperty("heading")
	private String heading;

	@JsonProperty("description")
	private String description;

	@JsonProperty("amount")
	private double amount;

	@JsonProperty("currency")
	private String currency;

	@JsonProperty("latitude")
	private double latitude;

	@JsonProperty("longitude")
	private double longitude;

	/**
	 * Sent together with the exact coordinates, not instead of them; unless both approx values are
	 * set, they go out as 0.0.
	 */
	@JsonProperty("approx_latitude")
	private double approxLatitude;

	@JsonProperty("approx_longitude")
	private double approxLongitude;

	@JsonProperty("city")
	private String city;

	@JsonProperty("state")
	private String state;

	@JsonProperty("country")
	private String country;

	/**
	 * One string, not a list like images.
	 */
	@JsonProperty("keywords")
	private String keywords;

	/**
	 * Stays false when never set.
	 */
	@JsonProperty("show_actual_location")
	private boolean showActualLocation;

	public void setParentCategoryId(String parentCategoryId) {
		this.parentCategoryId = parentCategoryId;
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

	public void setApproxLatitude(double approxLatitude) {
		this.approxLatitude = approxLatitude;
	}

	public void setApproxLongitude(double approxLongitude) {
		this.approxLongitude = approxLongitude;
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
