package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** A media source of a description or an ssrc-group (XEP-0339): its ssrc, with parameter children (cname, msid...). */
public class SourcePacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "source";
    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:ssma:0";

    public SourcePacketExtension() {
        super(NAMESPACE, ELEMENT_NAME);
    }

    /** -1 when the source has no ssrc. */
    public long getSSRC() {
        Object ssrc = getAttribute("ssrc");
        return ssrc == null ? -1 : Long.parseLong(ssrc.toString());
    }

    public void setSSRC(long ssrc) {
        setAttribute("ssrc", ssrc);
    }
}
