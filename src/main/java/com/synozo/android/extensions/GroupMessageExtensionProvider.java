/*
 * Reads a group_info element into a GroupMessageExtension. Root attributes are read first, while
 * the parser sits on the start tag. An event loop then collects address entries into an ordered
 * JID-to-role map, and takes subject and avatar from the last text seen when their end tags
 * arrive. Parsing stops at the first group_info end tag or at the end of the document, without
 * using initialDepth. Fields absent from the input stay null, so the rebuilt extension omits them
 * when written.
 */
package com.synozo.android.extensions;

import com.synozo.android.utils.LogUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupMessageExtensionProvider extends ExtensionElementProvider {
    private static String TAG = GroupMessageExtensionProvider.class.getSimpleName();

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        LinkedHashMap<String, String> updatedParticipants = new LinkedHashMap<>();
        Map<String, String> attMap = new HashMap<String, String>();
        // Attributes with null values are skipped, so they read as absent below.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeValue(i) != null) {
                attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }
        String type;
        String owner;
        String groupJid;
        String createdDate;
        // Each lookup falls back to null when the attribute is missing, which makes toXML leave
        // that attribute out.
        if (attMap.containsKey(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_TYPE)) {
            type = attMap.get(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_TYPE);
        }else{
            type = null;
        }
        if (attMap.containsKey(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_OWNER)) {
            owner = attMap.get(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_OWNER);
        } else{
            owner = null;
        }
        if (attMap.containsKey(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_CREATED_DATE)) {
            createdDate = attMap.get(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_CREATED_DATE);
        }else{
            createdDate = null;
        }
        if (attMap.containsKey(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_GROUP_JID)) {
            groupJid = attMap.get(GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_GROUP_JID);
        } else{
            groupJid = null;
        }


            // The loop starts on the group_info start tag itself, so the first pass sets
            // insideGroupInfo.
            int eventType = parser.getEventType();
            String tagName = "";
            String text = "";
            String subject = null;
            String avatar = null;

            // Address tags count only after a group_info start tag has been seen.
            boolean insideGroupInfo = false;
            try {
                do {

                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        LogUtility.debug(TAG, "Start document");

                    } else if (eventType == XmlPullParser.START_TAG) {
                        LogUtility.debug(TAG, "Start tag: " + parser.getName());
                        tagName = parser.getName();
                        if (parser.getName().equalsIgnoreCase(GroupMessageExtension.GROUP_EXTENSION_ELEMENT_NAME)) {
                            insideGroupInfo = true;
                        } else if (insideGroupInfo && tagName.equalsIgnoreCase(GroupMessageExtension.GROUP_EXTENSION_ELEMENT_ADDRESS)) {
                            // getAttributeValue with a null namespace matches the attribute in any
                            // namespace. An address without jid is skipped, while a missing role
                            // is stored as null.
                            if (parser.getAttributeCount() > 0) {
                                String addressJid = parser.getAttributeValue(null, "jid");
                                if (addressJid != null) {
                                    updatedParticipants.put(addressJid, parser.getAttributeValue(null, "role"));
                                }
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (parser.getName().equalsIgnoreCase(GroupMessageExtension.GROUP_EXTENSION_ELEMENT_NAME)) {
                            // Breaking here leaves the parser on the group_info end tag and skips
                            // the assignment below.
                            break;
                        }

                        // store the text of the element that just ended
                        if (tagName.equalsIgnoreCase(GroupMessageExtension.GROUP_EXTENSION_ELEMENT_SUBJECT)) {
                            // text is not cleared at a start tag, so an element with no text of
                            // its own takes the text seen before it, such as whitespace between
                            // siblings. tagName also survives end tags, so a further end tag
                            // reassigns subject. For example, subject text Team is stored when the
                            // subject end tag arrives.
                            subject = text;
                        } else if (tagName.equalsIgnoreCase(GroupMessageExtension.GROUP_EXTENSION_ELEMENT_AVATAR)) {

                            avatar = text;
                        }

                        LogUtility.debug(TAG, "End tag: " + parser.getName());
                    } else if (eventType == XmlPullParser.TEXT) {
                        text = parser.getText();
                        LogUtility.debug(TAG, "value: " + parser.getText());
                    }
                    eventType = parser.next();

                } while (eventType != XmlPullParser.END_DOCUMENT);

                LogUtility.debug(TAG, "End document ");

            } catch (Exception e) {
                // Prints the stack trace and rethrows the same exception unchanged; precise
                // rethrow keeps the method's declared throws valid.
                e.printStackTrace();
                throw e;
            }

            // createdDate is set separately because the constructor has no parameter for it. The
            // participant map is handed over as built, and is empty when no address was read.
            GroupMessageExtension extension = new GroupMessageExtension(type, owner, groupJid, updatedParticipants, subject, avatar);
            extension.setCreatedDate(createdDate);


            LogUtility.debug(TAG, GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_TYPE + ": " + type);
            LogUtility.debug(TAG, GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_OWNER + ": " + owner);
            LogUtility.debug(TAG, GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_CREATED_DATE + ": " + createdDate);
            LogUtility.debug(TAG, GroupMessageExtension.GROUP_EXTENSION_ATTRIBUTE_GROUP_JID + ": " + groupJid);
            LogUtility.debug(TAG, "updatedParticpants: " + updatedParticipants);
            LogUtility.debug(TAG, GroupMessageExtension.GROUP_EXTENSION_ELEMENT_SUBJECT + ": " + subject);
            LogUtility.debug(TAG, GroupMessageExtension.GROUP_EXTENSION_ELEMENT_AVATAR + ": " + avatar);

            return extension;
    }
}
