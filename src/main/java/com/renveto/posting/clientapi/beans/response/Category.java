/*
 * Read from JSON with unknown keys skipped, so extra server fields do not break parsing. Every
 * field has a getter and a setter. Serializable lets a category be passed where Java serialization
 * is used.
 */
package com.renveto.posting.clientapi.beans.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A post category from posts/categories. parent_category_id is empty for a top category; type is
 * one of PostCategory.POST_CATEGORY_TYPE_*.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Serializable {

	@JsonProperty("category_id")
	private String categoryId;

	/**
	 * Null when the key is missing, which is a different case from the empty value a top category
	 * carries.
	 */
	@JsonProperty("parent_category_id")
	private String parentCategoryId;

	@JsonProperty("title")
	private String title;

	@JsonProperty("icon")
	private String icon;

	/**
	 * A missing key leaves 0, since the field is a primitive int.
	 */
	@JsonProperty("type")
	private int type;

	/**
	 * Also a primitive int, so it reads as 0 when absent, like type.
	 */
	@JsonProperty("category_order")
	private int categoryOrder;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCategoryOrder() {
		return categoryOrder;
	}

	public void setCategoryOrder(int categoryOrder) {
		this.categoryOrder = categoryOrder;
	}
}
