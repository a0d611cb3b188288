/*
 * Describes a group event as a group_info element. type, owner, created_date and group_jid are
 * written as attributes, followed by optional subject text, a list of participant address entries
 * and avatar text. The participant map keeps insertion order, so toXML writes addresses in the
 * order they were added or parsed. GroupMessageExtensionProvider builds instances through the
 * six-argument constructor plus setCreatedDate. The field getters and setters are synchronized;
 * toXML itself is not.
 */
package com.synozo.android.extensions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupMessageExtension implements ExtensionElement {


    public static final String NAMESPACE = "urn:renveto:ext:group";
    public static final String GROUP_EXTENSION_ATTRIBUTE_TYPE = "type";
    public static final String GROUP_EXTENSION_ATTRIBUTE_OWNER = "owner";
    public static final String GROUP_EXTENSION_ATTRIBUTE_CREATED_DATE = "created_date";
    public static final String GROUP_EXTENSION_ATTRIBUTE_GROUP_JID = "group_jid";

    public static final String GROUP_EXTENSION_ATTRIBUTE_JID = "jid";
    public static final String GROUP_EXTENSION_ATTRIBUTE_ROLE = "role";
    public static final String GROUP_EXTENSION_ATTRIBUTE_MIME = "mime";

    public static final String GROUP_EXTENSION_ELEMENT_NAME = "group_info";
    public static final String GROUP_EXTENSION_ELEMENT_SUBJECT = "subject";
    public static final String GROUP_EXTENSION_ELEMENT_UPDATED_PARTICIPANTS = "updated_participants";
    public static final String GROUP_EXTENSION_ELEMENT_ADDRESS = "address";
    public static final String GROUP_EXTENSION_ELEMENT_AVATAR = "avatar";

    /**
     * The tag name and namespace are fixed; no setter changes them.
     */
    private String elementName = GROUP_EXTENSION_ELEMENT_NAME;
    private String namespace = NAMESPACE;
    private String type;
    private String subject;
    private String Owner;
    private String groupJid;
    private String avatar;
    /**
     * Written as the avatar's mime attribute. Nothing in this class reassigns it, so every avatar
     * is labelled image/jpg.
     */
    private String mime = "image/jpg";
    private String createdDate;
    /**
     * Maps each participant JID to its role. A repeated JID replaces the role but keeps the JID's
     * first position.
     */
    private LinkedHashMap<String, String> updatedParticipants;

    private static String TAG = GroupMessageExtension.class.getSimpleName();

    /**
     * Leaves subject, participants, avatar and createdDate null, so toXML writes only the given
     * attributes and no children.
     */
    public GroupMessageExtension(String type, String owner, String groupJid) {
        super();
        this.type = type;
        this.Owner = owner;
        this.groupJid = groupJid;
    }

    /**
     * Stores the participant map as passed rather than a copy.
     */
    public GroupMessageExtension(String type, String owner, String groupJid, LinkedHashMap<String, String> updatedParticipants, String subject, String avatar) {
        super();
        this.type = type;
        this.Owner = owner;
        this.groupJid = groupJid;
        this.updatedParticipants = updatedParticipants;
        this.subject = subject;
        this.avatar = avatar;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(elementName)
                .xmlnsAttribute(namespace);
        // Each attribute is added only when non-null, in the fixed order type, owner,
        // created_date, group_jid.
        if (type != null) {
            xml.attribute(GROUP_EXTENSION_ATTRIBUTE_TYPE, getType());
        }
        if (Owner != null) {
            xml.attribute(GROUP_EXTENSION_ATTRIBUTE_OWNER, getOwner());
        }
        if (createdDate != null) {
            xml.attribute(GROUP_EXTENSION_ATTRIBUTE_CREATED_DATE, getCreatedDate());
        }
        if (groupJid != null) {
            xml.attribute(GROUP_EXTENSION_ATTRIBUTE_GROUP_JID, getGroupJid());
        }
        // Closes the start tag once all attributes are in; every child must be written after this
        // call.
        xml.rightAngleBracket();
        // subject goes out as a plain text child before the participant list.
        if (getSubject() != null) {

            xml.element(GROUP_EXTENSION_ELEMENT_SUBJECT, getSubject());
        }


        // A null or empty map writes no updated_participants element at all. For example,
        // {a@x=member, b@x=admin} writes two address elements, a@x first, each with jid and role
        // attributes and no text.
        if (updatedParticipants != null && updatedParticipants.size() > 0) {
            xml.openElement(GROUP_EXTENSION_ELEMENT_UPDATED_PARTICIPANTS);
            getUpdatedParticpants();
            for (Map.Entry<String, String> entry : updatedParticipants.entrySet()) {
                xml.halfOpenElement(GROUP_EXTENSION_ELEMENT_ADDRESS)
                        .attribute(GROUP_EXTENSION_ATTRIBUTE_JID, entry.getKey())
                        .attribute(GROUP_EXTENSION_ATTRIBUTE_ROLE, entry.getValue())
                        .rightAngleBracket();
                xml.closeElement(GROUP_EXTENSION_ELEMENT_ADDRESS);
            }
            xml.closeElement(GROUP_EXTENSION_ELEMENT_UPDATED_PARTICIPANTS);
        }

        if (getAvatar() != null) {

            // The avatar text is escaped into the element body, with the mime attribute on the
            // start tag. It comes after subject and the participant list.
            xml.halfOpenElement(GROUP_EXTENSION_ELEMENT_AVATAR)
                    .attribute(GROUP_EXTENSION_ATTRIBUTE_MIME, mime)
                    .rightAngleBracket().escape(getAvatar())
                    .closeElement(GROUP_EXTENSION_ELEMENT_AVATAR);
        }
        xml.closeElement(elementName);
        return xml;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public synchronized LinkedHashMap<String, String> getUpdatedParticpants() {
        return updatedParticipants;
    }

    /**
     * Replaces the map reference, so later changes the caller makes show up in the next toXML.
     */
    public synchronized void setUpdatedParticpants(LinkedHashMap<String, String> participants) {
        this.updatedParticipants = participants;
    }


    public synchronized String getSubject() {
        return subject;
    }

    public synchronized void setSubject(String subject) {
        this.subject = subject;
    }

    public synchronized String getType() {
        return type;
    }

    public synchronized void setType(String type) {
        this.type = type;
    }

    public synchronized String getAvatar() {
        return avatar;
    }

    public synchronized void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public synchronized String getOwner() {
        return Owner;
    }

    public synchronized void setOwner(String owner) {
        this.Owner = owner;
    }

    public synchronized String getGroupJid() {
        return groupJid;
    }

    public synchronized void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public synchronized String getCreatedDate() {
        return createdDate;
    }

    /**
     * There is no constructor parameter for the creation date. It must be set here, or the
     * created_date attribute is omitted.
     */
    public synchronized void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
