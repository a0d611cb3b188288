/*
 * Filter, order and paging values for a search are set one by one, and Jackson writes them with
 * the inherited keys. The number fields are primitive doubles, so any that are not set still go
 * out as 0.0 instead of being left out. Through this class a caller cannot mark a bound or the
 * location as absent.
 */
package com.renveto.posting.clientapi.beans.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.clientapi.bean.UserRequest;

import java.util.List;

/**
 * Body of posts/find. sort_order and search_scope go out as the constant names; page_context is
 * the value from the previous page's reply.
 */
public class FindPostRequest extends UserRequest {

	/** Ordinals are stored (PostSearch) and are the spinner positions. */
	public enum SearchScope {
		/**
		 * EntirePost has ordinal 0 and TitleOnly has 1. A constant inserted before either would
		 * shift stored values and spinner positions, so new constants belong at the end.
		 */
		EntirePost, TitleOnly
	}

	/** Ordinals are stored (PostSearch.SORTING_*) and are the spinner positions. */
	public enum SortOrder {
		/**
		 * Newest is 0, Date is 1 and Price is 2. Jackson writes the name, for example "Price", so
		 * renaming a constant changes what the server receives.
		 */
		Newest, Date, Price
	}

	@JsonProperty("categories")
	private List<String> categories;

	@JsonProperty("parent_category_id")
	private String parentCategoryId;

	@JsonProperty("keyword")
	private String keyword;

	/**
	 * Null unless set; when set, it is written as the constant's name, such as "TitleOnly".
	 */
	@JsonProperty("search_scope")
	private SearchScope searchScope;

	@JsonProperty("sort_order")
	private SortOrder sortOrder;

	/**
	 * Stays 0.0 when unset, so a range that was never set goes out as 0 to 0.
	 */
	@JsonProperty("min_amount")
	private double minAmount;

	@JsonProperty("max_amount")
	private double maxAmount;

	@JsonProperty("currency")
	private String currency;

	@JsonProperty("latitude")
	private double latitude;

	@JsonProperty("longitude")
	private double longitude;

	/**
	 * Like the coordinates, it is 0.0 unless set, and it is always sent.
	 */
	@JsonProperty("min_radius")
	private double minRadius;

	@JsonProperty("max_radius")
	private double maxRadius;

	@JsonProperty("page_context")
	private String pageContext;

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public void setParentCategoryId(String parentCategoryId) {
		this.parentCategoryId = parentCategoryId;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setSearchScope(SearchScope searchScope) {
		this.searchScope = searchScope;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setMinAmount(double minAmount) {
		this.minAmount = minAmount;
	}

	public void setMaxAmount(double maxAmount) {
		this.maxAmount = maxAmount;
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

	public void setMinRadius(double minRadius) {
		this.minRadius = minRadius;
	}

	public void setMaxRadius(double maxRadius) {
		this.maxRadius = maxRadius;
	}

	public void setPageContext(String pageContext) {
		this.pageContext = pageContext;
	}
}
