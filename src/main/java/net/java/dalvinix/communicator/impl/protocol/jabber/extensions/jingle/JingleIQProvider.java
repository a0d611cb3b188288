/*
 * Turns jingle XML into JingleIQ objects, both from a live connection stream and from a whole push
 * document. The static block registers the child-element providers once, when the class loads.
 * parse reads the jingle attributes, then walks the direct children until the jingle end tag,
 * handing each content to a new ContentPacketExtensionProvider and each reason to parseReason.
 * parsePushIQ scans a document for the first jingle element, parses it with parse and copies in
 * the enclosing iq's addressing.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.SourcePacketExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a jingle IQ: its attributes, content children (through ContentPacketExtensionProvider)
 * and reason. The child providers only descend into elements whose provider is registered, so the
 * ones they look up are registered here, for the connection and the push path alike.
 */
public class JingleIQProvider extends IQProvider<JingleIQ> {

    static {
        // ProviderManager keys a provider by element name and namespace, so each provider matches
        // only in the namespace given here. Parameter and description share the RTP namespace;
        // candidate and rtcp-mux share the ICE-UDP one.
        String rtp = RtpDescriptionPacketExtension.NAMESPACE;
        String ice = IceUdpTransportPacketExtension.NAMESPACE;
        ProviderManager.addExtensionProvider(RtpDescriptionPacketExtension.ELEMENT_NAME, rtp, new RtpDescriptionPacketExtensionProvider());
        ProviderManager.addExtensionProvider(ParameterPacketExtension.ELEMENT_NAME, rtp, new ParameterPacketExtensionProvider());
        ProviderManager.addExtensionProvider(RtcpFbPacketExtension.ELEMENT_NAME, RtcpFbPacketExtension.NAMESPACE, new RtcpFbPacketExtensionProvider());
        ProviderManager.addExtensionProvider(SourcePacketExtension.ELEMENT_NAME, SourcePacketExtension.NAMESPACE, new SourcePacketExtensionProvider());
        ProviderManager.addExtensionProvider(IceUdpTransportPacketExtension.ELEMENT_NAME, ice, new IceUdpTransportPacketExtensionProvider());
        ProviderManager.addExtensionProvider(CandidatePacketExtension.ELEMENT_NAME, ice, new CandidatePacketExtensionProvider());
        ProviderManager.addExtensionProvider(RtcpmuxPacketExtension.ELEMENT_NAME, ice, new RtcpmuxPacketExtensionProvider());
        ProviderManager.addExtensionProvider(DtlsFingerprintPacketExtension.ELEMENT_NAME, DtlsFingerprintPacketExtension.NAMESPACE, new DtlsFingerprintPacketExtensionProvider());
    }

    @Override
    public JingleIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        // The attributes are read while the parser still sits on the jingle start tag, since the
        // first next() moves past them. An unknown action string yields a null action.
        JingleIQ jingleIQ = new JingleIQ(JingleAction.parseString(parser.getAttributeValue("", "action")),
                parser.getAttributeValue("", "sid"));
        jingleIQ.setInitiator(parser.getAttributeValue("", "initiator"));
        jingleIQ.setResponder(parser.getAttributeValue("", "responder"));
        jingleIQ.setInitiateTime(parser.getAttributeValue("", "initiate-time"));
        while (true) {
            int eventType = parser.next();
            // Only direct children are handled. Anything deeper, or an unknown direct child, is
            // passed over event by event because the depth test never matches it.
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == initialDepth + 1) {
                if (ContentPacketExtension.ELEMENT_NAME.equals(parser.getName())) {
                    jingleIQ.addContent((ContentPacketExtension) new ContentPacketExtensionProvider().parse(parser, parser.getDepth()));
                } else if (ReasonPacketExtension.ELEMENT_NAME.equals(parser.getName())) {
                    jingleIQ.setReason(parseReason(parser));
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return jingleIQ;
            }
        }
    }

    /**
     * Called on the reason start tag, whose depth marks where to stop. The name of the condition
     * child becomes the Reason: null if unknown, and the last one wins if there are several. The
     * content of a text child becomes the text.
     */
    private static ReasonPacketExtension parseReason(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        Reason reason = null;
        String text = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                if ("text".equals(parser.getName())) {
                    // nextText consumes the text element up to its end tag, so the loop resumes
                    // after it.
                    text = parser.nextText();
                } else {
                    reason = Reason.parseString(parser.getName());
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return new ReasonPacketExtension(reason, text);
            }
        }
    }

    /**
     * Parses the jingle IQ that a call push carries: the parser is at the start of the document,
     * which holds an iq element with a jingle child (or the jingle element alone). null when there
     * is no jingle element.
     */
    public JingleIQ parsePushIQ(XmlPullParser parser) throws Exception {
        String id = null, from = null, to = null, type = null;
        // Starts from the current event rather than calling next first, so a parser already
        // positioned on the iq or jingle start tag still sees that tag.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            // The iq element's addressing is remembered so it can be copied onto the JingleIQ. A
            // bare jingle document has no iq, which leaves id, from and to unset and the type at
            // set.
            if ("iq".equals(parser.getName())) {
                id = parser.getAttributeValue("", "id");
                from = parser.getAttributeValue("", "from");
                to = parser.getAttributeValue("", "to");
                type = parser.getAttributeValue("", "type");
            } else if (JingleIQ.ELEMENT_NAME.equals(parser.getName())) {
                // Smack's single-argument parse takes the current depth as the initial depth.
                // Example: for <iq id="a1" type="set"><jingle .../></iq>, jingle sits at depth 2,
                // is parsed until its end tag at depth 2, then gets id "a1" and type set.
                JingleIQ jingleIQ = parse(parser);
                if (id != null) {
                    jingleIQ.setStanzaId(id);
                }
                if (from != null) {
                    jingleIQ.setFrom(from);
                }
                if (to != null) {
                    jingleIQ.setTo(to);
                }
                if (type != null) {
                    jingleIQ.setType(IQ.Type.fromString(type));
                }
                return jingleIQ;
            }
        }
        // Reached at END_DOCUMENT when no jingle start tag appeared.
        return null;
    }
}
