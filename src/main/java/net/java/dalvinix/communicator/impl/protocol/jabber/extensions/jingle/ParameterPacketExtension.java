/*
 * Wraps a parameter element as a name and value pair, both plain string attributes. The null
 * namespace means the element has none of its own, and JingleIQProvider registers its parser under
 * the RTP description namespace.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** A parameter (name and value) of a payload-type or a source. */
public class ParameterPacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "parameter";

    public ParameterPacketExtension() {
        super(null, ELEMENT_NAME);
    }

    public String getName() {
        return getAttributeAsString("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public String getValue() {
        return getAttributeAsString("value");
    }

    public void setValue(String value) {
        setAttribute("value", value);
    }
}
