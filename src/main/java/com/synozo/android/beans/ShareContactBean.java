/*
 * A chat element carrying a contact's display name, content, device identifier and details, stored
 * in the contact table. toContentValues writes these fields together with the chat fields
 * inherited from ChatElement. mapPersistable reads a row back by position in SELECT_LIST order.
 * The contact info map, avatar, jid and bitmap are held in memory only and are not written to the
 * row.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ShareContactBean extends ChatElement implements Persistable,Serializable{

	private static final long serialVersionUID = 0L;
	/**
	 * Order must match mapPersistable's indices, 0 contact_id through 9 chat_id.
	 */
	private static final String[] SELECT_LIST = new String[]{
		"contact_id",
		"contact_display_name",
		"chat_content",
		"contact_chat_window_id",
		"contact_device_identifier",
	    "chat_window_id",
		"is_outgoing",
		"time",
		"group_chat_window_id",
		"chat_id",};
	
	public static final String DISPLAY_NICK_NAME_TITLE = "Nick Name";
	public static final String DISPLAY_FIRST_NAME_TITLE = "First Name";
	public static final String DISPLAY_MIDDLE_NAME_TITLE = "Middle Name";
	public static final String DISPLAY_LAST_NAME_TITLE = "Last Name";
	public static final String DISPLAY_COMPANY_NAME_TITLE = "Company";
	
	
	/**
	 * -1 means the contact has no stored row yet; toContentValues checks it before writing
	 * contact_id.
	 */
	private long id = -1;
	
	private String contactDisplayName, chatContent,contactDeviceId;
	private long contactChatWindowId;
	/**
	 * Lists of contact entries grouped by a string key. They are built in memory and not written
	 * by toContentValues.
	 */
	private Map<String, List<ContactBase>> contactInfoMap;
    private String avatar;
    private String contactJid;
	/**
	 * Marked transient, so Java serialization leaves it out and a deserialized bean has a null
	 * bitmap.
	 */
	private transient Bitmap avatarBitmap;
	

    public static final String[] getSelectList() {
		return SELECT_LIST;
	}
	@Override
	public Object getId() {
		return id;
	}
	@Override
	public void setId(long id) {
		this.id = id;
		
	}
	public String getContactDisplayName() {
		return contactDisplayName;
	}
	public void setContactDisplayName(String contactDisplayName) {
		this.contactDisplayName = contactDisplayName;
	}
	public String getChatContent() {
		return chatContent;
	}
	public long getContactChatWindowId() {
		return contactChatWindowId;
	}
	public void setContactChatWindowId(long contactChatWindowId) {
		this.contactChatWindowId = contactChatWindowId;
	}
	public void setChatContent(String chatContent) {
		this.chatContent = chatContent;
	}
	
	public String getContactDeviceId() {
		return contactDeviceId;
	}
	public void setContactDeviceId(String contactDeviceId) {
		this.contactDeviceId = contactDeviceId;
	}
	
	
	@Override
	public void mapPersistable(Cursor cursor) {
		setId(cursor.getLong(0));
		setContactDisplayName(cursor.getString(1));
		setChatContent(cursor.getString(2));
		setContactChatWindowId(cursor.getLong(3));
		setContactDeviceId(cursor.getString(4));
		setChatWindowId(cursor.getLong(5));
		// is_outgoing is true only when the column holds 1.
		setOutgoing(cursor.getInt(6) == 1);
		setTime(cursor.getLong(7));
		setGroupChatWindowId(cursor.getLong(8));
		setChatId(cursor.getLong(9));


	}
	
	@Override
	public ContentValues toContentValues() {
		
		// Includes contact_id by default whenever the bean carries a stored id.
		return toContentValues(true);
	}
	
	@Override
	public ContentValues toContentValues(boolean withId) {
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("contact_display_name", getContactDisplayName());
		contentValues.put("chat_content",getChatContent());
		contentValues.put("contact_chat_window_id",getContactChatWindowId());
		contentValues.put("contact_device_identifier",getContactDeviceId());
		contentValues.put("chat_window_id",getChatWindowId());
		// The boolean is put as-is and read back by mapPersistable as an int compared to 1.
		contentValues.put("is_outgoing", isOutgoing());
		contentValues.put("time", getTime());
		contentValues.put("group_chat_window_id", getGroupChatWindowId());
		contentValues.put("chat_id", getChatId());
		
		// getId returns the id boxed as an Object, hence the casts. withId false or an id of -1
		// leaves contact_id out, e.g. a freshly built bean gives nine columns.
		if(withId&&(long)getId()!=-1)
			contentValues.put("contact_id", (long)getId());

		return contentValues;
	}
	
	
	public void setContactInfoMap(
			Map<String, List<ContactBase>> contactInfoMap) {
		this.contactInfoMap = contactInfoMap;
	}
	public Map<String, List<ContactBase>> getContactInfoMap() {
		return contactInfoMap;
	}
	@Override
	public String getKeyColumnName() {
		return "contact_id";
	}
	@Override
	public String getTableName() {
		return "contact";
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContactJid() {
		return contactJid;
	}

	public void setContactJid(String contactJid) {
		this.contactJid = contactJid;
	}

    public void setAvatarBitmap(Bitmap avatarBitmap) {
        this.avatarBitmap = avatarBitmap;
    }

    public Bitmap getAvatarBitmap() {
        return avatarBitmap;
    }
}
