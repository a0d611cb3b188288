/*
 * Builds an RTPHdrExtPacketExtension from the element the XmlPullParser is positioned on, together
 * with its children. parse first copies the start tag's attributes into fields. It then reads
 * events until the end tag that matches the packet's element name, handing each child start tag to
 * the provider registered in ProviderManager for its name and namespace and attaching the result
 * as a child. The saved attributes, id, senders and uri are applied to the packet only after that
 * loop. The done flag and the four attribute fields are reset at the start of each call.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import com.synozo.android.utils.LogUtility;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class RTPHdrExtPacketExtensionProvider extends ExtensionElementProvider {
	private static String TAG = RTPHdrExtPacketExtensionProvider.class.getSimpleName();

	/**
	 * Keeps track of the end of document reach. As we don't know how far into
	 * the document we will travel, we have to use this flag across various
	 * methods.
	 */
	private boolean done = false;
	
	/**
	 * Loop state for the latest parser event, rewritten on every parser.next(), so it only ever
	 * describes the current event.
	 */
	private int eventType;
	private String elementName;
	private String namespace;
	
	private String attributes;
	private String id;
	private ContentPacketExtension.SendersEnum senders;
    private URI uri;
    
    private String name;
    private String pValue;
    

	@Override
    public Element parse(XmlPullParser parser,
		int initialDepth) throws Exception
	{
		Map<String, String> attrs = new HashMap<String, String>();
		// Reset so that a second call on the same instance runs its loop again and does not carry
		// over attribute values from the previous element.
		done = false;
		attributes = null;
		id = null;
		senders = null;
		uri = null;
		
		
		/** Attributes parsing */
		for (int i = 0; i < parser.getAttributeCount(); i++) {
		    if (parser.getAttributeValue(i) != null) {
		        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		    }
		}
		if(attrs.containsKey("attributes"))
            attributes = attrs.get("attributes");
        if(attrs.containsKey("id"))
            id = attrs.get("id");
        if(attrs.containsKey("senders"))
            senders = ContentPacketExtension.SendersEnum.valueOf(attrs.get("senders"));
        if(attrs.containsKey("uri"))
            uri = URI.create(attrs.get("uri"));
		
	    RTPHdrExtPacketExtension packet = new RTPHdrExtPacketExtension();
	
	    // Sub-Elements
        while (!done)
        {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
            
            LogUtility.info(TAG, "Will parse "+elementName+" ns="+namespace);
            
            // Each child start tag goes to the provider registered for its exact name and
            // namespace; a child with no registered provider is logged and not attached.
            if(eventType == XmlPullParser.START_TAG) {
            	// Try to find the provider for the current element
                ExtensionElementProvider<ExtensionElement> provider =
            			ProviderManager.getExtensionProvider(elementName, namespace);

            	if (null == provider) {
            		LogUtility.info(TAG, "Could not add a provider for element "+elementName
                            +" from namespace "+namespace);
            	}
            	else {
            		ExtensionElement extension = provider.parse(parser);
            		
            		String xmlns = namespace;
            		
            		// A parsed child that is an AbstractPacketExtension gets the namespace of its
            		// own start tag, e.g. a child declared in namespace ns gets setNamespace(ns).
            		if(xmlns != null && extension instanceof AbstractPacketExtension)
            		  ((AbstractPacketExtension)extension).setNamespace(xmlns);
        		  
                    packet.addChildExtension((PacketExtension)extension);
            	}
            }

            // The loop ends on the end tag whose name equals the packet's own element name; for an
            // element with no children this is the first event read.
            if ((eventType == XmlPullParser.END_TAG) &&
                        (parser.getName().equals(packet.getElementName())))
            {
                done = true;
            }
      		
    		// Each text event is passed to setText, so text found between the tags reaches the
    		// packet.
    		if(eventType == XmlPullParser.TEXT) {
      			packet.setText(parser.getText());
      		}
            
            LogUtility.info(TAG, "Done parsing "+elementName);
        }
          
    	/** Attributes packing */
            	
		packet.setAttributes(this.attributes);
		packet.setID(this.id);
		packet.setSenders(this.senders);
		packet.setURI(this.uri);

	return packet;
	}	
}
