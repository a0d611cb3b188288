/*
 * Builds an RtcpRSizePacketExtension from the element the parser is positioned on and returns it
 * once the matching end tag has been read. In between, each child start tag is parsed by the
 * provider ProviderManager has registered for its name and namespace, and the result is attached
 * as a child. Text events are passed to setText. RtpDescriptionPacketExtensionProvider calls this
 * provider for its rtcp-rsize children.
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

public class RtcpRSizePacketExtensionProvider extends ExtensionElementProvider {
    private static String TAG = RtcpRSizePacketExtensionProvider.class.getSimpleName();

	/**
	 * Keeps track of the end of document reach. As we don't know how far into
	 * the document we will travel, we have to use this flag across various
	 * methods.
	 */
	private boolean done = false;
	
	/**
	 * Per-event loop state, rewritten on each parser.next().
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
		// Reset so that a reused instance runs its loop again for the next element.
		done = false;
		
		// Attributes are read before the first parser.next(), while they still belong to the start
		// tag; null values are dropped.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
		    if (parser.getAttributeValue(i) != null) {
		        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		    }
		}
		
		
		RtcpRSizePacketExtension packet = new RtcpRSizePacketExtension();

	    while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
            
            LogUtility.info(TAG, "Will parse "+elementName+" ns="+namespace);
            
            // A child start tag is parsed by the provider registered for its name and namespace;
            // without one it is logged and not attached.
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
            		
            		// A parsed AbstractPacketExtension child takes the namespace from its own
            		// start tag.
            		if(xmlns != null && extension instanceof AbstractPacketExtension)
            		  ((AbstractPacketExtension)extension).setNamespace(xmlns);
        		  
                    packet.addChildExtension((PacketExtension)extension);
            	}
            }

            // Ends on the end tag whose name equals the packet's element name; for an empty
            // element that is the first event read.
            if ((eventType == XmlPullParser.END_TAG) &&
                        (parser.getName().equals(packet.getElementName())))
            {
                done = true;
            }
      		
    		// Text events go to setText, so the packet holds any text found between its tags.
    		if(eventType == XmlPullParser.TEXT) {
      			packet.setText(parser.getText());
      		}
            
            LogUtility.info(TAG, "Done parsing "+elementName);
        }
	return packet;
	}	
}
