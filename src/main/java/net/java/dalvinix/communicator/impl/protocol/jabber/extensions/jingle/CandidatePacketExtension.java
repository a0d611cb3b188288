/*
 * Wraps one candidate element's attributes behind typed getters and setters, each reading or
 * writing a single named attribute. The protected constructor lets a subclass reuse the same
 * attributes under another element name.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** An ICE candidate of a transport (XEP-0176). Absent numbers read as -1. */
public class CandidatePacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "candidate";

    public CandidatePacketExtension() {
        this(ELEMENT_NAME);
    }

    /**
     * Passes a null namespace, so the element carries none of its own;
     * RemoteCandidatePacketExtension calls this with "remote-candidate".
     */
    protected CandidatePacketExtension(String elementName) {
        super(null, elementName);
    }

    public int getComponent() {
        return getAttributeAsInt("component");
    }

    public void setComponent(int component) {
        setAttribute("component", component);
    }

    public String getFoundation() {
        return getAttributeAsString("foundation");
    }

    public void setFoundation(String foundation) {
        setAttribute("foundation", foundation);
    }

    public int getGeneration() {
        return getAttributeAsInt("generation");
    }

    public void setGeneration(int generation) {
        setAttribute("generation", generation);
    }

    public String getID() {
        return getAttributeAsString("id");
    }

    public void setID(String id) {
        setAttribute("id", id);
    }

    public String getIP() {
        return getAttributeAsString("ip");
    }

    public void setIP(String ip) {
        setAttribute("ip", ip);
    }

    public int getNetwork() {
        return getAttributeAsInt("network");
    }

    public void setNetwork(int network) {
        setAttribute("network", network);
    }

    public int getPort() {
        return getAttributeAsInt("port");
    }

    public void setPort(int port) {
        setAttribute("port", port);
    }

    /**
     * Read as a long and parsed here, not through the int helper, because ICE priorities are
     * unsigned 32-bit values that can pass Integer.MAX_VALUE: 2130706431 fits an int, 4294967295
     * does not. An attribute that is not a decimal number makes Long.parseLong throw
     * NumberFormatException.
     */
    public long getPriority() {
        Object priority = getAttribute("priority");
        return priority == null ? -1 : Long.parseLong(priority.toString());
    }

    public void setPriority(long priority) {
        setAttribute("priority", priority);
    }

    public String getProtocol() {
        return getAttributeAsString("protocol");
    }

    public void setProtocol(String protocol) {
        setAttribute("protocol", protocol);
    }

    public String getRelAddr() {
        return getAttributeAsString("rel-addr");
    }

    public void setRelAddr(String relAddr) {
        setAttribute("rel-addr", relAddr);
    }

    public int getRelPort() {
        return getAttributeAsInt("rel-port");
    }

    public void setRelPort(int relPort) {
        setAttribute("rel-port", relPort);
    }

    /**
     * Returns the stored attribute object cast to CandidateType, so the cast succeeds only when
     * the value was stored as the enum, as setType does.
     */
    public CandidateType getType() {
        return (CandidateType) getAttribute("type");
    }

    public void setType(CandidateType type) {
        setAttribute("type", type);
    }
}
