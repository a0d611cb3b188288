/*
 * Holds an ICE-UDP transport's credentials as attributes and exposes its candidate children as a
 * typed list; the password is stored under the XML attribute name "pwd".
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** An ICE-UDP transport (XEP-0176): ufrag, pwd, with candidate, fingerprint and rtcp-mux children. */
public class IceUdpTransportPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "transport";
    public static final String NAMESPACE = "urn:xmpp:jingle:transports:ice-udp:1";

    public IceUdpTransportPacketExtension() {
        super(NAMESPACE, ELEMENT_NAME);
    }

    public String getPassword() {
        return getAttributeAsString("pwd");
    }

    public void setPassword(String password) {
        setAttribute("pwd", password);
    }

    public String getUfrag() {
        return getAttributeAsString("ufrag");
    }

    public void setUfrag(String ufrag) {
        setAttribute("ufrag", ufrag);
    }

    /**
     * Write-only: no getter in this class reads "options" back.
     */
    public void setOptions(String options) {
        setAttribute("options", options);
    }

    /** Local and remote candidates, in document order. */
    public List<CandidatePacketExtension> getCandidateList() {
        // Filters the element's child extensions by class, so fingerprint and rtcp-mux children
        // are left out of the list.
        return getChildExtensionsOfType(CandidatePacketExtension.class);
    }
}
