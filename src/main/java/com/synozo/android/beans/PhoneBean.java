/*
 * A phone entry of a contact that reports CONTACT_DATA_PHONE as its type; the three-argument
 * constructor hands name before data to ContactBase.
 */
package com.synozo.android.beans;

public class PhoneBean extends ContactBase {

    public PhoneBean(int id, String typeName) {
        super(id, typeName);
    }

    public PhoneBean(int id, String data, String name) {
        super(id, name, data);
    }

    @Override
    public int getContactDataType() {
        return ContactData.CONTACT_DATA_PHONE;
    }
}
