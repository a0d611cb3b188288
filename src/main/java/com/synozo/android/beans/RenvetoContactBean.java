/*
 * Maps a contact to and from rows of renveto_contacts, adding device id, normalised and synced
 * flags and a colour to the fields inherited from RenvetoContact. mapPersistable reads columns by
 * position in SELECT_LIST order. toContentValues writes them back by name and includes contact_id
 * only when it is known.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import com.renveto.clientapi.bean.RenvetoContact;

/**
 * A contact row in renveto_contacts. Its id stays -1 until it is read from a cursor or set by setId.
 */
public class RenvetoContactBean extends RenvetoContact implements Persistable {

	private long id = -1;
	/**
	 * The order here gives the cursor indexes 0 to 8 used in mapPersistable, so the two must
	 * change together.
	 */
	private static final String [] SELECT_LIST = {"contact_id", "contact_device_identifier", "contact_name",
		"contact_number", "contact_email", "contact_JID", "is_normalised", "is_synced", "color"};
	
	public static final String [] getSelectList() {
		return SELECT_LIST;
	}
	private boolean isSynced;
	private String deviceId;
	private boolean isNormalised;
	private String color;
	
	public enum Status {
		
		ALL,NORMALISED, UN_NORMALISED;
	}
	
	@Override
	public Object getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public boolean isSynced() {
		return isSynced;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isNormalised() {
		return isNormalised;
	}

	public void setNormalised(boolean isNormalised) {
		this.isNormalised = isNormalised;
	}
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}


	@Override
	public void mapPersistable(Cursor cursor) {
		setId(cursor.getLong(0));
		// The device identifier is read through getInt and turned into decimal text, so a stored 7
		// comes back as "7".
		setDeviceId(String.valueOf(cursor.getInt(1)));
		setName(cursor.getString(2));
		setNumber(cursor.getString(3));
		setEmail(cursor.getString(4));
		setJid(cursor.getString(5));
		setNormalised(cursor.getInt(6) == 1);
		setSynced(cursor.getInt(7) == 1);
		setColor(cursor.getString(8));
	}

	@Override
	public ContentValues toContentValues() {
		// Asks for contact_id by default, so a contact read from the database keeps its key when
		// it is written back.
		return toContentValues(true);
	}

	@Override
	public ContentValues toContentValues(boolean withNullId) {
		ContentValues cv = new ContentValues();
		cv.put("contact_device_identifier", getDeviceId());
		cv.put("contact_name", getName());
		cv.put("contact_number", getNumber());
		cv.put("contact_email", getEmail());
		cv.put("is_normalised", isNormalised() ? 1 : 0);
		cv.put("is_synced", isSynced() ? 1 : 0);
		cv.put("contact_JID", getJid());
		cv.put("color", getColor());
		// contact_id is written only when requested and the id is not -1. For example, a new bean
		// still at -1 gives no contact_id even when withNullId is true, which leaves the key to
		// the database.
		if (withNullId && (((long)getId()) != -1)) {
			cv.put("contact_id", (long)getId());
		}
		return cv;
	}
	
	@Override
	public String getKeyColumnName() {
		return "contact_id";
	}

	@Override
	public String getTableName() {
		return "renveto_contacts";
	}

}
