package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

/** The remote-candidate element of a transport (XEP-0176): a candidate that the peer chose. */
public class RemoteCandidatePacketExtension extends CandidatePacketExtension {

    public static final String ELEMENT_NAME = "remote-candidate";

    public RemoteCandidatePacketExtension() {
        super(ELEMENT_NAME);
    }
}
