package com.synozo.android.beans;

import java.io.Serializable;

/**
 * One detail of a contact (a number, e-mail, address, name part...): the data type code (e.g. the
 * Phone.TYPE value), its label, its value and the kind of contact data it is (ContactData codes).
 */
public class ContactBase implements ContactData, Serializable {

    private int contactDataType;
    private String label;
    private String value;
    private int contactType;

    public ContactBase(int contactDataType, String value) {
        this(contactDataType, null, value);
    }

    public ContactBase(int contactDataType, String label, String value) {
        this(contactDataType, label, value, contactDataType);
    }

    public ContactBase(int contactDataType, String label, String value, int contactType) {
        this.contactDataType = contactDataType;
        this.label = label;
        this.value = value;
        this.contactType = contactType;
    }

    @Override
    public int getContactDataType() {
        return contactDataType;
    }

    @Override
    public String getContactDataValue() {
        return value;
    }

    @Override
    public String getContactDataTypeTitle() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public int getContactType() {
        return contactType;
    }
}
