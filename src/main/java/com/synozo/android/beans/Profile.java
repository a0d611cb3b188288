/*
 * Extends the client API's ProfileInfo with a birth time in milliseconds and a phone number, and
 * turns the profile into key/value pairs and back. toKeyValuePairs writes only the fields that are
 * set, under the keys in SELECT_LIST. mapPersistable reads them back, and its list form first
 * folds the pairs into a map. setBirthdate updates both birthdate and the inherited dateOfBirth,
 * while calling setDateOfBirth alone leaves birthdate unchanged.
 */
package com.synozo.android.beans;

import com.renveto.clientapi.bean.ProfileInfo;
import com.synozo.android.utils.DateTimeUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Profile extends ProfileInfo {
    private static final String[] SELECT_LIST = new String[]{
            "email",
            "gender",
            "date_of_birth",
            "first_name",
            "last_name",
            "phone_no",
            "dp_link",
            "KEY_JOIN_DATE"
    };
    /**
     * Milliseconds since the epoch; 0 means unset, so toKeyValuePairs skips it and a birth time of
     * exactly 0 ms is not saved.
     */
    private long birthdate;
    private String phoneNumber;

    public static final String[] getSelectList() {
        return SELECT_LIST;
    }


    public Profile() {
        super();
    }

    public Profile(String email, String gender, Date dateOfBirth, String firstName, String lastName, String phoneNumber) {
        super();
        setEmail(email);
        setGender(gender);
        // Keeps birthdate in step with the inherited date so toKeyValuePairs writes date_of_birth.
        setDateOfBirth(dateOfBirth);
        if (dateOfBirth != null) {
            setBirthdate(dateOfBirth.getTime());
        }
        setFirstName(firstName);
        setLastName(lastName);
        setPhoneNumber(phoneNumber);
    }



    @Override
    public String toString() {
        return super.toString();
    }

    public void mapPersistable(List<KeyValuePair> keyValuePairs) {
        Map<String, String> persistableMap = new HashMap<String, String>();
        for (KeyValuePair keyValuePair : keyValuePairs) {
            persistableMap.put(keyValuePair.getKey(), keyValuePair.getValue());
        }

        mapPersistable(persistableMap);
    }

    public void mapPersistable(Map<String, String> persistableMap) {
        // Absent keys set these fields to null, overwriting any value already held.
        setEmail(persistableMap.get("email"));
        setGender(persistableMap.get("gender"));

        // The stored value is a millisecond count such as "86400000"; Long.valueOf throws
        // NumberFormatException on an empty or non-numeric string.
        if (persistableMap.get("date_of_birth") != null) {
            setBirthdate(Long.valueOf(persistableMap.get("date_of_birth")));
        }
        setFirstName(persistableMap.get("first_name"));
        setLastName(persistableMap.get("last_name"));
        setPhoneNumber(persistableMap.get("phone_no"));
        setDisplayPictureUrl(persistableMap.get("dp_link"));
        // The join date travels as a Unix timestamp, converted by DateTimeUtility here and in
        // toKeyValuePairs.
        setJoinDate(DateTimeUtility.getDateFromUnixTimestamp(persistableMap.get("KEY_JOIN_DATE")));
    }

    public List<KeyValuePair> toKeyValuePairs() {
        List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();
        // Null fields are left out, so reading the pairs back gives null for them again.
        if (getEmail() != null) {
            keyValuePairs.add(new KeyValuePair("email", getEmail()));
        }
        if (getGender() != null) {
            keyValuePairs.add(new KeyValuePair("gender", getGender()));
        }
        if (0L != getBirthdate()) {
            keyValuePairs.add(new KeyValuePair("date_of_birth", String
                    .valueOf(getBirthdate())));
        }
        if (getFirstName() != null) {
            keyValuePairs.add(new KeyValuePair("first_name", getFirstName()));
        }
        if (getLastName() != null) {
            keyValuePairs.add(new KeyValuePair("last_name", getLastName()));
        }
        if (getPhoneNumber() != null) {
            keyValuePairs.add(new KeyValuePair("phone_no", getPhoneNumber()));
        }
        if (getDisplayPictureUrl() != null) {
            keyValuePairs.add(new KeyValuePair("dp_link", getDisplayPictureUrl()));
        }
        if (getJoinDate() != null) {
            keyValuePairs.add(new KeyValuePair("KEY_JOIN_DATE", DateTimeUtility.getUnixTimestampFromDate(getJoinDate())));
        }
        return keyValuePairs;
    }


    public long getBirthdate() {
        return birthdate;
    }

    /**
     * Also sets the inherited dateOfBirth to the same instant, so both views of the birth date
     * agree.
     */
    public void setBirthdate(long birthdate) {
        this.birthdate = birthdate;
        this.setDateOfBirth(new Date(birthdate));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
