/*
 * Represents an email entry of a contact. Each constructor chains to the three-argument one, which
 * fills in CONTACT_DATA_EMAIL as the type and "Email" as the title when they are not given.
 * getContactDataType reports email whatever type was passed in.
 */
package com.synozo.android.beans;

public class EmailBean extends ContactBase {

    public EmailBean(String emailAddress) {
        this(ContactData.CONTACT_DATA_EMAIL, emailAddress);
    }

    public EmailBean(int emailType, String emailAddress) {
        this(emailType, ContactData.CONTACT_DATA_EMAIL_LABEL, emailAddress);
    }

    public EmailBean(String contactType, String emailAddress) {
        this(ContactData.CONTACT_DATA_EMAIL, contactType, emailAddress);
    }

    public EmailBean(int emailType, String contactType, String emailAddress) {
        super(emailType, contactType, emailAddress);
    }

    @Override
    public int getContactDataType() {
        return ContactData.CONTACT_DATA_EMAIL;
    }
}
