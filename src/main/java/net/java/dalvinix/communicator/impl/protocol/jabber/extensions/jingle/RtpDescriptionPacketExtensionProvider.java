/*
 * Builds an RtpDescriptionPacketExtension, with its children, from the element the parser is
 * positioned on. parse saves the media, ssrc, profile and port attributes, then reads events until
 * the end tag that matches the packet's element name. Child start tags named payload-type, source,
 * ssrc-group, rtp-hdrext, rtcp-mux or rtcp-rsize each go to a new instance of their dedicated
 * provider. Any other child goes to the provider registered in ProviderManager. The saved
 * attributes are applied after the loop, and only those that were present.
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

public class RtpDescriptionPacketExtensionProvider extends ExtensionElementProvider {
	private static String TAG = RtpDescriptionPacketExtensionProvider.class.getSimpleName();

	/**
	 * Keeps track of the end of document reach. As we don't know how far into
	 * the document we will travel, we have to use this flag across various
	 * methods.
	 */
	private boolean done = false;
    
    /**
     * Attribute values of the current element, reset to null at the start of each parse.
     */
    private String media; 
    private String ssrc; 
    private String profile;
    private String port;
    
    /**
     * Loop state for the latest parser event, overwritten on each iteration.
     */
    private int eventType;
	private String elementName;
	private String namespace;

    private String disposition;
    private String name;
	
	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws  Exception {
       Map<String, String> attrs = new HashMap<String, String>();
		
		done = false;
		media = null;
		ssrc = null;
		profile = null;
		port = null;
		
		// Attributes are copied before parser.next() moves off the start tag; attributes with null
		// values are dropped.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
		    if (parser.getAttributeValue(i) != null) {
		        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		    }
		}
		
	    // Each field is set only from an attribute that was present; e.g. media="audio" with no
	    // port leaves port null.
	    if(attrs.containsKey("media"))
            media = attrs.get("media");
	    if(attrs.containsKey("ssrc"))
            ssrc = attrs.get("ssrc");
	    if(attrs.containsKey("profile"))
            profile = attrs.get("profile");
	    if(attrs.containsKey("port"))
            port = attrs.get("port");

	    RtpDescriptionPacketExtension packet = new RtpDescriptionPacketExtension();

        // Sub-Elements
        while (!done) {
            eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
            
            LogUtility.info(TAG, "Will parse "+elementName+" ns="+namespace);
            
            // The registry lookup is made for every child, but its result is used only when the
            // element name matches none of the dedicated cases below.
            if(eventType == XmlPullParser.START_TAG) {
            	// Try to find the provider for the current element
            	ExtensionElementProvider<ExtensionElement> provider =
            		ProviderManager.getExtensionProvider(elementName, namespace);
            	
            	ExtensionElement extension=null;

        		// Dispatch goes by element name alone, whatever the child's namespace. Each case
        		// creates a new provider and passes the current depth, so the nested parse keeps
        		// its loop state in its own fields and leaves this instance's fields untouched.
        		if(elementName.equals("payload-type")) {
        			
        			extension = (PayloadTypePacketExtension)new PayloadTypePacketExtensionProvider()
            		.parse(parser, parser.getDepth());

        		} else if(elementName.equals("source")) {
        			
        			extension = (SourcePacketExtension)new SourcePacketExtensionProvider()
            		.parse(parser, parser.getDepth());

        		} else if(elementName.equals("ssrc-group")) {
        			
        			extension = (SourceGroupPacketExtension)new SourceGroupPacketExtensionProvider()
            		.parse(parser, parser.getDepth());

        		} else if(elementName.equals("rtp-hdrext")) {
        			
        			extension = (RTPHdrExtPacketExtension)new RTPHdrExtPacketExtensionProvider()
            		.parse(parser, parser.getDepth());

        		} else if(elementName.equals("rtcp-mux")) {
        			
        			extension = (RtcpmuxPacketExtension)new RtcpmuxPacketExtensionProvider()
            		.parse(parser, parser.getDepth());

        		} else if(elementName.equals("rtcp-rsize")) {
        			
        			extension = (RtcpRSizePacketExtension)new RtcpRSizePacketExtensionProvider()
            		.parse(parser, parser.getDepth());

        		} else { // generic extension

        			// An unknown child with no registered provider leaves extension null, and the
        			// check below keeps it out of the packet.
        			if (null == provider) {
        				LogUtility.info(TAG, "Could not add a provider for element "+elementName
                                +" from namespace "+namespace);
                	}
        			else {
        				extension = provider.parse(parser);
        			}
        		}

        		String xmlns = namespace;
        		
        		// A child that is an AbstractPacketExtension takes the namespace of its own start
        		// tag.
        		if(xmlns != null && extension instanceof AbstractPacketExtension)
        		  ((AbstractPacketExtension)extension).setNamespace(xmlns);
    		  
        		if(extension != null)
                    packet.addChildExtension((PacketExtension)extension);
            }
            
            // Stops on the end tag whose name equals the packet's element name.
            if ((eventType == XmlPullParser.END_TAG) &&
                        (parser.getName().equals(packet.getElementName())))
            {
                done = true;
            }
      		
    		// Text events are passed to setText on the description packet.
    		if(eventType == XmlPullParser.TEXT) {
      			packet.setText(parser.getText());
      		}
                
            LogUtility.info(TAG, "Done parsing "+elementName);
        }
	
		// Setters are called only for attributes that were present; e.g. with media="video" and no
		// ssrc, setMedia runs and setSsrc does not.
		if(media != null) 
		  packet.setMedia(media);

		if(profile != null) 
		  packet.setProfile(profile);

		if(port != null) 
		  packet.setPort(port);

		if(ssrc != null) 
		  packet.setSsrc(ssrc);

		return packet;
	}	
}
