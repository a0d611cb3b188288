/*
 * Builds an IceUdpTransportPacketExtension from a transport element. The pwd, ufrag and options
 * attributes are stored in instance fields, reset per call, and then the loop walks the
 * transport's content. Fingerprint, candidate and rtcp-mux children go to new DTLS fingerprint,
 * candidate and rtcp-mux providers, and any other child to the provider registered in
 * ProviderManager. Each child is attached as it is parsed, and the three attribute values are
 * applied once the transport end tag ends the loop.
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

public class IceUdpTransportPacketExtensionProvider extends ExtensionElementProvider {

    private String password;
    private String ufrag;
    private String options;
    private int eventType;
    private String elementName;
    private String namespace;
    private boolean done = false;
    private static String TAG = "IceUdpTransportPacketExtension";

    @Override
    public Element parse(XmlPullParser parser, int depth) throws Exception {
        Map attributes = new HashMap();
        // Clears the previous call's values, since the fields outlive a single parse.
        done = false;
        password = null;
        ufrag = null;
        options = null;
        for (int attributiIndex = 0; attributiIndex < parser.getAttributeCount();
             attributiIndex++) {
            if (parser.getAttributeValue(attributiIndex) != null) {
                attributes.put(parser.getAttributeName(attributiIndex), parser.getAttributeValue(attributiIndex));
            }
        }

        // The pwd attribute is stored as password. Missing attributes leave the fields null, and
        // null still reaches the setters below.
        if (attributes.containsKey("pwd")) {
            password = (String) attributes.get("pwd");
        }
        if (attributes.containsKey("ufrag")) {
            ufrag = (String) attributes.get("ufrag");
        }
        if (attributes.containsKey("options")) {
            options = (String) attributes.get("options");
        }
        /**
         * We've already parsed the attribute of the top element. Now lets
         * parse any child elements.
         */
        final IceUdpTransportPacketExtension ext = new IceUdpTransportPacketExtension();
        while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            this.namespace = parser.getNamespace();
          
            LogUtility.info(TAG, "Will parse " + elementName + " ns=" + namespace);
          
            if (eventType == XmlPullParser.START_TAG) {
                ExtensionElementProvider<ExtensionElement> provider =
                        ProviderManager.getExtensionProvider(elementName, namespace);

                
                // With no registered provider even fingerprint, candidate and rtcp-mux are not
                // parsed as objects; their attributes are lost and their inner events pass through
                // this loop.
                if (provider == null) {
                    LogUtility.info(TAG ,"Could not add a provider for element " + elementName + " from namespace " + namespace);
                } else {

                    final ExtensionElement childObject;
                    if ( elementName.equals("fingerprint") ) {
                        childObject = (DtlsFingerprintPacketExtension) new DtlsFingerprintPacketExtensionProvider().parse(parser, parser.getDepth());
                    }
                    else if ( elementName.equals("candidate") ) {
                        // The candidate provider reads the candidate's attributes itself, because
                        // the parser still stands on its start tag, and returns after the
                        // candidate end tag.
                        childObject = (CandidatePacketExtension) new CandidatePacketExtensionProvider().parse(parser, parser.getDepth());
                    }
                    else if ( elementName.equals("rtcp-mux") ) {
                        childObject = (RtcpmuxPacketExtension) new RtcpmuxPacketExtensionProvider().parse(parser, parser.getDepth());
                    }
                    else {
                        childObject = provider.parse(parser);
                    }
                    // Overwrites the child's namespace with the one read from its start tag, for
                    // AbstractPacketExtension children only.
                    if ((namespace != null) && childObject instanceof AbstractPacketExtension) {
                        ((AbstractPacketExtension) childObject).setNamespace(namespace);
                    }
                    ext.addChildExtension((PacketExtension) childObject);
                }

            }
            if (eventType == XmlPullParser.END_TAG) {
                // Only an end tag named like the transport stops the loop; the end tags of
                // dispatched children are consumed by their own providers.
                if (parser.getName().equals(ext.getElementName())) {
                    done = true;
                }
            }
            if (eventType == XmlPullParser.TEXT) {                
                // Called for every TEXT event the loop sees, whitespace included when the parser
                // reports it.
                ext.setText(parser.getText());
            }
            LogUtility.info(TAG, "Done parsing " + elementName);
        }
        ext.setPassword(password);
        ext.setUfrag(ufrag);
        ext.setOptions(options);
        return ext;
    }
}
