package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

/** ICE candidate types (XEP-0176); the constant names are the XML values. */
public enum CandidateType { host, prflx, relay, srflx }
