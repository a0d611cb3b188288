/*
 * Represents one entry in a contact or chat list, identified by an id whose text is compared
 * without regard to case. It can be built from a ChatWindow, which supplies the source JID as id
 * and the nickname as name, or from an explicit id, name, phone and thumbnail. Equality and
 * hashing both use the id's string form case-insensitively. Ordering looks only at the first
 * letter of the name.
 */
package com.synozo.android.beans;

import android.net.Uri;

import com.synozo.android.activities.IBaseObject;

import java.io.Serializable;
import java.util.Locale;

import org.jxmpp.util.XmppStringUtils;

public class ContactBean implements Serializable, Comparable<ContactBean>, IBaseObject {

    private static final long serialVersionUID = -3789040149176158496L;

    /**
     * equals and hashCode read this through toString(), so it must be non-null before the bean is
     * compared or put in a hashed collection.
     */
    private Object id;

    private String name;

    private String phone;

	/**
	 * Starts as BASE_OBJECT until setObjectType changes it.
	 */
	private IBaseObject.OBJECT_TYPE objectType = IBaseObject.OBJECT_TYPE.BASE_OBJECT;

    /**
     * Kept as a String, so the serializable bean holds no Uri object; getThumbUri parses a new Uri
     * from it on each call.
     */
    private String thumbUri;

    private boolean lastElement;

    private String deviceId;

    private String participants;
    private boolean isRenvetoContact;
    public enum PresenceStatus {
        OFFLINE, ONLINE, AWAY, BUSY
    };

    private boolean isSelected = false;

    private String status;

    private GroupParticipants groupParticipant;

    private ChatWindow chatWindow;

    private long messageCount;

    public boolean isRenvetoContact(){
        return isRenvetoContact;
    }

    public void setIsRenvetoContact(boolean isRenvetoContact){
        this.isRenvetoContact=isRenvetoContact;
    }

    public void setLastElement(boolean value) {
        lastElement = value;
    }

    public boolean isLastElement() {
        return lastElement;
    }

    public void setDeviceId(String value) {
        deviceId = value;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public ContactBean() {

    }

    public ContactBean(ChatWindow result) {
        // The chat window is set first because setName falls back to that window's source JID when
        // it is given a null name.
        setChatWindow(result);
        setId(result.getSourceJid());
        setName(result.getNickname());
    }


    public ContactBean(Object _id, String _name, String _phone, Uri _thumbUri) {
        this.id = _id;
        this.name = _name;
        this.phone = _phone;
        this.thumbUri = _thumbUri.toString();
    }

    public ContactBean(Object _id, String _name, String _phone, Uri _thumbUri, String _status) {
        this.id = _id;
        this.name = _name;
        this.phone = _phone;
        this.thumbUri = _thumbUri.toString();
        this.status = _status;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        // A null name is replaced by the local part of the chat window's source JID, so chatWindow
        // must already be set or this throws NullPointerException.
        if(_name==null){
            this.name = XmppStringUtils.parseLocalpart(chatWindow.getSourceJid());
        } else {
            this.name = _name;
        }
    }

    public Uri getThumbUri() {
        return Uri.parse(thumbUri);
    }

    public void setThumbUri(Uri _thumbUri) {
        this.thumbUri = _thumbUri.toString();
    }

    public Object getId() {
        return id;
    }

    public void setId(Object _id) {
        this.id = _id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String _phone) {
        this.phone = _phone;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean _status) {
        this.isSelected = _status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String _status) {
        this.status = _status;
    }

    public GroupParticipants getGroupParticipant() {
        return groupParticipant;
    }

    public void setGroupParticipant(GroupParticipants groupParticipant) {
        this.groupParticipant = groupParticipant;
    }


    public ChatWindow getChatWindow() {
        return chatWindow;
    }

    public void setChatWindow(ChatWindow chatWindow) {
        this.chatWindow = chatWindow;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ContactBean))
            return false;
        ContactBean secondBean = (ContactBean) o;
        return this.id.toString().equalsIgnoreCase(secondBean.getId().toString());
    }

    /**
     * Consistent with equals: the id's characters are case-folded before hashing.
     */
    @Override
    public int hashCode() {
        String value = this.id.toString();
        int hash = 0;
        for (int i = 0; i < value.length(); i++) {
            // Upper- then lower-casing each char mirrors how equalsIgnoreCase matches chars, so
            // ids that are equal under equals also hash alike. For example, "AB" and "ab" both
            // give 31*97+98 = 3105.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        }
        return hash;
    }

    @Override
    public int compareTo(ContactBean another) {
        // Compares only the first character of each name, lowercased in the English locale, so
        // "Anna" and "alex" rank equal. An empty name throws StringIndexOutOfBoundsException.
        return this.getName().substring(0, 1).toLowerCase(Locale.ENGLISH).compareTo(another.getName().substring(0, 1).toLowerCase(Locale.ENGLISH));
    }

    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }
    @Override
    public void setObjectType(IBaseObject.OBJECT_TYPE objectType){
        this.objectType = objectType;
    }

    @Override
    public IBaseObject.OBJECT_TYPE getObjectType(){
        return this.objectType;
    }
}
