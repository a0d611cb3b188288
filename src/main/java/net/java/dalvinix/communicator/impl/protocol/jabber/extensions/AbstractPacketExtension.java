/*
 * Keeps a generic XML element for Smack packet extensions: element name, an optional namespace,
 * attributes, optional text and child extensions, and writes them out with toXML. Attribute values
 * are stored as objects and become strings only when read as text or numbers or when serialized. A
 * null attribute value removes the entry, so every stored value is non-null. Children are found by
 * class through a filter over the list in insertion order. toXML writes xmlns only when the
 * namespace differs from the enclosing one and passes the namespace in effect down to the
 * children.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Base of the Jingle packet extensions: an element with a namespace (null when it inherits the
 * parent's), attributes kept in the order set, text and child extensions.
 */
public abstract class AbstractPacketExtension implements PacketExtension {

    private String namespace;
    private final String elementName;
    private String text;
    /**
     * Insertion order fixes the output order; setting an existing name again replaces its value
     * but keeps its place.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final List<ExtensionElement> childExtensions = new ArrayList<ExtensionElement>();

    protected AbstractPacketExtension(String namespace, String elementName) {
        this.namespace = namespace;
        this.elementName = elementName;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String getAttributeAsString(String name) {
        Object value = attributes.get(name);
        return value == null ? null : value.toString();
    }

    /** -1 when the attribute is absent. */
    public int getAttributeAsInt(String name) {
        Object value = attributes.get(name);
        // A value that is not a decimal integer throws NumberFormatException, and a stored -1
        // cannot be told apart from an absent attribute.
        return value == null ? -1 : Integer.parseInt(value.toString());
    }

    public void addChildExtension(ExtensionElement childExtension) {
        childExtensions.add(childExtension);
    }

    public List<ExtensionElement> getChildExtensions() {
        // The live list is returned, so children added through it are serialized too.
        return childExtensions;
    }

    public <T extends ExtensionElement> List<T> getChildExtensionsOfType(Class<T> type) {
        // A new list on each call; isInstance also matches subclasses of type.
        List<T> result = new ArrayList<T>();
        for (ExtensionElement child : childExtensions) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
        }
        return result;
    }

    public <T extends ExtensionElement> T getFirstChildOfType(Class<T> type) {
        List<T> children = getChildExtensionsOfType(type);
        // Null when no child matches.
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(elementName);
        // Example: namespace "urn:x" inside enclosing "urn:x" writes no xmlns; inside a null or
        // different enclosing namespace it does.
        if (namespace != null && !namespace.equals(enclosingNamespace)) {
            xml.xmlnsAttribute(namespace);
        }
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            xml.attribute(attribute.getKey(), attribute.getValue().toString());
        }
        // With no children and null or empty text the element self-closes.
        if (childExtensions.isEmpty() && (text == null || text.isEmpty())) {
            return xml.closeEmptyElement();
        }
        xml.rightAngleBracket();
        xml.optEscape(text);
        // Children sharing this namespace then omit xmlns; an element without its own namespace
        // passes on the enclosing one.
        String childNamespace = namespace != null ? namespace : enclosingNamespace;
        for (ExtensionElement child : childExtensions) {
            xml.append(child.toXML(childNamespace));
        }
        return xml.closeElement(elementName);
    }
}
