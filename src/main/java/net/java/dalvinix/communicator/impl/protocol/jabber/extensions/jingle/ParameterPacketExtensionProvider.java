/*
 * Builds a ParameterPacketExtension from a parameter element, taking its name and value
 * attributes. Those values sit in instance fields reset at each call while the loop walks child
 * events to the element's end tag. Any child is attached through the provider registered in
 * ProviderManager, with no name-based special cases. Name and value are written onto the extension
 * only after the loop.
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

public class ParameterPacketExtensionProvider extends ExtensionElementProvider{

    private String name;
    private String pValue;
    private int eventType;
    private String elementName;
    private String namespace;
    private boolean done = false;

    private static String TAG = "ParameterPacketExtensionProvider";

    @Override
    public Element parse(XmlPullParser parser, int depth) throws Exception {
        Map attributes = new HashMap();
        // Fields outlive a call, so each parse starts by clearing them.
        done = false;
        name = null;
        pValue = null;
        for (int attributiIndex = 0; attributiIndex < parser.getAttributeCount();
             attributiIndex++) {
            if (parser.getAttributeValue(attributiIndex) != null) {
                attributes.put(parser.getAttributeName(attributiIndex), parser.getAttributeValue(attributiIndex));
            }
        }

        if (attributes.containsKey("name")) {
            name = (String) attributes.get("name");
        }
        if (attributes.containsKey("value")) {
            // The value attribute is held as pValue; for name="x" value="1" the extension later
            // gets name x and value 1.
            pValue = (String) attributes.get("value");
        }
        /**
         * We've already parsed the attribute of the top element. Now lets
         * parse any child elements.
         */
        final ParameterPacketExtension ext = new ParameterPacketExtension();
        while (!done) {
            // For an empty parameter element the first next() already returns its end tag, so the
            // loop ends after one pass.
            eventType = parser.next();
            elementName = parser.getName();
            this.namespace = parser.getNamespace();

            LogUtility.info(TAG, "Will parse " + elementName + " ns=" + namespace);
          
            if (eventType == XmlPullParser.START_TAG) {
                ExtensionElementProvider<ExtensionElement> provider =
                        ProviderManager.getExtensionProvider(elementName, namespace);

                
                if (provider == null) {
                    // Children without a provider are only logged, and their inner events pass
                    // through this loop.
                    LogUtility.info(TAG, "Could not add a provider for element " + elementName + " from namespace " + namespace);
                } else {

                    final ExtensionElement childObject;
                        childObject = provider.parse(parser);
                    if ((namespace != null) && childObject instanceof AbstractPacketExtension) {
                        ((AbstractPacketExtension)  childObject).setNamespace(namespace);
                    }
                    ext.addChildExtension((PacketExtension)  childObject);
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
            LogUtility.info(TAG , "Done parsing " + elementName);
        }

        if (name != null) {
            ext.setName(name);
        }
        // Name and value are applied unconditionally here, so a missing attribute arrives as null.
        ext.setName(name);
        ext.setValue(pValue);

        return ext;
    }
}
