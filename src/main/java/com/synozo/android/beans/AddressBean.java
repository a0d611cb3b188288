/*
 * Represents one address entry of a contact: it passes its type, title and text to ContactBase and
 * always reports the address data type.
 */
package com.synozo.android.beans;

public class AddressBean extends ContactBase {

    public AddressBean(String contactInfo) {
        super(ContactData.CONTACT_DATA_ADDRESS, contactInfo);
    }

    public AddressBean(String contactInfo, int addressType, String title) {
        super(addressType, title, contactInfo);
    }

    @Override
    public int getContactDataType() {
        return ContactData.CONTACT_DATA_ADDRESS;
    }

}
