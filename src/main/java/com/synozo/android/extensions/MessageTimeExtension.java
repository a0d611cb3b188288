/*
 * Carries one message time value as an XMPP stanza extension named time in its own namespace, and
 * turns it into XML when the stanza is sent. The value is held as a double, can be replaced
 * through a setter that takes a long, and toXML writes it as a whole number inside a msgtime child
 * element.
 */
package com.synozo.android.extensions;

import java.util.Locale;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * stanza extension carrying a time stamp for a message
 */

public class MessageTimeExtension implements ExtensionElement {
    public static final String ELEMENT = "time";
    public static final String NAMESPACE = "urn:xmpp:msg:time";
    /**
     * Kept as a double, but toXML writes it without any fraction digits.
     */
    private double time;

    /**
     * @param time the message time
     */
    public MessageTimeExtension(double time) {
        this.time = time;
    }

    /**
     * return the message time
     */
    public double getTime() {
        return time;
    }

    /**
     * The long argument is widened to double, so the fraction of any earlier value is lost.
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * return &lt;time xmlns=""&gt;&lt;msgtime&gt;time&lt;/msgtime&gt;&lt;/time&gt;
     */
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .rightAngleBracket();
        // Locale.US keeps the digits and sign in ASCII, and "%.0f" rounds half up with no decimal
        // point, so 12.5 is written as "13" and 12.4 as "12".
        xml.element("msgtime", String.format(Locale.US, "%.0f", getTime()));
        xml.closeElement(getElementName());
        return xml;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
