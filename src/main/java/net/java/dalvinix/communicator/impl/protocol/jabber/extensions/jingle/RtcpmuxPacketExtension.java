package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** The empty rtcp-mux element of a description or a transport. */
public class RtcpmuxPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "rtcp-mux";

    public RtcpmuxPacketExtension() {
        super(null, ELEMENT_NAME);
    }
}
