/*
 * Builds the contact_info XMPP extension element in the urn:renveto:ext:contact namespace,
 * carrying up to six lists of contact details: names, numbers, emails, socials, messengers and
 * avatars. The lists come from the constructors or setters and are held by reference until toXML
 * serializes them, each non-empty list as a container element with one child per entry that has
 * label and value attributes. ContactMessageExtensionProvider parses that same layout back into a
 * new instance, so the element and attribute names below are shared by both sides of the wire and
 * must change together.
 */
package com.synozo.android.extensions;

import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactData;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Implementing Smack's ExtensionElement makes getElementName, getNamespace and toXML the calls
 * Smack uses to identify and write this element inside a stanza.
 */
public class ContactMessageExtension implements ExtensionElement {

    /**
     * Written as the xmlns of the root element; the provider returns null for any element whose
     * namespace differs.
     */
    public static final String NAMESPACE = "urn:renveto:ext:contact";

    public static final String CONTACT_EXTENSION_ELEMENT_NAME = "contact_info";


    /**
     * Each container name is also the key the Map constructor reads; the inner constant names
     * every entry element inside it.
     */
    public static final String CONTACT_EXTENSION_ELEMENT_NUMBERS = "numbers";
    public static final String CONTACT_EXTENSION_ELEMENT_NUMBERS_NUMBER = "number";


    public static final String CONTACT_EXTENSION_ELEMENT_EMAILS = "emails";
    public static final String CONTACT_EXTENSION_ELEMENT_EMAILS_EMAIL = "email";


    public static final String CONTACT_EXTENSION_ELEMENT_NAMES = "names";
    public static final String CONTACT_EXTENSION_ELEMENT_NAMES_NAME = "name";

    public static final String CONTACT_EXTENSION_ELEMENT_SOCIALS = "socials";
    public static final String CONTACT_EXTENSION_ELEMENT_SOCIALS_SOCIAL = "social";

    public static final String CONTACT_EXTENSION_ELEMENT_MESSENGERS = "messengers";
    public static final String CONTACT_EXTENSION_ELEMENT_MESSENGERS_MESSENGER = "messenger";

    /**
     * The avatars container is named avatar and each entry avata; the provider matches entries by
     * the avata name, so changing one side alone stops avatars from being read back.
     */
    public static final String CONTACT_EXTENSION_ELEMENT_AVATARS = "avatar";
    public static final String CONTACT_EXTENSION_ELEMENT_AVATARS_NAME = "avata";

    /**
     * Only label and value are written per entry: label from getContactDataTypeTitle and value
     * from getContactDataValue.
     */
    public static final String CONTACT_EXTENSION_ATTRIBUTE_LABEL = "label";
    public static final String CONTACT_EXTENSION_ATTRIBUTE_VALUE = "value";
    public static final String CONTACT_EXTENSION_ATTRIBUTE_MIME = "mime";

    private static String TAG = ContactMessageExtension.class.getSimpleName();

    /**
     * Both start as the constants and have no setters, so every instance writes contact_info in
     * the contact namespace.
     */
    private String elementName = CONTACT_EXTENSION_ELEMENT_NAME;
    private String namespace = NAMESPACE;

    /**
     * Any of these lists may be null; toXML treats null the same as empty and leaves that section
     * out.
     */
    private List<ContactBase> names;
    private List<ContactBase> numbers;
    private List<ContactBase> emails;
    private List<ContactBase> socials;
    private List<ContactBase> messengers;
    private List<ContactBase> avatars;
    private String mime = "image/jpg";

    /**
     * Leaves emails, socials, messengers and avatars null, so only names and numbers are
     * serialized until the setters fill the rest.
     */
    public ContactMessageExtension(List<ContactBase> names, List<ContactBase> numbers) {
        super();
        this.names = names;
        this.numbers = numbers;
    }

    /**
     * Looks up each list under its container element name, for example numbers for phone numbers
     * and avatar for avatars; for a map whose get returns null on a missing key, an absent key
     * leaves that list null.
     */
    public ContactMessageExtension(Map<String, List<ContactBase>> data) {
        super();
        this.names = data.get(CONTACT_EXTENSION_ELEMENT_NAMES);
        this.numbers = data.get(CONTACT_EXTENSION_ELEMENT_NUMBERS);
        this.emails = data.get(CONTACT_EXTENSION_ELEMENT_EMAILS);
        this.socials = data.get(CONTACT_EXTENSION_ELEMENT_SOCIALS);
        this.messengers = data.get(CONTACT_EXTENSION_ELEMENT_MESSENGERS);
        this.avatars = data.get(CONTACT_EXTENSION_ELEMENT_AVATARS);
    }

    /**
     * Used by the provider after parsing; names and numbers go through the two-list constructor,
     * then the other four are set.
     */
    public ContactMessageExtension(List<ContactBase> names, List<ContactBase> numbers, List<ContactBase> emails, List<ContactBase> socials, List<ContactBase> messengers, List<ContactBase> avatars) {
        this(names, numbers);
        this.emails = emails;
        this.socials = socials;
        this.messengers = messengers;
        this.avatars = avatars;
    }

    @Override
    public String getElementName() {
        return elementName;
    }


    /**
     * enclosingNamespace is not consulted: the xmlns attribute is always written, so the element
     * carries its own namespace in any stanza. Sections appear in a fixed order, names, numbers,
     * emails, socials, messengers, avatars, however the lists were supplied; for example, one name
     * and everything else null gives a contact_info root holding only a names element with one
     * name child.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Typed as ContactData so every ContactBase entry is read through the same title and value
        // accessors.
        ContactData contactDetail;

        XmlStringBuilder xml = new XmlStringBuilder();

        // halfOpenElement leaves the start tag open so xmlnsAttribute can be added;
        // rightAngleBracket must follow before any child is appended.
        xml.halfOpenElement(elementName).xmlnsAttribute(namespace).rightAngleBracket();


        // if there are names present, add each as a 'name' element with label and value attributes inside 'names'
        if (names != null && names.size() > 0) {

            xml.openElement(CONTACT_EXTENSION_ELEMENT_NAMES);

            for (ContactBase name : names) {
                contactDetail = name;

                // Each entry is a start tag carrying both attributes followed by an explicit end
                // tag rather than a self-closing element; the provider reads only the start tag's
                // attributes.
                xml.halfOpenElement(CONTACT_EXTENSION_ELEMENT_NAMES_NAME)
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_LABEL, contactDetail.getContactDataTypeTitle())
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_VALUE, contactDetail.getContactDataValue())
                        .rightAngleBracket();
                xml.closeElement(CONTACT_EXTENSION_ELEMENT_NAMES_NAME);
            }

            xml.closeElement(CONTACT_EXTENSION_ELEMENT_NAMES);
        }


        // if there are numbers present, add each as a 'number' element with label and value attributes inside 'numbers'
        if (numbers != null && numbers.size() > 0) {

            xml.openElement(CONTACT_EXTENSION_ELEMENT_NUMBERS);

            for (ContactBase number : numbers) {
                contactDetail = number;

                xml.halfOpenElement(CONTACT_EXTENSION_ELEMENT_NUMBERS_NUMBER)
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_LABEL, contactDetail.getContactDataTypeTitle())
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_VALUE, contactDetail.getContactDataValue())
                        .rightAngleBracket();
                xml.closeElement(CONTACT_EXTENSION_ELEMENT_NUMBERS_NUMBER);
            }

            xml.closeElement(CONTACT_EXTENSION_ELEMENT_NUMBERS);
        }


        // if there are emails present, add each as an 'email' element with label and value attributes inside 'emails'
        if (emails != null && emails.size() > 0) {

            xml.openElement(CONTACT_EXTENSION_ELEMENT_EMAILS);

            for (ContactBase email : emails) {
                contactDetail = email;

                xml.halfOpenElement(CONTACT_EXTENSION_ELEMENT_EMAILS_EMAIL)
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_LABEL, contactDetail.getContactDataTypeTitle())
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_VALUE, contactDetail.getContactDataValue())
                        .rightAngleBracket();
                xml.closeElement(CONTACT_EXTENSION_ELEMENT_EMAILS_EMAIL);
            }

            xml.closeElement(CONTACT_EXTENSION_ELEMENT_EMAILS);
        }


        // if there are socials present, add each as a 'social' element with label and value attributes inside 'socials'
        if (socials != null && socials.size() > 0) {

            xml.openElement(CONTACT_EXTENSION_ELEMENT_SOCIALS);

            for (ContactBase social : socials) {
                contactDetail = social;

                xml.halfOpenElement(CONTACT_EXTENSION_ELEMENT_SOCIALS_SOCIAL)
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_LABEL, contactDetail.getContactDataTypeTitle())
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_VALUE, contactDetail.getContactDataValue())
                        .rightAngleBracket();
                xml.closeElement(CONTACT_EXTENSION_ELEMENT_SOCIALS_SOCIAL);
            }

            xml.closeElement(CONTACT_EXTENSION_ELEMENT_SOCIALS);
        }


        // if there are messengers present, add each as a 'messenger' element with label and value attributes inside 'messengers'
        if (messengers != null && messengers.size() > 0) {

            xml.openElement(CONTACT_EXTENSION_ELEMENT_MESSENGERS);

            for (ContactBase messenger : messengers) {
                contactDetail = messenger;

                xml.halfOpenElement(CONTACT_EXTENSION_ELEMENT_MESSENGERS_MESSENGER)
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_LABEL, contactDetail.getContactDataTypeTitle())
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_VALUE, contactDetail.getContactDataValue())
                        .rightAngleBracket();
                xml.closeElement(CONTACT_EXTENSION_ELEMENT_MESSENGERS_MESSENGER);
            }

            xml.closeElement(CONTACT_EXTENSION_ELEMENT_MESSENGERS);
        }

        // if there are avatars present, add each as an 'avata' element with label and value attributes inside 'avatar'
        if (avatars != null && avatars.size() > 0) {

            xml.openElement(CONTACT_EXTENSION_ELEMENT_AVATARS);

            for (ContactBase avatar : avatars) {
                contactDetail = avatar;

                xml.halfOpenElement(CONTACT_EXTENSION_ELEMENT_AVATARS_NAME)
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_LABEL, contactDetail.getContactDataTypeTitle())
                        .attribute(CONTACT_EXTENSION_ATTRIBUTE_VALUE, contactDetail.getContactDataValue())
                        .rightAngleBracket();
                xml.closeElement(CONTACT_EXTENSION_ELEMENT_AVATARS_NAME);
            }

            xml.closeElement(CONTACT_EXTENSION_ELEMENT_AVATARS);
        }


        // Every section closes its own container before this, so the output stays well nested;
        // with all lists null or empty the result is just an empty contact_info element.
        xml.closeElement(elementName);

        // XmlStringBuilder is itself a CharSequence, so it is returned without building a String.
        return xml;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * Getters and setters share the lists by reference, so changes made through a returned list
     * appear in the next toXML.
     */
    public List<ContactBase> getNames() {
        return names;
    }

    public void setNames(List<ContactBase> names) {
        this.names = names;
    }

    public List<ContactBase> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ContactBase> numbers) {
        this.numbers = numbers;
    }

    public List<ContactBase> getEmails() {
        return emails;
    }

    public void setEmails(List<ContactBase> emails) {
        this.emails = emails;
    }

    public List<ContactBase> getSocials() {
        return socials;
    }

    public void setSocials(List<ContactBase> socials) {
        this.socials = socials;
    }

    public List<ContactBase> getMessengers() {
        return messengers;
    }

    public void setMessengers(List<ContactBase> messengers) {
        this.messengers = messengers;
    }

    /**
     * Reads the avatars list that toXML writes under the avatar container.
     */
    public List<ContactBase> getAvatar() {
        return avatars;
    }

    public void setAvatar(List<ContactBase> avatars) {
        this.avatars = avatars;
    }
}
