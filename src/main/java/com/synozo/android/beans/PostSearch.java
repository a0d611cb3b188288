/*
 * Holds the criteria of a post search (keywords, category and sub-category, search scope, sort
 * order and amount range) and saves them as key/value pairs. toKeyValuePairs writes one entry per
 * key in SELECT_LIST and stores a single category id. mapPersistable reverses this and uses
 * DBAdapter to turn that id back into category objects. searchIn and sortingOrder are kept as
 * digit strings and converted to FindPostRequest enum values on demand.
 */
package com.synozo.android.beans;

import com.renveto.posting.clientapi.beans.request.FindPostRequest;
import com.synozo.android.db.DBAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostSearch implements Serializable {

	private static final String[] SELECT_LIST = new String[]{
		"KEY_POST_SEARCH_KEYWORDS",
		"KEY_POST_SEARCH_CATEGORY",
		"KEY_POST_SEARCH_SEARCH_IN",
		"KEY_POST_SEARCH_SORTING_ORDER",
		"KEY_POST_SEARCH_MIN_AMOUNT",
		"KEY_POST_SEARCH_MAX_AMOUNT"};
	
	/**
	 * searchIn and sortingOrder hold the text of an enum index, as in the constants below.
	 */
	String keywords, searchIn, sortingOrder;
	PostCategory postCategory,subPostCategory;
	double minAmount, maxAmount;
	
	/**
	 * Each value is the ordinal of a constant in the matching FindPostRequest enum, read by
	 * getSearchScope and getSortOrder.
	 */
	public static final String SEARCH_IN_POST = "0";
	public static final String SORTING_NEWEST = "0";
	public static final String SORTING_DATE = "1";
	public static final String SORTING_PRICE = "2";
	
	public PostSearch() {
	}
	
	public static final String[] getSelectList() {
		return SELECT_LIST;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	public PostCategory getPostCategory() {
		return postCategory;
	}
	public void setPostCategory(PostCategory postCategory) {
		this.postCategory = postCategory;
	}
	public String getSearchIn() {
		return searchIn;
	}
	public void setSearchIn(String searchIn) {
		this.searchIn = searchIn;
	}
	public String getSortingOrder() {
		return sortingOrder;
	}
	public void setSortingOrder(String sortingOrder) {
		this.sortingOrder = sortingOrder;
	}

	/**
	 * Parses sortingOrder and uses it as an index into SortOrder.values(), e.g. SORTING_PRICE "2"
	 * gives the third constant. A null or non-numeric value throws NumberFormatException, and an
	 * index past the last constant throws ArrayIndexOutOfBoundsException.
	 */
	public FindPostRequest.SortOrder getSortOrder() {
		return FindPostRequest.SortOrder.values()[Integer.parseInt(sortingOrder)];
	}

	/**
	 * Same conversion for searchIn against SearchScope.values(), so SEARCH_IN_POST "0" gives the
	 * first scope.
	 */
	public FindPostRequest.SearchScope getSearchScope() {
		return FindPostRequest.SearchScope.values()[Integer.parseInt(searchIn)];
	}

	public double getMinAmount() {
		return minAmount;
	}
	public void setMinAmount(double minAmount) {
		this.minAmount = minAmount;
	}
	public double getMaxAmount() {
		return maxAmount;
	}
	public void setMaxAmount(double maxAmount) {
		this.maxAmount = maxAmount;
	}

	
	public List<KeyValuePair> toKeyValuePairs() {
		List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

		keyValuePairs.add(new KeyValuePair("KEY_POST_SEARCH_KEYWORDS", getKeywords()));
		// Saves the sub-category's id, or postCategory's when no sub-category is chosen.
		PostCategory savedCategory = (subPostCategory != null) ? subPostCategory : postCategory;
		// With neither category set the id is null, and mapPersistable then skips the category
		// step.
		String categoryId = (savedCategory == null) ? null : savedCategory.getCategoryId();
		keyValuePairs.add(new KeyValuePair("KEY_POST_SEARCH_CATEGORY", categoryId));
		keyValuePairs.add(new KeyValuePair("KEY_POST_SEARCH_SEARCH_IN", getSearchIn()));
		keyValuePairs.add(new KeyValuePair("KEY_POST_SEARCH_SORTING_ORDER", getSortingOrder()));
		// Amounts are always written, 0.0 as "0.0", so a restored search gets numbers back even
		// when none were chosen.
		keyValuePairs.add(new KeyValuePair("KEY_POST_SEARCH_MIN_AMOUNT", String.valueOf(getMinAmount())));
		keyValuePairs.add(new KeyValuePair("KEY_POST_SEARCH_MAX_AMOUNT", String.valueOf(getMaxAmount())));

		return keyValuePairs;
	}

	public void mapPersistable(List<KeyValuePair> keyValuePairs) {
		Map<String, String> persistableMap = new HashMap<String, String>();
		for (KeyValuePair keyValuePair : keyValuePairs) {
			persistableMap.put(keyValuePair.getKey(), keyValuePair.getValue());
		}

		mapPersistable(persistableMap);
	}

	public void mapPersistable(Map<String, String> persistableMap) {
		// KEYWORDS
		setKeywords(persistableMap.get("KEY_POST_SEARCH_KEYWORDS"));
		
		//postCategory
		if (persistableMap.get("KEY_POST_SEARCH_CATEGORY") != null
				&& !persistableMap.get("KEY_POST_SEARCH_CATEGORY").isEmpty()) {
			String categoryId = persistableMap.get("KEY_POST_SEARCH_CATEGORY");
			 // The category is looked up by id. A saved sub-category comes back as subPostCategory
			 // and its parent as postCategory.
			 postCategory = DBAdapter.getInstance().getPostCategory(categoryId);
			// A non-empty parent id marks a sub-category. Saving id "12" whose parent is "3"
			// restores subPostCategory as 12 and postCategory as 3. If DBAdapter finds no row,
			// postCategory becomes null.
			if (postCategory != null && postCategory.getParentCategoryId() != null
					&& !postCategory.getParentCategoryId().isEmpty()) {
				setSubPostCategory(postCategory);
				postCategory = DBAdapter.getInstance().getPostCategory(postCategory.getParentCategoryId());
			}
			setPostCategory(postCategory);
		}

		//minamount
		if (persistableMap.get("KEY_POST_SEARCH_MIN_AMOUNT") != null
				&& !persistableMap.get("KEY_POST_SEARCH_MIN_AMOUNT").isEmpty()) {
			setMinAmount(Double.parseDouble(persistableMap
					.get("KEY_POST_SEARCH_MIN_AMOUNT")));
		}
		
		//maxamount
		if (persistableMap.get("KEY_POST_SEARCH_MAX_AMOUNT") != null
				&& !persistableMap.get("KEY_POST_SEARCH_MAX_AMOUNT").isEmpty()) {
			setMaxAmount(Double.parseDouble(persistableMap
					.get("KEY_POST_SEARCH_MAX_AMOUNT")));
		}

		//searchIn
		if (persistableMap.get("KEY_POST_SEARCH_SEARCH_IN") != null
				&& !persistableMap.get("KEY_POST_SEARCH_SEARCH_IN").isEmpty()) {
			setSearchIn(persistableMap
					.get("KEY_POST_SEARCH_SEARCH_IN"));
		}

		//sortingOrder
		if (persistableMap.get("KEY_POST_SEARCH_SORTING_ORDER") != null
				&& !persistableMap.get("KEY_POST_SEARCH_SORTING_ORDER").isEmpty()) {
			setSortingOrder(persistableMap.get(
					"KEY_POST_SEARCH_SORTING_ORDER"));
		}
	}

    public void setSubPostCategory(PostCategory subPostCategory) {
        this.subPostCategory = subPostCategory;
    }

    public PostCategory getSubPostCategory() {
        return subPostCategory;
    }
}
