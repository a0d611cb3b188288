/*
 * Builds a SourceGroupPacketExtension from the element the parser is positioned on;
 * RtpDescriptionPacketExtensionProvider dispatches its ssrc-group children here. parse saves the
 * semantics attribute, then reads events until the end tag that matches the packet's element name,
 * attaching each child it parses. Source children are parsed by a new
 * SourcePacketExtensionProvider, and others by their registered provider. The semantics value is
 * set on the packet after the loop.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import com.synozo.android.utils.LogUtility;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.SourcePacketExtension;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class SourceGroupPacketExtensionProvider extends ExtensionElementProvider {
    private static String TAG = SourceGroupPacketExtensionProvider.class.getSimpleName();

	/**
	 * Keeps track of the end of document reach. As we don't know how far into
	 * the document we will travel, we have to use this flag across various
	 * methods.
	 */
	private boolean done = false;
	
	/** Will store semantics attribute*/
    private String semantics;
    
	/**
	 * Per-event loop state, rewritten on each parser.next().
	 */
	private int eventType;
	private String elementName;
	private String namespace;
	
	@Override
    public Element parse(XmlPullParser parser,
		int initialDepth) throws Exception
	{
		Map<String, String> attrs = new HashMap<String, String>();
		
		// Reset so that a reused instance runs its loop again.
		done = false;
		
		// Attributes are read while the parser is still on the start tag; null values are skipped.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
		    if (parser.getAttributeValue(i) != null) {
		        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		    }
		}
	  
	    // semantics is assigned only when the attribute is present.
	    if(attrs.containsKey("semantics"))
	    	semantics = attrs.get("semantics");

	    SourceGroupPacketExtension packet = new SourceGroupPacketExtension();
	    
	    // Sub-Elements
        while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
            
            LogUtility.info(TAG, "Will parse "+elementName+" ns="+namespace);
            
            if(eventType == XmlPullParser.START_TAG) {
            	// Try to find the provider for the current element
            	ExtensionElementProvider<ExtensionElement> provider =
                		ProviderManager.getExtensionProvider(elementName, namespace);
            	
            	// The registry lookup gates every child, source included: a source element reaches
            	// the dedicated provider only when ProviderManager also has a provider for its
            	// name and namespace; otherwise it is logged and not attached.
            	if (null == provider) {
            		LogUtility.info(TAG, "Could not add a provider for element "+elementName
                            +" from namespace "+namespace);
            	}
            	else {
            		ExtensionElement extension = null;

            		// source elements are parsed by the dedicated provider
            		if(elementName.equals("source")) {
            			
            			// A new SourcePacketExtensionProvider is given the current depth as its
            			// initial depth, and its loop state stays separate from this instance's
            			// fields.
            			extension = (SourcePacketExtension)new SourcePacketExtensionProvider()
                		.parse(parser, parser.getDepth());

            		} else { // generic extension
            			
            			extension = provider.parse(parser);

            		}

            		String xmlns = namespace;
            		
            		// A parsed AbstractPacketExtension child takes the namespace of its own start
            		// tag.
            		if(xmlns != null && extension instanceof AbstractPacketExtension)
            		  ((AbstractPacketExtension)extension).setNamespace(xmlns);

        		  
                    packet.addChildExtension((PacketExtension)extension);
            	}
            }
          
            // Ends on the end tag whose name equals the packet's element name; an empty group ends
            // on the first event read.
            if ((eventType == XmlPullParser.END_TAG) &&
                        (parser.getName().equals(packet.getElementName())))
            {
                done = true;
            }
          	    		
    		// Text events are passed to setText on the group packet.
    		if(eventType == XmlPullParser.TEXT) {
      			packet.setText(parser.getText());
      		}
            
            LogUtility.info(TAG, "Done parsing "+elementName);
            
        }
          
    	/** Attributes packing */
    	packet.setSemantics(semantics);
		
		return packet;
	}	
}
