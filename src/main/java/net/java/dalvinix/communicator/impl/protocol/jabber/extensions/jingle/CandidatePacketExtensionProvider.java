/*
 * Turns a candidate element into a CandidatePacketExtension in one pass over the pull parser.
 * Attribute values are gathered into a name-to-value map, converted into typed locals, and held
 * while the loop walks the element's content. Each nested start tag goes to whatever provider
 * ProviderManager has registered for its name and namespace, and the result is attached as a
 * child. The locals are copied onto the extension only after the loop reaches the candidate's own
 * end tag, so the parser must stand on the candidate start tag when parse is called.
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

/**
 * Builds a CandidatePacketExtension from a candidate element: attributes first, then child
 * elements up to the matching end tag. Parse state is kept local to each call, so one instance
 * may parse several elements at the same time.
 */
public class CandidatePacketExtensionProvider extends ExtensionElementProvider {

    private static String TAG = "CandidatePacketExtension";

    @Override
    public Element parse(XmlPullParser parser, int depth) throws Exception {
        // Raw attribute map keyed by attribute name; values stay strings until the conversions
        // below.
        Map attributes = new HashMap();
        int component = 0;
        String foundation = null;
        int generation = 0;
        String id = null;
        String ip = null;
        int network = 0;
        long priority = 0;
        String protocol = null;
        int port = 0;
        CandidateType type = null;
        String tcpType = null;
        String relAddr = null;
        int relPort = 0;
        int eventType;
        String elementName;
        String namespace;
        boolean done = false;
        for (int attributiIndex = 0; attributiIndex < parser.getAttributeCount();
              attributiIndex++) {
            // Attributes whose value comes back null are left out, so containsKey below treats
            // them as absent and the default 0 or null stays.
            if (parser.getAttributeValue(attributiIndex) != null) {
                attributes.put(parser.getAttributeName(attributiIndex), parser.getAttributeValue(attributiIndex));
            }
        }

        // A missing attribute skips the assignment, and the local keeps its initial value of 0 or
        // null.
        if (attributes.containsKey("component")) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, which aborts
            // the whole parse; component="1" gives 1.
            component = Integer.parseInt((String) attributes.get("component"));
        }
        if (attributes.containsKey("foundation")) {
            foundation = (String) attributes.get("foundation");
        }
        if (attributes.containsKey("generation")) {
            generation = Integer.parseInt((String) attributes.get("generation"));
        }
        if (attributes.containsKey("id")) {
            id = (String) attributes.get("id");
        }
        if (attributes.containsKey("ip")) {
            ip = (String) attributes.get("ip");
        }
        if (attributes.containsKey("network")) {
            network = Integer.parseInt((String) attributes.get("network"));
        }
        if (attributes.containsKey("priority")) {
            // Priority is read as a long, so any value up to Long.MAX_VALUE parses without
            // overflow.
            priority = Long.parseLong((String) attributes.get("priority"));
        }
        if (attributes.containsKey("protocol")) {
            protocol = (String) attributes.get("protocol");
        }
        if (attributes.containsKey("port")) {
            port = Integer.parseInt((String) attributes.get("port"));
        }
        if (attributes.containsKey("type")) {
            // valueOf needs the text to match a CandidateType constant name exactly, including
            // case, or it throws IllegalArgumentException.
            type = CandidateType.valueOf((String) attributes.get("type"));
        }
        if (attributes.containsKey("tcptype")) {
            tcpType = (String) attributes.get("tcptype");
        }
        if (attributes.containsKey("rel-port")) {
            relPort = Integer.parseInt((String) attributes.get("rel-port"));
        }
        if (attributes.containsKey("rel-addr")) {
            relAddr = (String) attributes.get("rel-addr");
        }
        /**
         * We've already parsed the attribute of the top element. Now lets
         * parse any child elements.
         */
        final CandidatePacketExtension ext = new CandidatePacketExtension();
        while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
          
            LogUtility.info(TAG, "Will parse " + elementName + " ns=" + namespace);
         

            if (eventType == XmlPullParser.START_TAG) {
                // The provider is chosen by the child's element name and namespace together, so
                // the same name under another namespace may resolve to a different provider or to
                // none.
                ExtensionElementProvider<ExtensionElement> provider =
                        ProviderManager.getExtensionProvider(elementName, namespace);

               
                // Without a registered provider the child is only logged; its content is not
                // skipped, so its inner events run through this same loop.
                if (provider == null) {
                    LogUtility.info(TAG, "Could not add a provider for element " + elementName + " from namespace " + namespace);
                } else {

                    // The child provider advances the parser through the child; because eventType
                    // still holds START_TAG, the end-tag check below is not reached for that child
                    // in this pass.
                    final ExtensionElement childObject = provider.parse(parser);
                    // The namespace read from the stream replaces whatever the child object
                    // carried, but only for AbstractPacketExtension children.
                    if ((namespace != null) && childObject instanceof AbstractPacketExtension) {
                        ((AbstractPacketExtension) childObject).setNamespace(namespace);
                    }
                    ext.addChildExtension((PacketExtension)childObject);
                }

            }
            if (eventType == XmlPullParser.END_TAG) {
                // The loop stops at the first end tag whose name equals the extension's element
                // name, so the attribute values are applied only once the whole element is
                // consumed.
                if (parser.getName().equals(ext.getElementName())) {
                    done = true;
                }
            }
            if (eventType == XmlPullParser.TEXT) {
                // Called for every TEXT event the loop sees, including text inside children that
                // had no provider.
                ext.setText(parser.getText());
            }
            LogUtility.info(TAG, "Done parsing " + elementName);
        }

        // Values are applied after the children, straight from the locals, whether or not the
        // attribute was present.
        ext.setID(id);
        ext.setComponent(component);
        ext.setFoundation(foundation);
        ext.setGeneration(generation);
        ext.setIP(ip);
        ext.setNetwork(network);
        ext.setPort(port);
        ext.setProtocol(protocol);
        ext.setType(type);
        ext.setRelAddr(relAddr);
        ext.setRelPort(relPort);
        ext.setPriority(priority);
        return ext;
    }
}
