/*
 * Holds an RTP description's media, ssrc, profile and port as string attributes; profile and port
 * can be set here but not read back.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** The RTP description of a content (XEP-0167): media and ssrc, with payload-type, rtp-hdrext, source and ssrc-group children. */
public class RtpDescriptionPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "description";
    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:1";

    public RtpDescriptionPacketExtension() {
        super(NAMESPACE, ELEMENT_NAME);
    }

    public String getMedia() {
        return getAttributeAsString("media");
    }

    public void setMedia(String media) {
        setAttribute("media", media);
    }

    /**
     * The ssrc stays a string here, unlike SourcePacketExtension, which parses its ssrc attribute
     * to a long.
     */
    public String getSsrc() {
        return getAttributeAsString("ssrc");
    }

    public void setSsrc(String ssrc) {
        setAttribute("ssrc", ssrc);
    }

    public void setProfile(String profile) {
        setAttribute("profile", profile);
    }

    public void setPort(String port) {
        setAttribute("port", port);
    }
}
