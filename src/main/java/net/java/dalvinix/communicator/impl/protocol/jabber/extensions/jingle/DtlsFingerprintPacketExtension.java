/*
 * Models the fingerprint element of a DTLS transport. The fingerprint itself is the element's
 * text, while the hash algorithm and the setup role are attributes.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** The DTLS fingerprint of a transport (XEP-0320): hash and setup attributes, the fingerprint as text. */
public class DtlsFingerprintPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "fingerprint";
    public static final String NAMESPACE = "urn:xmpp:jingle:apps:dtls:0";

    public DtlsFingerprintPacketExtension() {
        super(NAMESPACE, ELEMENT_NAME);
    }

    /**
     * Reads the element text, not an attribute, and setFingerprint replaces that text: for example
     * a colon-separated hex digest under hash "sha-256".
     */
    public String getFingerprint() {
        return getText();
    }

    public void setFingerprint(String fingerprint) {
        setText(fingerprint);
    }

    public String getHash() {
        return getAttributeAsString("hash");
    }

    public void setHash(String hash) {
        setAttribute("hash", hash);
    }

    public String getSetup() {
        return getAttributeAsString("setup");
    }

    public void setSetup(String setup) {
        setAttribute("setup", setup);
    }
}
