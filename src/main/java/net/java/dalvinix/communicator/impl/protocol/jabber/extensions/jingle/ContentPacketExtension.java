package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** A jingle content element: creator, name, senders, with a description and a transport as children. */
public class ContentPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "content";

    /** Enum constant names are the XML values. */
    public enum CreatorEnum { initiator, responder }

    public enum SendersEnum { initiator, responder, both, none }

    public ContentPacketExtension() {
        super(null, ELEMENT_NAME);
    }

    public CreatorEnum getCreator() {
        return (CreatorEnum) getAttribute("creator");
    }

    public void setCreator(CreatorEnum creator) {
        setAttribute("creator", creator);
    }

    public String getName() {
        return getAttributeAsString("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public SendersEnum getSenders() {
        return (SendersEnum) getAttribute("senders");
    }

    public void setSenders(SendersEnum senders) {
        setAttribute("senders", senders);
    }
}
