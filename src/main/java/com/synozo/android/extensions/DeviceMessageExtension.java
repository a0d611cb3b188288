/*
 * Builds a device element in the urn:xmpp:msg:server:logout namespace whose only data is an
 * optional id attribute; DeviceMessageExtensionProvider reads that attribute back into a new
 * instance.
 */
package com.synozo.android.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DeviceMessageExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:msg:server:logout";
    public static final String ELEMENT_NAME = "device";
    /**
     * The provider looks the id up under this name, while toXML writes the same literal id.
     */
    public static final String ATTRIBUTE_ID = "id";

    private static String TAG = DeviceMessageExtension.class.getSimpleName();

    private String elementName = ELEMENT_NAME;
    private String namespace = NAMESPACE;

    private String id;

    public DeviceMessageExtension(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getElementName() {
        return elementName;
    }


    /**
     * The enclosing namespace is ignored and xmlns is always written. A null id is simply left
     * out, giving an empty device element that carries only its namespace.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {

        XmlStringBuilder xml = new XmlStringBuilder();

        xml.halfOpenElement(elementName).xmlnsAttribute(namespace);

        if (id != null) {
            xml.attribute("id", id);
        }

        xml.rightAngleBracket();

        xml.closeElement(elementName);

        return xml;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }
}
