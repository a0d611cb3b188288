/*
 * Holds five Facebook profile strings and moves them between three forms: an Android Parcel,
 * KeyValuePair lists and string maps. The same five keys, KEY_FB_PICTURE through
 * KEY_FB_PERMISSIONS, are used by SELECT_LIST, mapPersistable and toKeyValuePairs, so a stored
 * list can be read back into a user. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them, and that order has to stay the same on both sides. The class is also
 * Serializable, so all five fields are saved by default Java serialization.
 */
package com.synozo.android.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.synozo.android.beans.KeyValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object for FB user details
 */
public class FacebookUser implements Serializable, Parcelable {

    private String picture;
    private String name;
    private String id;
    private String email;
    private String permissions;

    /**
     * Key names in the same order toKeyValuePairs writes them.
     */
    private final static String[] SELECT_LIST = {
            "KEY_FB_PICTURE",
            "KEY_FB_NAME",
            "KEY_FB_ID",
            "KEY_FB_EMAIL",
            "KEY_FB_PERMISSIONS"
    };

    public FacebookUser(String picture, String name, String id, String email, String permissions) {
        this.picture = picture;
        this.name = name;
        this.id = id;
        this.email = email;
        this.permissions = permissions;
    }

    /**
     * Used by CREATOR; the reads follow the order of writeToParcel, and reordering either side
     * would put values in the wrong fields.
     */
    protected FacebookUser(Parcel in) {
        picture = in.readString();
        name = in.readString();
        id = in.readString();
        email = in.readString();
        permissions = in.readString();
    }

    /**
     * Returns the static array itself, so a change made by a caller is seen by every later caller.
     */
    public final static String[] getSelectList() {
        return SELECT_LIST;
    }

    public FacebookUser() {
    }

    public String getPicture() {
        return picture;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * Required by Parcelable so Android can rebuild a FacebookUser from a parcel.
     */
    public static final Creator<FacebookUser> CREATOR = new Creator<FacebookUser>() {
        @Override
        public FacebookUser createFromParcel(Parcel in) {
            return new FacebookUser(in);
        }

        @Override
        public FacebookUser[] newArray(int size) {
            return new FacebookUser[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special-content flag is set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Picture, name, id, email and permissions, in the order the Parcel constructor reads
        // them.
        dest.writeString(picture);
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(email);
        dest.writeString(permissions);
    }

    /**
     * Maps the given key/value pairs onto this user.
     */
    public void mapPersistable(List<KeyValuePair> objectList) {
        // If a key appears twice in the list, the later pair wins because put replaces the earlier
        // value.
        Map<String, String> objectCriteria = new HashMap<>();
        for (KeyValuePair fCriterion : objectList) {
            objectCriteria.put(fCriterion.getKey(), fCriterion.getValue());
        }
        mapPersistable(objectCriteria);
    }

    public void mapPersistable(Map<String, String> mapped) {
        // HashMap.get returns null for a missing key, so any field without an entry is set to null
        // and loses its old value.
        setPicture(mapped.get("KEY_FB_PICTURE"));
        setName(mapped.get("KEY_FB_NAME"));
        setId(mapped.get("KEY_FB_ID"));
        setEmail(mapped.get("KEY_FB_EMAIL"));
        setPermissions(mapped.get("KEY_FB_PERMISSIONS"));
    }

    public List<KeyValuePair> toKeyValuePairs() {
        // The pairs follow the SELECT_LIST order, and null fields are still added as pairs, so the
        // list always holds all five keys.
        List<KeyValuePair> adding = new ArrayList<>();
        adding.add(new KeyValuePair("KEY_FB_PICTURE", getPicture()));
        adding.add(new KeyValuePair("KEY_FB_NAME", getName()));
        adding.add(new KeyValuePair("KEY_FB_ID", getId()));
        adding.add(new KeyValuePair("KEY_FB_EMAIL", getEmail()));
        adding.add(new KeyValuePair("KEY_FB_PERMISSIONS", getPermissions()));
        return adding;
    }
}
