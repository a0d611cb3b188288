/*
 * Builds an RtcpFbPacketExtension from the element the parser is positioned on. parse saves the
 * type and subtype attributes, then reads events until the end tag that matches the packet's
 * element name. Along the way it attaches each child for which ProviderManager has a provider
 * registered, and passes text events to setText. After the loop the saved type and subtype become
 * the feedback type and subtype, each only when it was present.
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

public class RtcpFbPacketExtensionProvider extends ExtensionElementProvider {
    private static String TAG = "RtcpFbPacketExtension";

	/**
	 * Keeps track of the end of document reach. As we don't know how far into
	 * the document we will travel, we have to use this flag across various
	 * methods.
	 */
	private boolean done = false;
	
	/**
	 * Per-event loop state, overwritten on each iteration.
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
		// Reset so the loop runs again when the same provider instance parses another element.
		done = false;
		
		// Attributes are copied while the parser still sits on the start tag; attributes with null
		// values are left out of the map.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
		    if (parser.getAttributeValue(i) != null) {
		        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		    }
		}
		
		// Map.get yields null for an absent attribute, and the checks after the loop treat null as
		// not set; both fields are rewritten on every call.
		type = attrs.get("type");
		subtype = attrs.get("subtype");
		
		RtcpFbPacketExtension packet = new RtcpFbPacketExtension();

	    while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
            
            LogUtility.info(TAG, "Will parse "+elementName+" ns="+namespace);
            
            // Children are looked up by name and namespace; a child with no registered provider is
            // logged and not attached.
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
            		
            		// A parsed child that is an AbstractPacketExtension takes the namespace of its
            		// own start tag.
            		if(xmlns != null && extension instanceof AbstractPacketExtension)
            		  ((AbstractPacketExtension)extension).setNamespace(xmlns);
        		  
                    packet.addChildExtension((PacketExtension)extension);
            	}
            }

            // Parsing stops at the end tag named like the packet's element; an element with no
            // children therefore ends on the first event read.
            if ((eventType == XmlPullParser.END_TAG) &&
                        (parser.getName().equals(packet.getElementName())))
            {
                done = true;
            }
      		
    		if(eventType == XmlPullParser.TEXT) {
      			packet.setText(parser.getText());
      		}
            
            LogUtility.info(TAG, "Done parsing "+elementName);
        }
            	
		// The setters run only for attributes that were present; e.g. with type set and no
		// subtype, only setFeedbackType is called.
		if(type != null) 
		  packet.setFeedbackType(type);

		if(subtype != null) 
		  packet.setFeedbackSubtype(subtype);
			
	return packet;
	}	
}
