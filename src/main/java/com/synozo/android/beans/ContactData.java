/*
 * Declares the numeric type codes and display labels for contact details, and the three methods
 * through which a detail reports its type code, value and title. The codes run from 1 to 7, and
 * CONTACT_DATA_SOCIAL has no matching label.
 */
package com.synozo.android.beans;

public interface ContactData {

    public static final int CONTACT_DATA_PHONE = 1;
    public static final int CONTACT_DATA_EMAIL = 2;
    public static final int CONTACT_DATA_ADDRESS = 3;
    public static final int CONTACT_DATA_MESSENGER = 4;
    public static final int CONTACT_DATA_NAMES = 5;
    public static final int CONTACT_DATA_SOCIAL = 6;
    public static final int CONTACT_DATA_AVATAR = 7;

    public static final String CONTACT_DATA_PHONE_LABEL = "Mobile";
    public static final String CONTACT_DATA_EMAIL_LABEL = "Email";
    public static final String CONTACT_DATA_ADDRESS_LABEL = "Address";
    public static final String CONTACT_DATA_MESSENGER_LABEL = "messenger";
    public static final String CONTACT_DATA_NAMES_LABEL = "name";
    public static final String CONTACT_DATA_AVATAR_LABEL = "avatar";

    public int getContactDataType();

    public String getContactDataValue();

    public String getContactDataTypeTitle();
}
