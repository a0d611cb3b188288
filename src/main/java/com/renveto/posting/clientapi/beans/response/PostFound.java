/*
 * Jackson binds each JSON key named in @JsonProperty straight to its private field, so the getters
 * and setters serve app code only, and keys not declared here are skipped. A key missing from the
 * reply leaves its field at the Java default: null for strings and lists, 0 or 0.0 for numbers,
 * and false for flags. The prohibited flag and the answer list have getters only, but they are
 * still filled because the annotations sit on the fields.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A post as the posting server sends it (posts/find, posts/detail, posts/poster, and the posts of the
 * login reply). post_date is epoch milliseconds; prohibited marks a post taken down.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostFound implements Serializable {

	@JsonProperty("post_id")
	private String postId;

	@JsonProperty("poster_id")
	private String posterId;

	@JsonProperty("post_type")
	private String postType;

	@JsonProperty("category_id")
	private String categoryId;

	@JsonProperty("parent_category_id")
	private String parentCategoryId;

	@JsonProperty("heading")
	private String heading;

	@JsonProperty("description")
	private String description;

	/**
	 * Image references in the order the server lists them; this is null, not an empty list, when
	 * the key is absent.
	 */
	@JsonProperty("images")
	private List<String> images;

	/**
	 * A plain double, so an absent amount reads as 0.0 and cannot be told apart from an amount
	 * sent as 0; the currency code travels separately.
	 */
	@JsonProperty("amount")
	private double amount;

	@JsonProperty("currency")
	private String currency;

	/**
	 * The exact coordinates. When neither key is sent they read 0.0, 0.0, which is a real point on
	 * the map rather than a missing value.
	 */
	@JsonProperty("latitude")
	private double latitude;

	@JsonProperty("longitude")
	private double longitude;

	/**
	 * A second coordinate pair sent beside the exact one. This class keeps both pairs and leaves
	 * it to its users to pick one, with showActualLocation as the flag the server sends for that
	 * choice.
	 */
	@JsonProperty("approx_latitude")
	private double approxLatitude;

	@JsonProperty("approx_longitude")
	private double approxLongitude;

	@JsonProperty("show_actual_location")
	private boolean showActualLocation;

	@JsonProperty("keywords")
	private String keywords;

	@JsonProperty("city")
	private String city;

	@JsonProperty("state")
	private String state;

	@JsonProperty("country")
	private String country;

	/**
	 * Plain ints copied from the reply; this class does no counting of its own.
	 */
	@JsonProperty("like_count")
	private int likeCount;

	@JsonProperty("seen_count")
	private int seenCount;

	@JsonProperty("flag_count")
	private int flagCount;

	/**
	 * Kept as a raw long, unlike PostAnswer's answer_date, which Jackson turns into a Date; new
	 * Date(postDate) gives the same kind of value.
	 */
	@JsonProperty("post_date")
	private long postDate;

	/**
	 * Set only from JSON, since there is no setter, so app code sees the value the server sent, or
	 * false when the key is absent.
	 */
	@JsonProperty("prohibited")
	private boolean prohibited;

	/**
	 * The answers in the order of the JSON array, each bound as a PostAnswer; null when the reply
	 * has no post_answers key.
	 */
	@JsonProperty("post_answers")
	private List<PostAnswer> postAnswers;

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getPosterId() {
		return posterId;
	}

	public void setPosterId(String posterId) {
		this.posterId = posterId;
	}

	public String getPostType() {
		return postType;
	}

	public void setPostType(String postType) {
		this.postType = postType;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getParentCategoryId() {
		return parentCategoryId;
	}

	public void setParentCategoryId(String parentCategoryId) {
		this.parentCategoryId = parentCategoryId;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getApproxLatitude() {
		return approxLatitude;
	}

	public void setApproxLatitude(double approxLatitude) {
		this.approxLatitude = approxLatitude;
	}

	public double getApproxLongitude() {
		return approxLongitude;
	}

	public void setApproxLongitude(double approxLongitude) {
		this.approxLongitude = approxLongitude;
	}

	public boolean isShowActualLocation() {
		return showActualLocation;
	}

	public void setShowActualLocation(boolean showActualLocation) {
		this.showActualLocation = showActualLocation;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getSeenCount() {
		return seenCount;
	}

	public void setSeenCount(int seenCount) {
		this.seenCount = seenCount;
	}

	public int getFlagCount() {
		return flagCount;
	}

	public void setFlagCount(int flagCount) {
		this.flagCount = flagCount;
	}

	public long getPostDate() {
		return postDate;
	}

	public void setPostDate(long postDate) {
		this.postDate = postDate;
	}

	public boolean isProhibited() {
		return prohibited;
	}

	/**
	 * Returns the list object itself, so changes made through it show in this post.
	 */
	public List<PostAnswer> getPostAnswers() {
		return postAnswers;
	}
}
