/*
 * Builds a PayloadTypePacketExtension from a payload-type element: its name and numeric
 * attributes, plus rtcp-fb and parameter children. Attribute values live in locals of parse, so
 * nothing carries over between calls. Children are parsed as they appear, rtcp-fb and parameter by
 * new dedicated providers and others by the provider ProviderManager has registered. The attribute
 * values are applied after the payload-type end tag stops the loop.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import com.synozo.android.utils.LogUtility;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class PayloadTypePacketExtensionProvider  extends ExtensionElementProvider {

    private String disposition;
    private String port;
    private String profile;
    private String ssrc;
    private String media;

    private static String TAG = "payloadTypePacketExtensionProvider";

    @Override
    public Element parse(XmlPullParser parser, int depth) throws Exception {
        Map attributes = new HashMap();
        String name = null;
        int channels = 0, clockrate = 0, id = 0, maxpTime = 0, pTime = 0;
        int eventType;
        String elementName;
        String namespace;
        boolean done;
        done = false;
        for (int attributiIndex = 0; attributiIndex < parser.getAttributeCount();
             attributiIndex++) {
            if (parser.getAttributeValue(attributiIndex) != null) {
                attributes.put(parser.getAttributeName(attributiIndex), parser.getAttributeValue(attributiIndex));
            }
        }
        if (attributes.containsKey("name")) {
            name = (String) attributes.get("name");
        }
        if (attributes.containsKey("channels")) {
            channels = Integer.parseInt((String) attributes.get("channels"));
        }
        if (attributes.containsKey("clockrate")) {
            // clockrate="48000" becomes 48000; a non-numeric or out-of-int-range value throws
            // NumberFormatException and ends the parse.
            clockrate = Integer.parseInt((String) attributes.get("clockrate"));
        }
        if (attributes.containsKey("id")) {
            id = Integer.parseInt((String) attributes.get("id"));
        }
        if (attributes.containsKey("maxptime")) {
            maxpTime = Integer.parseInt((String) attributes.get("maxptime"));
        }
        if (attributes.containsKey("ptime")) {
            pTime = Integer.parseInt((String) attributes.get("ptime"));
        }
        /**
         * We've already parsed the attribute of the top element. Now lets
         * parse any child elements.
         */
        final PayloadTypePacketExtension ext = new PayloadTypePacketExtension();
        while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
           
            LogUtility.info(TAG, "Will parse " + elementName + " ns=" + namespace);
           
            if (eventType == XmlPullParser.START_TAG) {
                ExtensionElementProvider<ExtensionElement> provider =
                        ProviderManager.getExtensionProvider(elementName, namespace);

              
                if (provider == null) {
                    LogUtility.info(TAG, "Could not add a provider for element " + elementName + " from namespace " + namespace);
                } else {

                    final ExtensionElement childObject;
                    // rtcp-fb and parameter go to new provider instances, but only once a
                    // registered provider exists for the name and namespace; the provider found
                    // there is then not used.
                    if ( elementName.equals("rtcp-fb") ) {
                        childObject = (RtcpFbPacketExtension) new RtcpFbPacketExtensionProvider().parse(parser, parser.getDepth());
                    }
                    else if ( elementName.equals("parameter") ) {
                        // The parameter provider reads name and value from the start tag the
                        // parser still stands on and returns after the parameter end tag, so the
                        // next pass sees the following sibling.
                        childObject = (ParameterPacketExtension) new ParameterPacketExtensionProvider().parse(parser, parser.getDepth());
                    }
                    else {
                        childObject = provider.parse(parser);
                    }
                    // Overwrites the child's namespace with the one read from its start tag.
                    if ((namespace != null) && childObject instanceof AbstractPacketExtension) {
                        ((AbstractPacketExtension) childObject).setNamespace(namespace);
                    }
                    ext.addChildExtension((PacketExtension)  childObject);
                }

            }
            if (eventType == XmlPullParser.END_TAG) {
                // Nested children have consumed their own end tags, so the first end tag reaching
                // this check with the extension's element name ends the loop.
                if (parser.getName().equals(ext.getElementName())) {
                    done = true;
                }
            }
            if (eventType == XmlPullParser.TEXT) {
                // Called for every TEXT event the loop sees, including text inside children that
                // had no provider.
                ext.setText(parser.getText());
            }
            LogUtility.info(TAG , "Done parsing " + elementName);
        }
        // name is set only when non-null. The numeric values are always set, as 0 if absent from
        // this element.
        if (name != null) {
            ext.setName(name);
        }
        ext.setChannels(channels);
        ext.setClockrate(clockrate);
        ext.setId(id);
        ext.setMaxptime(maxpTime);
        ext.setPtime(pTime);
        return ext;
    }
}
