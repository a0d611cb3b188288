/*
 * Represents an ssrc-group with its semantics attribute. It uses the source element's namespace,
 * so the group and its source children share one namespace.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.SourcePacketExtension;

/** An ssrc-group of a description (XEP-0339): semantics, with source children. */
public class SourceGroupPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "ssrc-group";

    public SourceGroupPacketExtension() {
        super(SourcePacketExtension.NAMESPACE, ELEMENT_NAME);
    }

    /**
     * Semantics names how the grouped sources relate, e.g. "FID" for a stream and its
     * retransmission stream.
     */
    public String getSemantics() {
        return getAttributeAsString("semantics");
    }

    public void setSemantics(String semantics) {
        setAttribute("semantics", semantics);
    }
}
