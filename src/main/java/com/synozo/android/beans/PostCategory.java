/*
 * Stores a post category from the posting client API in the local post_categories table and picks
 * a drawable for it. The copy constructor takes six fields from a Category, and toContentValues
 * writes them under the column names in SELECT_LIST. mapPersistable reads them back from a cursor
 * by position. getIcon(boolean) is apart from storage: it maps the title to a resource id and
 * keeps the result in the icon field.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import com.renveto.posting.clientapi.beans.response.Category;
import com.synozo.android.R;

import java.io.Serializable;

public class PostCategory extends Category implements Persistable,Serializable {
	
	public static final int POST_CATEGORY_TYPE_AMOUNT = 0;
	public static final int POST_CATEGORY_TYPE_NON_AMOUNT = 1;
	public static final int POST_CATEGORY_TYPE_CHECKIN = 2;
	public static final int POST_CATEGORY_CHILD_CATEGORIES = -1;
	
	
	/**
	 * Column order must match the cursor indices in mapPersistable, 0 for category_id through 5
	 * for category_order, so a query built from this list lines up with the reads.
	 */
	private static final String[] SELECT_LIST = new String[]{"category_id",
		"parent_category_id"
		,"title"
		,"icon"
		,"category_type"
		,"category_order"};
    
    private int icon;
    
    public PostCategory() {
    }
    
    public PostCategory(Category postCategory) {
		this.setCategoryId(postCategory.getCategoryId());
		this.setParentCategoryId(postCategory.getParentCategoryId());
		this.setTitle(postCategory.getTitle());
		this.setIcon(postCategory.getIcon());
		this.setType(postCategory.getType());
		this.setCategoryOrder(postCategory.getCategoryOrder());
	}

	public static final String[] getSelectList() {
		return SELECT_LIST;
	}
	
	@Override
	public void setId(long id) {
	}

	/**
	 * The category id doubles as the row key, matching getKeyColumnName.
	 */
	@Override
	public Object getId() {
		return getCategoryId();
	}

	@Override
	public ContentValues toContentValues() {
		return toContentValues(false);
	}

	@Override
	public ContentValues toContentValues(boolean withId) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("category_id", getCategoryId());
		contentValues.put("parent_category_id", getParentCategoryId());
		contentValues.put("title", getTitle());
		contentValues.put("icon", getIcon());
		contentValues.put("category_type", getType());
		contentValues.put("category_order", getCategoryOrder());

		return contentValues;
	}

	@Override
	public void mapPersistable(Cursor cursor) {
		setCategoryId(cursor.getString(0));
		setParentCategoryId(cursor.getString(1));
		setTitle(cursor.getString(2));
		setIcon(cursor.getString(3));
		setType(cursor.getInt(4));
		setCategoryOrder(cursor.getInt(5));
	}

	@Override
	public String getKeyColumnName() {
		return "category_id";
	}

	@Override
	public String getTableName() {
		return "post_categories";
	}

	/**
	 * Matches the lower-cased title, so "Jobs" and "JOBS" both give the jobs icon. lightIcon true
	 * picks the white variant, e.g. "Marketplace" with true gives R.drawable.marketplace_white. An
	 * unmatched title such as "Pets" falls to all or all_white. The title must be non-null, since
	 * toLowerCase is called on it.
	 */
	public int getIcon(boolean lightIcon) {
		switch (getTitle().toLowerCase()) {
			case "ask a neighbor":
				icon = lightIcon ? R.drawable.ask_a_neighbor_white : R.drawable.ask_a_neighbor;
				break;
			case "promotions":
				icon = lightIcon ? R.drawable.promotions_white : R.drawable.promotions;
				break;
			case "neighbors":
				icon = lightIcon ? R.drawable.check_in_white : R.drawable.check_in;
				break;
			case "community":
				icon = lightIcon ? R.drawable.neighborhood_white : R.drawable.neighborhood;
				break;
			case "services":
				icon = lightIcon ? R.drawable.services_white : R.drawable.services;
				break;
			case "housing":
				icon = lightIcon ? R.drawable.housing_white : R.drawable.housing;
				break;
			case "jobs":
				icon = lightIcon ? R.drawable.jobs_white : R.drawable.jobs;
				break;
			case "marketplace":
				icon = lightIcon ? R.drawable.marketplace_white : R.drawable.marketplace;
				break;
			case "other":
				icon = lightIcon ? R.drawable.others_white : R.drawable.others;
				break;
			default:
				icon = lightIcon ? R.drawable.all_white : R.drawable.all;
				break;
		}
		return icon;
	}
}
