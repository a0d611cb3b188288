/*
 * Builds and serializes a jingle IQ. The action and session id are fixed at construction; the
 * other attributes, the content list and the reason are set afterwards. getIQChildElementBuilder
 * writes them in a fixed order: attributes first, then each content, then the reason.
 * JingleIQProvider fills the same fields when it parses.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * A jingle IQ (XEP-0166). initiate-time carries the caller's time of a session-initiate in
 * milliseconds, so that a callee woken by a push can tell a stale offer.
 */
public class JingleIQ extends IQ {

    public static final String ELEMENT_NAME = "jingle";
    public static final String NAMESPACE = "urn:xmpp:jingle:1";

    private final JingleAction action;
    private final String sid;
    private String initiator;
    private String responder;
    private String initiateTime;
    private ReasonPacketExtension reason;
    /**
     * Content elements in insertion order. getContentList returns this list itself, so changes a
     * caller makes to it show up in the serialized IQ.
     */
    private final List<ContentPacketExtension> contentList = new ArrayList<ContentPacketExtension>();

    public JingleIQ(JingleAction action, String sid) {
        super(ELEMENT_NAME, NAMESPACE);
        // Every jingle IQ starts as type set, the type jingle requests use; a parser may override
        // it later with setType.
        setType(Type.set);
        this.action = action;
        this.sid = sid;
    }

    public JingleAction getAction() {
        return action;
    }

    public String getSID() {
        return sid;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public String getResponder() {
        return responder;
    }

    public void setResponder(String responder) {
        this.responder = responder;
    }

    public String getInitiateTime() {
        return initiateTime;
    }

    public void setInitiateTime(String initiateTime) {
        this.initiateTime = initiateTime;
    }

    public ReasonPacketExtension getReason() {
        return reason;
    }

    public void setReason(ReasonPacketExtension reason) {
        this.reason = reason;
    }

    public List<ContentPacketExtension> getContentList() {
        return contentList;
    }

    public void addContent(ContentPacketExtension content) {
        contentList.add(content);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // optAttribute skips null values, so unset attributes are left out rather than written
        // empty.
        xml.optAttribute("action", action);
        xml.optAttribute("initiator", initiator);
        xml.optAttribute("responder", responder);
        xml.optAttribute("sid", sid);
        xml.optAttribute("initiate-time", initiateTime);
        // Closes the opening tag; every attribute must be written before this call and every child
        // after it.
        xml.rightAngleBracket();
        for (ContentPacketExtension content : contentList) {
            // Passing the jingle namespace as the enclosing one lets a child in that same
            // namespace leave out its xmlns, as ReasonPacketExtension does.
            xml.append(content.toXML(NAMESPACE));
        }
        if (reason != null) {
            xml.append(reason.toXML(NAMESPACE));
        }
        return xml;
    }
}
