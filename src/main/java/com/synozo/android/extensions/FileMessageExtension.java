/*
 * Models a custom extension element as two string maps, one of attributes and one of child element
 * texts, and writes them back out as one flat XML element. FileMessageExtensionProvider fills an
 * instance through setAttributeMap and setMap. Code building one to send can use setAttributeValue
 * and setValue instead, which create the maps on first use. Every map accessor is synchronized on
 * the instance.
 */
package com.synozo.android.extensions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class FileMessageExtension implements ExtensionElement {


    /**
     * The provider stops parsing once it reads the text of FILE_PACKET_ELEMENT_DATA. toXML writes
     * the namespace given to the constructor, not NAMESPACE.
     */
    public static final String NAMESPACE = "urn:renveto:ext:file";
    public static final String FILE_PACKET_ELEMENT_DATA = "data";
    public static final String FILE_PACKET_ELEMENT_FILE_TYPE = "file_type";
    public static final String FILE_PACKET_ELEMENT_CAPTION = "caption";
    public static final String FILE_PACKET_ELEMENT_DURATION = "duration";
    public static final String FILE_PACKET_ELEMENT_ENCRYPTION_KEY = "media_key";

    /**
     * These are the tag name and xmlns that toXML writes. The provider passes the parsed root's
     * own name and namespace.
     */
    private String elementName;
    private String namespace;
    private String value;
    /**
     * Maps each child element name to its text. It stays null until setValue or setMap, and each
     * reader treats null as empty.
     */
    private Map<String,String> map;

    /**
     * Maps attribute names to values. Like map, it stays null until first set.
     */
    private Map<String, String> attributeMap;

    private String data;

    public FileMessageExtension (String elementName,String namespace, String value) {
        super();
        this.elementName = elementName;
        this.namespace = namespace;
        this.value = value;
    }
    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        // Attributes must go in before rightAngleBracket closes the start tag. Their order follows
        // a HashMap snapshot, not insertion or parse order.
        xml.halfOpenElement(elementName).xmlnsAttribute(namespace);
        for(String name: getAttributesNames()) {
            xml.attribute(name,getAttributeValue(name));
        }
        xml.rightAngleBracket();
        // Each entry becomes one flat child with its text, so nesting seen while parsing is not
        // rebuilt.
        for (String key : getNames()) {

            xml.element(key, getValue(key));
        }
        xml.closeElement(elementName);
        return xml;
    }

    @Override
    public String getNamespace(){
        return namespace;
    }
    /**
     * Returns the constructor's value; toXML does not write it.
     */
    public synchronized String getValue() {
        return value;
    }
    public synchronized Collection<String> getNames() {
        if (map == null) {
            return Collections.emptySet();
        }
        // Copying first makes the returned set a snapshot. Later setValue calls leave it
        // unchanged, and it cannot alter map.
        Map<String,String> properties = new HashMap<String,String>(map);
        return Collections.unmodifiableSet(properties.keySet());
    }

    public synchronized String getValue(String name) {
        if (map == null) {
            return null;
        }
        return map.get(name);
    }
    /**
     * Creates the map on first use. A second call with the same name replaces the earlier text.
     */
    public synchronized void setValue(String name, String value) {
        if (map == null) {
            map = new HashMap<String,String>();
        }
        map.put(name, value);
    }




    public synchronized Collection<String> getAttributesNames() {
        if (attributeMap == null) {
            return Collections.emptySet();
        }
        Map<String,String> attr = new HashMap<String,String>(attributeMap);
        return Collections.unmodifiableSet(attr.keySet());
    }
    public synchronized String getAttributeName(String name) {
        if (attributeMap == null) {
            return null;
        }
        return attributeMap.get(name);
    }
    public synchronized String getAttributeValue(String name) {
        if (attributeMap == null) {
            return null;
        }
        return attributeMap.get(name);
    }
    public synchronized void setAttributeValue(String name, String value) {
        if (attributeMap == null) {
            attributeMap = new HashMap<String,String>();
        }
        attributeMap.put(name, value);
    }

    /**
     * Keeps the caller's map itself, so later changes to it show up here. Passing null makes the
     * extension read as having no attributes.
     */
    public synchronized void setAttributeMap(Map<String,String> map) {
        attributeMap = map;
    }
    public synchronized void setMap(Map<String,String> map) {
        this.map = map;
    }

}
