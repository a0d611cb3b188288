/*
 * Stores one city name with its coordinates in the post_city table, keyed by the city column.
 * toContentValues writes the three fields and mapPersistable reads them back by cursor position.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

public class PostCity implements Persistable{

	/**
	 * Order matches mapPersistable: 0 city, 1 latitude, 2 longitude.
	 */
	private static final String[] SELECT_LIST = new String[]{
		"city", 
		"latitude",  
		"longitude"};
	
	private String location_city;
	private double latitude;
	private double longitude;
	public String getLocation_city() {
		return location_city;
	}
	public void setLocation_city(String location_city) {
		this.location_city = location_city;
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
	
	@Override
	public String toString() {
		return "PostCity [city=" + location_city + ", latitude=" + latitude
				+ ", longitude=" + longitude + "]";
	}
	@Override
	public void setId(long id) {
		
	}
	@Override
	public Object getId() {
		return "city";
	}
	@Override
	public ContentValues toContentValues() {
		
		return toContentValues(false);
	}
	@Override
	public ContentValues toContentValues(boolean withId) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("city", getLocation_city());
		contentValues.put("latitude", getLatitude());
		contentValues.put("longitude", getLongitude());
		
		return contentValues;
	}
	@Override
	public void mapPersistable(Cursor cursor) {
		setLocation_city(cursor.getString(0));
		setLatitude(Double.parseDouble(cursor.getString(1)));
		setLongitude(Double.parseDouble(cursor.getString(2)));
		
	}
	@Override
	public String getKeyColumnName() {
		return "city";
	}
	@Override
	public String getTableName() {
		
		return "post_city";
	}

	
}
