/*
 * Builds a ContentPacketExtension from a content element and its children. The creator, senders,
 * name and disposition attributes are read into instance fields, then the loop walks child events
 * until the content end tag. Description and transport children go to freshly created RTP
 * description and ICE-UDP transport providers, and any other child to the provider registered in
 * ProviderManager. Because parse state lives in fields that are reset at the start of each call,
 * an instance carries no values between parses but serves one parse at a time.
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

public class ContentPacketExtensionProvider extends ExtensionElementProvider {

    private ContentPacketExtension.CreatorEnum creator;
    private ContentPacketExtension.SendersEnum senders;
    private String name;
    private String disposition;
    private int eventType;
    private String elementName;
    private String namespace;
    private boolean done = false;
    private static String TAG = "ContentPacketExtensionProvider";

    @Override
    public Element parse(XmlPullParser parser, int depth) throws Exception {
        Map attributes = new HashMap();
        // Resetting here keeps a reused instance from applying a creator, senders or name left
        // over from an earlier element.
        done = false;
        creator = null;
        senders = null;
        name = null;
        disposition = null;
        for (int attributiIndex = 0; attributiIndex < parser.getAttributeCount();
             attributiIndex++) {
            if (parser.getAttributeValue(attributiIndex) != null) {
                attributes.put(parser.getAttributeName(attributiIndex), parser.getAttributeValue(attributiIndex));
            }
        }

        if (attributes.containsKey("creator")) {
            // valueOf needs the attribute text to equal a CreatorEnum constant name exactly; any
            // other text throws IllegalArgumentException and ends the parse.
            creator = ContentPacketExtension.CreatorEnum.valueOf((String) attributes.get("creator"));
        }
        if (attributes.containsKey("senders")) {
            senders = ContentPacketExtension.SendersEnum.valueOf((String) attributes.get("senders"));
        }
        if (attributes.containsKey("name")) {
            name = (String) attributes.get("name");
        }
        if (attributes.containsKey("disposition")) {
            disposition = (String) attributes.get("disposition");
        }
        /**
         * We've already parsed the attribute of the top element. Now lets
         * parse any child elements.
         */
        final ContentPacketExtension ext = new ContentPacketExtension();
        while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            this.namespace = parser.getNamespace();
        
            LogUtility.info(TAG, "Will parse " + elementName + " ns=" + namespace);
        

            if (eventType == XmlPullParser.START_TAG) {
                ExtensionElementProvider<ExtensionElement> provider =
                        ProviderManager.getExtensionProvider(elementName, namespace);

                
                if (provider == null) {
                    LogUtility.info(TAG, "Could not add a provider for element " + elementName + " from namespace " + namespace);
                } else {

                    final ExtensionElement childObject;
                    // These two names are handled by dedicated providers, but only after a
                    // registered provider was found for the name and namespace; with none, this
                    // branch is never reached.
                    if ( elementName.equals("description") ) {
                        // The nested provider runs its own loop until the description end tag and
                        // returns there, leaving this loop to continue with the next sibling.
                        childObject = (RtpDescriptionPacketExtension) new RtpDescriptionPacketExtensionProvider().parse(parser, parser.getDepth());
                    }
                    else if ( elementName.equals("transport") ) {
                        childObject = (IceUdpTransportPacketExtension) new IceUdpTransportPacketExtensionProvider().parse(parser, parser.getDepth());
                    }
                    else {
                        childObject = provider.parse(parser);
                    }
                    if ((namespace != null) && childObject instanceof AbstractPacketExtension) {
                        ((AbstractPacketExtension) childObject).setNamespace(namespace);
                    }
                    ext.addChildExtension((PacketExtension) childObject);
                }

            }
            if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(ext.getElementName())) {
                    done = true;
                }
            }
            if (eventType == XmlPullParser.TEXT) {
                ext.setText(parser.getText());
            }
            LogUtility.info(TAG, "Done parsing " + elementName);
        }

        // Each of creator, name and senders is set only when present, so an absent attribute
        // leaves the extension's own value untouched.
        if (creator != null) {
            ext.setCreator(creator);
        }
        if (name != null) {
            ext.setName(name);
        }
        if (senders != null) {
            ext.setSenders(senders);
        }
        return ext;
    }
}
