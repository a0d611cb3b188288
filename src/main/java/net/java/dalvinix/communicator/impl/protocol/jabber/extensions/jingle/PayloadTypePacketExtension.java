/*
 * Exposes a payload-type's attributes through typed accessors, one attribute each, with every
 * number handled as an int.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

/** A payload-type of an RTP description (XEP-0167), with parameter and rtcp-fb children. Absent numbers read as -1. */
public class PayloadTypePacketExtension extends AbstractPacketExtension {

    public static final String ELEMENT_NAME = "payload-type";

    public PayloadTypePacketExtension() {
        super(null, ELEMENT_NAME);
    }

    /**
     * id is the RTP payload type number, e.g. 111. clockrate is in hertz, e.g. 48000. channels is
     * the count of audio channels, e.g. 2. ptime and maxptime are packet durations in
     * milliseconds, e.g. 20.
     */
    public int getId() {
        return getAttributeAsInt("id");
    }

    public void setId(int id) {
        setAttribute("id", id);
    }

    public String getName() {
        return getAttributeAsString("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public int getClockrate() {
        return getAttributeAsInt("clockrate");
    }

    public void setClockrate(int clockrate) {
        setAttribute("clockrate", clockrate);
    }

    public int getChannels() {
        return getAttributeAsInt("channels");
    }

    public void setChannels(int channels) {
        setAttribute("channels", channels);
    }

    public int getPtime() {
        return getAttributeAsInt("ptime");
    }

    public void setPtime(int ptime) {
        setAttribute("ptime", ptime);
    }

    public int getMaxptime() {
        return getAttributeAsInt("maxptime");
    }

    public void setMaxptime(int maxptime) {
        setAttribute("maxptime", maxptime);
    }
}
