/*
 * Stores a status text with its time in the status table, using the text itself as the key, so two
 * entries with the same text share a key. The numeric id and the current flag are held in memory
 * only.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Status implements Persistable,Serializable {
	private long id = -1;
	/**
	 * Order matches mapPersistable: 0 status, 1 status_time.
	 */
	private static final String[] SELECT_LIST = new String[]{
		"status", 
		"status_time"};
	
	private String status;
	private long statusTime;
	private boolean isCurrent = false;
	private static final long serialVersionUID = 9189811004248435973L;
	

	public static final String[] getSelectList() {
		return SELECT_LIST;
	}

	



	



	@Override
	public void setId(long id) {
		this.id = id;

	}


	@Override
	public Object getId() {
		
		return status;
	}
	/**
	 * True only when setId was called with -111; no other method here sets the id.
	 */
	public boolean isNonSwipe(){
		return id == -111L;
	}


	@Override
	public String toString() {
		return "Status [status=" + status + ", status_time=" + statusTime
				+ "]";
	}




	@Override
	public ContentValues toContentValues() {
		return toContentValues(false);
	}




	@Override
	public ContentValues toContentValues(boolean withId) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("status", getStatus());
		contentValues.put("status_time", getStatusTime());
		
		return contentValues;
	}




	@Override
	public void mapPersistable(Cursor cursor) {
		setStatus(cursor.getString(0));
		setStatusTime(cursor.getLong(1));
		
	}




	public String getStatus() {
		return status;
	}




	public void setStatus(String status) {
		this.status = status;
	}




	public long getStatusTime() {
		return statusTime;
	}




	public void setStatusTime(long statusTime) {
		this.statusTime = statusTime;
	}

	public boolean isCurrent() {
		return isCurrent;
	}




	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}




	@Override
	public String getKeyColumnName() {
		return "status";
	}




	@Override
	public String getTableName() {
		
		return "status";
	}
}
