/*
 * Maps a location shared in a chat to and from rows of table location. It carries the chat fields
 * inherited from ChatElement together with coordinates and place details such as area, city,
 * address, zoom and accuracy. toContentValues writes 18 columns by name and adds id only on
 * request, while mapPersistable reads 19 columns by position in SELECT_LIST order. mapThumb and
 * the stop-sending, stop-receiving and auto-share flags have no column, so they are neither
 * written to nor read from the table and live only on the object.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class RenvetoLocation extends ChatElement implements Persistable, Serializable {

	/**
	 * A fixed stream id means Java serialization of a location does not rely on an id computed
	 * from the class shape.
	 */
	private static final long serialVersionUID = 5579924532464454492L;
	private long id = -1;
	private double latitude, longitude;
	private long parentId;
	private int sequence;
	private String mapThumb, locationArea, locationCity, place, address;
	private int zoomLevel, locationType;
	private double accuracy, startTime, duration;
	private boolean stopReceivingLocation, stopSendingLocation, autoShareInProgress;
	
	/**
	 * The column is named lattitude both here and in toContentValues, and the two names must stay
	 * equal. The list order gives the indexes 0 to 18 that mapPersistable reads.
	 */
	private static final String [] SELECT_LIST = {"id", "lattitude", "longitude", "chat_window_id",
		"is_outgoing", "time", "group_chat_window_id", "chat_id", "area", "city",  "parent_id", "sequence", "place", "address", "zoom_level", "accuracy", "type", "start_time", "duration"};
	
	public static final String [] getSelectList() {
		return SELECT_LIST;
	}
	
	@Override
	public String getKeyColumnName() {
		return "id";
	}

	@Override
	public String getTableName() {
		return "location";
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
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
	public Object getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public ContentValues toContentValues() {
		// Leaves id out by default.
		return toContentValues(false);
	}

	@Override
	public ContentValues toContentValues(boolean withNullId) {
		ContentValues cv = new ContentValues();
		cv.put("lattitude", getLatitude());
		cv.put("longitude", getLongitude());
		cv.put("chat_window_id", getChatWindowId());
		// Put as a Boolean here, but read back in mapPersistable as an int equal to 1.
		cv.put("is_outgoing", isOutgoing());
		// Boxed as a Double here, but read back with getLong, so a fractional part is not
		// restored; for example, 1500.75 returns as 1500.
		cv.put("time", Double.valueOf(getTime()));
		cv.put("group_chat_window_id", getGroupChatWindowId());
		cv.put("chat_id", getChatId());
		cv.put("area", getLocationArea());
		cv.put("city", getLocationCity());
		cv.put("parent_id", getParentId());
		cv.put("sequence", getSequence());
		cv.put("place", getPlace());
		cv.put("address", getAddress());
		cv.put("zoom_level", getZoomLevel());
		cv.put("accuracy", getAccuracy());
		cv.put("type", getLocationType());
		cv.put("start_time", getStartTime());
		cv.put("duration", getDuration());
		// Unlike the contact bean, id is written whenever it is requested, even while it is still
		// -1.
		if (withNullId) {
			cv.put("id", (long)getId());
		}
		return cv;
	}

	@Override
	public void mapPersistable(Cursor cursor) {
		setId(cursor.getInt(0));
		setLatitude(cursor.getDouble(1));
		setLongitude(cursor.getDouble(2));
		setChatWindowId(cursor.getLong(3));
		setOutgoing(cursor.getInt(4) == 1);
		setTime(cursor.getLong(5));
		setGroupChatWindowId(cursor.getLong(6));
		setChatId(cursor.getLong(7));
		setLocationArea(cursor.getString(8));
		setLocationCity(cursor.getString(9));
		setParentId(cursor.getLong(10));
		setSequence(cursor.getInt(11));
		setPlace(cursor.getString(12));
		setAddress(cursor.getString(13));
		setZoomLevel(cursor.getInt(14));
		setAccuracy(cursor.getDouble(15));
		setLocationType(cursor.getInt(16));
		setStartTime(cursor.getDouble(17));
		setDuration(cursor.getDouble(18));
	}

	public String getLocationArea() {
		return locationArea;
	}

	public void setLocationArea(String locationArea) {
		this.locationArea = locationArea;
	}

	public String getLocationCity() {
		return locationCity;
	}

	public void setLocationCity(String locationCity) {
		this.locationCity = locationCity;
	}

	public String getMapThumb() {
		return mapThumb;
	}

	public void setMapThumb(String mapThumb) {
		this.mapThumb = mapThumb;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public int getLocationType() {
		return locationType;
	}

	public void setLocationType(int locationType) {
		this.locationType = locationType;
	}
	
	/**
	 * Builds a new LatLng from the current latitude and longitude on every call, so later setter
	 * changes show up in the next result.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	public boolean isStopSendingLocation() {
		return stopSendingLocation;
	}

	public void setStopSendingLocation(boolean stopSendingLocation) {
		this.stopSendingLocation = stopSendingLocation;
	}

	public boolean isStopReceivingLocation() {
		return stopReceivingLocation;
	}

	public void setStopReceivingLocation(boolean stopReceivingLocation) {
		this.stopReceivingLocation = stopReceivingLocation;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public boolean isAutoShareInProgress() {
		return autoShareInProgress;
	}

	public void setAutoShareInProgress(boolean autoShareInProgress) {
		this.autoShareInProgress = autoShareInProgress;
	}

	
	
}
