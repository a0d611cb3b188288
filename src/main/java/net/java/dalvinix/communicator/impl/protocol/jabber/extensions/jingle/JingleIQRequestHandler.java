/*
 * Acknowledges incoming requests without reading their content; getType, getElement and
 * getNamespace together tell Smack which IQs to route here.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

/**
 * Answers jingle set requests in urn:xmpp:jingle:1 with an empty result IQ.
 */
public class JingleIQRequestHandler implements IQRequestHandler {
    @Override
    public IQ handleIQRequest(IQ jingleIQ) {
        // The cast requires the request to be a JingleIQ; any other IQ type throws
        // ClassCastException.
        return IQ.createResultIQ((JingleIQ) jingleIQ);
    }

    @Override
    public IQ.Type getType() {
        return IQ.Type.set;
    }

    @Override
    public String getElement() {
        return "jingle";
    }

    @Override
    public Mode getMode() {
        return Mode.async;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:jingle:1";
    }
}
