/*
 * Builds an RtcpmuxPacketExtension from the element the parser is positioned on and returns it
 * once the matching end tag is read. Between start and end, each child start tag is handed to the
 * provider ProviderManager has registered for its name and namespace, and the result is attached
 * as a child. Text events are passed to setText. RtpDescriptionPacketExtensionProvider uses this
 * provider for its rtcp-mux children.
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

public class RtcpmuxPacketExtensionProvider extends ExtensionElementProvider {
    private static String TAG = RtcpmuxPacketExtensionProvider.class.getSimpleName();

	/**
	 * Keeps track of the end of document reach. As we don't know how far into
	 * the document we will travel, we have to use this flag across various
	 * methods.
	 */
	private boolean done = false;
	
	/**
	 * Loop state describing only the most recent parser event.
	 */
	private int eventType;
	private String elementName;
	private String namespace;
	
	private String type;
	private String subtype;

	@Override
    public Element parse(XmlPullParser parser,
		int initialDepth) throws Exception
	{
		Map<String, String> attrs = new HashMap<String, String>();
		// Reset so the loop runs again when the same instance parses a later element.
		done = false;
		
		// Attributes are read before parser.next() moves off the start tag; entries with null
		// values are skipped.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
		    if (parser.getAttributeValue(i) != null) {
		        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		    }
		}
		
	    RtcpmuxPacketExtension packet = new RtcpmuxPacketExtension();

	    // Sub-Elements
	    while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
            
            LogUtility.info(TAG, "Will parse "+elementName+" ns="+namespace);
            
            // Children are resolved through ProviderManager by name and namespace; a child without
            // a registered provider is logged and not attached.
            if(eventType == XmlPullParser.START_TAG) {
            	ExtensionElementProvider<ExtensionElement> provider =
                		ProviderManager.getExtensionProvider(elementName, namespace);

            	if (null == provider) {
            		LogUtility.info(TAG, "Could not add a provider for element "+elementName
                            +" from namespace "+namespace);
            	}
            	else {
            		ExtensionElement extension = provider.parse(parser);
            		
            		String xmlns = namespace;
            		
            		// A parsed AbstractPacketExtension child is given the namespace of its own
            		// start tag.
            		if(xmlns != null && extension instanceof AbstractPacketExtension)
            		  ((AbstractPacketExtension)extension).setNamespace(xmlns);
        		  
                    packet.addChildExtension((PacketExtension)extension);
            	}
            }

            // Stops on the end tag whose name equals the packet's element name, so an empty
            // element ends after one event.
            if ((eventType == XmlPullParser.END_TAG) &&
                        (parser.getName().equals(packet.getElementName())))
            {
                done = true;
            }
      		
    		// Text events are passed to setText on the packet.
    		if(eventType == XmlPullParser.TEXT) {
      			packet.setText(parser.getText());
      		}
            
            LogUtility.info(TAG, "Done parsing "+elementName);
        }
	return packet;
	}	
}
