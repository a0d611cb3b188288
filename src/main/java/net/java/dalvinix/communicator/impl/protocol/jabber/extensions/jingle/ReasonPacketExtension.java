/*
 * Immutable holder of a reason condition and an optional text. It writes itself as a reason
 * element whose condition is an empty child element.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/** The reason element of a jingle session-terminate: a condition element and an optional text. */
public class ReasonPacketExtension implements ExtensionElement {

    public static final String ELEMENT_NAME = "reason";

    private final Reason reason;
    private final String text;

    public ReasonPacketExtension(Reason reason, String text) {
        this.reason = reason;
        this.text = text;
    }

    public Reason getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return JingleIQ.NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(ELEMENT_NAME);
        // The xmlns is written only when the reason sits outside a jingle element; inside one it
        // inherits the jingle namespace.
        if (!JingleIQ.NAMESPACE.equals(enclosingNamespace)) {
            xml.xmlnsAttribute(JingleIQ.NAMESPACE);
        }
        xml.rightAngleBracket();
        // The condition element's name is the Reason's toString, and optElement leaves out the
        // text element when text is null. For example, BUSY with no text inside a jingle gives
        // <reason><busy/></reason>.
        xml.emptyElement(reason.toString());
        xml.optElement("text", text);
        return xml.closeElement(ELEMENT_NAME);
    }
}
