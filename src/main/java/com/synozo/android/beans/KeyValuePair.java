/*
 * Stores one string key and its string value as a row of key_value_pairs, with data_key as the key
 * column. The key string also serves as the id.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

public class KeyValuePair implements Persistable {
	/**
	 * mapPersistable reads data_key at position 0 and data_value at position 1, so queries must
	 * keep this order.
	 */
	private static final String[] SELECT_LIST = {
			"data_key", "data_value" };

	public static final String[] getSelectList(){
		return SELECT_LIST;
	}

	protected String value;
	protected String key;

	@Override
	public String getKeyColumnName() {
		return "data_key";
	}

	@Override
	public Object getId() {
		// The id is the key string itself, so setId(long) has nothing to update.
		return this.key;
	}

	@Override
	public void setId(long newId) {
	}

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public KeyValuePair(){}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getTableName() {
		return "key_value_pairs";
	}

	@Override
	public ContentValues toContentValues() {
		return this.toContentValues(false);
	}

	@Override
	public ContentValues toContentValues(boolean insertPrimaryKey) {
		ContentValues cv = new ContentValues();
		cv.put("data_key", this.key);
		cv.put("data_value", this.value);

		return cv;
	}

	@Override
	public void mapPersistable(Cursor curosor) {
		this.key = curosor.getString(0);
		this.value = curosor.getString(1);
	}

}
