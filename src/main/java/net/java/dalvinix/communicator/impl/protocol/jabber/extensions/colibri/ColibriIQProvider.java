package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/** Provider of the Colibri conference IQ: nothing reads its fields, so the conference element is kept whole. */
public class ColibriIQProvider extends IQProvider<IQ> {

    @Override
    public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        return new UnparsedIQ(parser.getName(), parser.getNamespace(), PacketParserUtils.parseElement(parser));
    }
}
