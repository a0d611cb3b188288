/*
 * Gives an rtcp-fb element typed access to its feedback type and subtype, stored under the XML
 * attributes "type" and "subtype": for example type "nack" with subtype "pli", or type "ccm" with
 * subtype "fir".
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** An rtcp-fb element of a payload-type (XEP-0293): feedback type and subtype. */
public class RtcpFbPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "rtcp-fb";
    public static final String NAMESPACE = "urn:xmpp:jingle:apps:rtp:rtcp-fb:0";

    public RtcpFbPacketExtension() {
        super(NAMESPACE, ELEMENT_NAME);
    }

    public String getFeedbackType() {
        return getAttributeAsString("type");
    }

    public void setFeedbackType(String type) {
        setAttribute("type", type);
    }

    public String getFeedbackSubtype() {
        return getAttributeAsString("subtype");
    }

    public void setFeedbackSubtype(String subtype) {
        setAttribute("subtype", subtype);
    }
}
