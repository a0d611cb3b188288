/*
 * Models the rtcp-rsize element as an AbstractPacketExtension created with a null namespace and
 * that fixed element name.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** Packet extension for the rtcp-rsize element */
public class RtcpRSizePacketExtension 
	extends 
		AbstractPacketExtension 
{
	public static final String  ELEMENT_NAME = "rtcp-rsize";

	public RtcpRSizePacketExtension() {
		super(null, ELEMENT_NAME);
	}
}
