/*
 * Builds a DtlsFingerprintPacketExtension from a fingerprint element, whose text content becomes
 * the fingerprint value. The hash and setup attributes go into instance fields that are reset at
 * the start of each call. Child start tags are resolved through ProviderManager, and the loop ends
 * at the first end tag named like the extension's element. Hash and setup are written onto the
 * extension only after that end tag.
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

public class DtlsFingerprintPacketExtensionProvider extends ExtensionElementProvider {

    private String hash;
    private String setup;
    private int eventType;
    private String elementName;
    private String namespace;
    private boolean done = false;
    private static String TAG = "DtlsFingerprintPacketExtension";

    @Override
    public Element parse(XmlPullParser parser, int depth) throws Exception {
        // Raw attribute map keyed by attribute name; only hash and setup are read from it.
        Map attributes = new HashMap();
        // Reset per call so a reused instance does not keep hash or setup from a previous element.
        done = false;
        hash = null;
        setup = null;
        for (int attributiIndex = 0; attributiIndex < parser.getAttributeCount();
             attributiIndex++) {
            if (parser.getAttributeValue(attributiIndex) != null) {
                attributes.put(parser.getAttributeName(attributiIndex), parser.getAttributeValue(attributiIndex));
            }
        }

        // Missing attributes leave the fields null. setSetup and setHash below still run with
        // null.
        if (attributes.containsKey("hash")) {
            hash = (String) attributes.get("hash");
        }
        if (attributes.containsKey("setup")) {
            setup = (String) attributes.get("setup");
        }
        /**
         * We've already parsed the attribute of the top element. Now lets
         * parse any child elements.
         */
        final DtlsFingerprintPacketExtension ext = new DtlsFingerprintPacketExtension();
        while (!done) {
            eventType = parser.next();
            // getName returns null for TEXT events, which the log line prints as null.
            elementName = parser.getName();
            this.namespace = parser.getNamespace();
          
           LogUtility.info(TAG, "Will parse " + elementName + " ns=" + namespace);
          
            // Child elements are still looked up and attached, even though the fingerprint value
            // itself comes from text.
            if (eventType == XmlPullParser.START_TAG) {
                ExtensionElementProvider<ExtensionElement> provider =
                        ProviderManager.getExtensionProvider(elementName, namespace);

              
                if (provider == null) {
                    LogUtility.info(TAG, "Could not add a provider for element " + elementName + " from namespace " + namespace);
                } else {

                    final ExtensionElement childObject;
                    if ( elementName.equals("fingerprint") ) {
                        childObject = (RtcpFbPacketExtension) new RtcpFbPacketExtensionProvider().parse(parser, parser.getDepth());
                    }else {
                        childObject = provider.parse(parser);
                    }
                    if ((namespace != null) && childObject instanceof AbstractPacketExtension) {
                        ((AbstractPacketExtension) childObject).setNamespace(namespace);
                    }
                    ext.addChildExtension(( PacketExtension) childObject);
                }

            }
            if (eventType == XmlPullParser.END_TAG) {
                // Ends the loop at the element's own end tag, after the text event has already
                // been seen.
                if (parser.getName().equals(ext.getElementName())) {
                    done = true;
                }
            }
            // The same text goes into both the generic text and the fingerprint, so for
            // <fingerprint hash="sha-256">AB:CD</fingerprint> both receive AB:CD.
            if (eventType == XmlPullParser.TEXT) {                
                final String value = parser.getText();
                ext.setText(value);
                ext.setFingerprint(value);
            }
            LogUtility.info(TAG, "Done parsing " + elementName);
        }
        ext.setSetup(setup);
        ext.setHash(hash);
        return ext;
    }
}
