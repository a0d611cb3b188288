/*
 * Maps an rtp-hdrext element to typed accessors: id as a string, uri as a java.net.URI object,
 * senders as the content senders enum and attributes as a string.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.net.URI;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** An RTP header extension of a description (XEP-0294): id, uri, senders and attributes. */
public class RTPHdrExtPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "rtp-hdrext";
    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:rtp-hdrext:0";

    public RTPHdrExtPacketExtension() {
        super(NAMESPACE, ELEMENT_NAME);
    }

    public String getID() {
        return getAttributeAsString("id");
    }

    public void setID(String id) {
        setAttribute("id", id);
    }

    /**
     * Returns the stored object cast to URI, so the attribute must have been stored as a URI, as
     * setURI does.
     */
    public URI getURI() {
        return (URI) getAttribute("uri");
    }

    public void setURI(URI uri) {
        setAttribute("uri", uri);
    }

    /**
     * Reuses ContentPacketExtension.SendersEnum, so the direction values are the same four a
     * content has: initiator, responder, both and none.
     */
    public ContentPacketExtension.SendersEnum getSenders() {
        return (ContentPacketExtension.SendersEnum) getAttribute("senders");
    }

    public void setSenders(ContentPacketExtension.SendersEnum senders) {
        setAttribute("senders", senders);
    }

    public String getAttributes() {
        return getAttributeAsString("attributes");
    }

    public void setAttributes(String attributes) {
        setAttribute("attributes", attributes);
    }
}
