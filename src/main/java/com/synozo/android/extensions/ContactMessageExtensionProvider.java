/*
 * Parses a contact_info element back into a ContactMessageExtension. parse walks pull-parser
 * events from the current position, sorts each start tag by its name into one of six lists and
 * builds every entry from that tag's label and value attributes, then passes all six lists to the
 * six-list constructor. Each list is created empty before parsing, so the result never has null
 * lists even when a section is absent from the XML.
 */
package com.synozo.android.extensions;

import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactData;
import com.synozo.android.utils.LogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Smack calls parse with the parser positioned on the extension's start tag, so the first event
 * seen is that tag.
 */
public class ContactMessageExtensionProvider extends ExtensionElementProvider {

    private static String TAG = ContactMessageExtensionProvider.class.getSimpleName();

    public ContactMessageExtensionProvider() {
        super();
    }

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        List<ContactBase> names = new ArrayList<>();
        List<ContactBase> numbers = new ArrayList<>();
        List<ContactBase> emails = new ArrayList<>();
        List<ContactBase> socials = new ArrayList<>();
        List<ContactBase> messengers = new ArrayList<>();
        List<ContactBase> avatars = new ArrayList<>();

        // Compared against the current element's namespace, so a contact_info in any other
        // namespace yields null instead of an extension.
        if (!parser.getNamespace().equals(ContactMessageExtension.NAMESPACE)) {
            return null;
        }

        // Parsing starts from the current event, so the root start tag passes through the
        // START_TAG branch; its name matches no entry element and adds nothing.
        int eventType = parser.getEventType();
        // Name of the most recently started element.
        String stag = "";

        try {
            do {
                if (eventType == XmlPullParser.START_DOCUMENT) {

                    LogUtility.debug(TAG,"Start document");

                } else if (eventType == XmlPullParser.END_TAG) {

                    // Stops at the closing contact_info, matched ignoring case, leaving the parser
                    // on that end tag; without this the loop would read on to END_DOCUMENT and
                    // take later stanza content as contact entries.
                    if (parser.getName().equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_NAME)) {
                        break;
                    }

                    LogUtility.debug(TAG,"End tag: " + parser.getName());

                } else if (eventType == XmlPullParser.START_TAG) {

                    LogUtility.debug(TAG,"Start tag: " + parser.getName());
                    stag = parser.getName();

                    if (parser.getName().equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_NAME)) {

                    }

                    // the detail is read from the label and value attributes of the element just started
                    String label = parser.getAttributeValue(null, ContactMessageExtension.CONTACT_EXTENSION_ATTRIBUTE_LABEL);
                    // Both attributes are read before the name check, and a missing one comes back
                    // null; an entry is added when its element has any attribute, so a number
                    // carrying only a label gets a null value.
                    String value = parser.getAttributeValue(null, ContactMessageExtension.CONTACT_EXTENSION_ATTRIBUTE_VALUE);
                    // Entry names match ignoring case; container elements such as names or numbers
                    // match none of these branches and add nothing.
                    if (stag.equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_NAMES_NAME)) {

                        if (parser.getAttributeCount() > 0) {
                            // The first argument differs for each kind of detail and is always
                            // paired with the matching ContactData constant, as in each branch
                            // below.
                            names.add(new ContactBase(5, label, value, ContactData.CONTACT_DATA_NAMES));
                        }
                    } else if (stag.equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_NUMBERS_NUMBER)) {

                        if (parser.getAttributeCount() > 0) {
                            numbers.add(new ContactBase(1, label, value, ContactData.CONTACT_DATA_PHONE));
                        }
                    } else if (stag.equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_EMAILS_EMAIL)) {

                        if (parser.getAttributeCount() > 0) {
                            emails.add(new ContactBase(2, label, value, ContactData.CONTACT_DATA_EMAIL));
                        }
                    } else if (stag.equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_SOCIALS_SOCIAL)) {

                        if (parser.getAttributeCount() > 0) {
                            socials.add(new ContactBase(6, label, value, ContactData.CONTACT_DATA_SOCIAL));
                        }

                    } else if (stag.equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_MESSENGERS_MESSENGER)) {

                        if (parser.getAttributeCount() > 0) {
                            messengers.add(new ContactBase(4, label, value, ContactData.CONTACT_DATA_MESSENGER));
                        }

                    } else if (stag.equalsIgnoreCase(ContactMessageExtension.CONTACT_EXTENSION_ELEMENT_AVATARS_NAME)) {

                        if (parser.getAttributeCount() > 0) {
                            avatars.add(new ContactBase(7, label, value, ContactData.CONTACT_DATA_AVATAR));
                        }
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    parser.getText();
                }
                // End tags of containers and entries are only logged; the loop moves on to the
                // following event.
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

            LogUtility.debug(TAG,"End document ");

        } catch (Exception e) {
            // Any failure inside the loop, including IOException, is rethrown as
            // XmlPullParserException carrying the parser position and the original cause.
            throw new XmlPullParserException("Unable to parse contact_info element", parser, e);
        }

        // Entries keep their document order within each list.
        return new ContactMessageExtension(names, numbers, emails, socials, messengers, avatars);
    }
}
