/*
 * Builds a session-initiate from a fixed SDP offer, serialises it to XML and reads it back in two
 * ways. One way is Smack's stanza parser, after the providers that XmppClient registers when its
 * class loads. The other is JingleIQProvider.parsePushIQ over a namespace-aware pull parser. Each
 * result must match the sent IQ's header fields, and JingleToSdp must rebuild exactly the same SDP
 * string. A copy with an unknown child inside one source element checks that this child is
 * ignored.
 */
package com.synozo.android.webrtc.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.synozo.android.connection.XmppClient;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQProvider;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.SessionDescription;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

/** A call's offer as Participant puts it into a session-initiate, through its XML and back into SDP by JingleToSdp. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JingleSdpTest {

    private static final String SID = "7c2a91e0";
    /**
     * Both media sections repeat this block as written, and the first assertion on the XML looks
     * for its ufrag and pwd as attributes of the ice-udp transport element.
     */
    private static final String TRANSPORT = "a=ice-ufrag:Fq3x\r\na=ice-pwd:wVbqGk9a0rZ1xM2nQ8sTe4Lb\r\n"
            + "a=fingerprint:sha-256 4A:AD:B9:B1:3F:82:18:3B:54:02:12:DF:3E:5D:49:6B:19:E5:7C:AB:3E:5D:49:6B:19:E5:7C:AB:3E:5D:49:6B\r\n"
            + "a=setup:actpass\r\n";
    /**
     * Every later check compares whole strings, so line order, CRLF endings and the final CRLF
     * must be exactly what JingleToSdp writes. Any edit here, such as an attribute, a candidate or
     * the FID group, has to survive the trip through Participant and JingleToSdp unchanged.
     */
    private static final String OFFER = "v=0\r\no=- " + SID + " 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n" + TRANSPORT
            + "a=candidate:842163049 1 udp 1677729535 127.0.0.1 50002 typ srflx raddr 127.0.0.1 rport 50001 generation 0\r\n"
            + "a=mid:audio\r\na=sendrecv\r\na=rtcp-mux\r\na=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\na=rtcp-fb:111 transport-cc\r\n"
            + "a=rtpmap:0 PCMU/8000\r\na=ptime:20\r\na=maxptime:60\r\n"
            + "a=ssrc:1001 cname:kS3vQ\r\na=ssrc:1001 msid:stream0 audio0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100 96\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n" + TRANSPORT
            + "a=candidate:1 1 udp 2122260223 127.0.0.1 50004 typ host generation 0\r\n"
            + "a=mid:video\r\na=sendrecv\r\na=rtcp-mux\r\n"
            + "a=rtpmap:100 VP8/90000\r\na=rtcp-fb:100 nack\r\na=rtcp-fb:100 nack pli\r\na=rtcp-fb:100 ccm fir\r\n"
            + "a=rtpmap:96 rtx/90000\r\na=fmtp:96 apt=100\r\n"
            + "a=ssrc-group:FID 2001 2002\r\na=ssrc:2001 cname:kS3vQ\r\na=ssrc:2002 cname:kS3vQ\r\n";

    /**
     * Putting the header fields into one list lets a single assertEquals compare each parse with
     * the sent IQ and report every field that differs.
     */
    private static List<Object> head(JingleIQ iq) {
        return Arrays.asList(iq.getType(), iq.getStanzaId(), iq.getFrom(), iq.getTo(), iq.getAction(), iq.getSID(), iq.getInitiator(), iq.getInitiateTime());
    }

    @Test
    public void anOfferKeepsCodecsSsrcsIceAndFingerprintThroughJingle() throws Exception {
        JingleIQ initiate = new JingleIQ(JingleAction.SESSION_INITIATE, SID);
        initiate.setFrom(JidCreate.from("ann@messaging.example/app"));
        initiate.setTo(JidCreate.from("bob@messaging.example/app"));
        initiate.setInitiator("ann@messaging.example/app");
        initiate.setInitiateTime("1700000000000");
        // Fills the IQ's contents from the offer's media sections; the XML below is taken from the
        // filled IQ.
        Participant.addContents(initiate, OFFER, true);
        String xml = initiate.toXML(null).toString();
        assertTrue(xml, xml.contains("<transport xmlns='urn:xmpp:jingle:transports:ice-udp:1' ufrag='Fq3x' pwd='wVbqGk9a0rZ1xM2nQ8sTe4Lb'>"));

        // as the connection parses it, with the providers XmppClient registers
        Class.forName(XmppClient.class.getName(), true, XmppClient.class.getClassLoader());
        // Getting a JingleIQ back depends on the providers that were registered when XmppClient's
        // class was loaded on the line above.
        JingleIQ received = PacketParserUtils.parseStanza(xml);
        assertEquals(head(initiate), head(received));
        assertEquals(OFFER, JingleToSdp.toSdp(received, SessionDescription.Type.OFFER).description);
        // a source that holds a child no provider knows, as other clients add one
        String withInfo = xml.replaceFirst("(<source [^>]*ssrc='1001'[^>]*>)", "$1<ssrc-info xmlns='http://jitsi.org/jitmeet' owner='ann'/>");
        // Makes sure the regex found the source with ssrc 1001, so that the next assertion really
        // tests a stanza with the extra child.
        assertTrue(withInfo, withInfo.contains("<ssrc-info"));
        assertEquals(OFFER, JingleToSdp.toSdp(PacketParserUtils.parseStanza(withInfo), SessionDescription.Type.OFFER).description);

        // as PushHandler parses the session-initiate that a call push carries
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Turns on namespaces so the parser reports the xmlns declarations that the serialised XML
        // carries.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        // The parser is passed in before any next() call, so it still stands at the start of the
        // document.
        JingleIQ pushed = new JingleIQProvider().parsePushIQ(parser);
        assertEquals(head(initiate), head(pushed));
        // The offer has a sendrecv video section.
        assertTrue(Participant.isVideoEnabled(pushed));
        assertEquals(OFFER, JingleToSdp.toSdp(pushed, SessionDescription.Type.OFFER).description);
    }
}
