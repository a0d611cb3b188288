/*
 * Converts between Jingle IQ payloads and WebRTC SDP text. toSdp builds a whole description from
 * an IQ's contents, addCandidate turns a transport-info into an IceCandidate, and addSSRCs and
 * removeSSRCs edit an existing SDP line by line using the sources of a MediaSSRCMap. The private
 * helpers share the output format: attribute writes an a= line only when the value is not null,
 * sourceLines writes one a=ssrc line per source parameter, and candidateLine produces the
 * candidate text used both in the SDP and in IceCandidate.
 */
package com.synozo.android.webrtc.meet;

import com.synozo.android.webrtc.meet.util.MediaSSRCMap;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.SourcePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.CandidatePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.DtlsFingerprintPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.IceUdpTransportPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ParameterPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.PayloadTypePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RTPHdrExtPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtcpFbPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtcpmuxPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtpDescriptionPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SourceGroupPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.jinglesdp.JingleUtils;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Jingle RTP sessions (XEP-0166, 0167, 0176, 0294, 0320, 0339) as SDP for the peer connection, and
 * the sources of a source-add or source-remove put into or taken out of an SDP. Numbers that the
 * peer left out are parsed as 0 and are written as not given.
 */
public class JingleToSdp {

    /**
     * The SDP of the contents of a session-initiate (OFFER, the initiator's view) or
     * session-accept (ANSWER, the responder's view); its session id is the Jingle sid.
     */
    public static SessionDescription toSdp(JingleIQ jingleIQ, SessionDescription.Type type) {
        // The session-level lines are written once; each RTP content then adds one media section
        // after them.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(jingleIQ.getSID())
                .append(" 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n");
        for (ContentPacketExtension content : jingleIQ.getContentList()) {
            RtpDescriptionPacketExtension description = JingleUtils.getRtpDescription(content);
            // A content with no RTP description produces no m-line, so m-line positions count only
            // RTP contents.
            if (description == null) {
                continue;
            }
            List<PayloadTypePacketExtension> payloadTypes = description.getChildExtensionsOfType(PayloadTypePacketExtension.class);
            IceUdpTransportPacketExtension transport = content.getFirstChildOfType(IceUdpTransportPacketExtension.class);
            sdp.append("m=").append(JingleUtils.getMediaType(content)).append(" 9 UDP/TLS/RTP/SAVPF");
            for (PayloadTypePacketExtension payloadType : payloadTypes) {
                // The payload ids are listed in the order the description holds them.
                sdp.append(' ').append(payloadType.getId());
            }
            sdp.append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n");
            // rtcp-mux is accepted on either the description or the transport (see below) and is
            // written once.
            boolean rtcpMux = description.getFirstChildOfType(RtcpmuxPacketExtension.class) != null;
            if (transport != null) {
                // attribute skips null values, so a missing ufrag or password just leaves out its
                // line.
                attribute(sdp, "ice-ufrag:", transport.getUfrag());
                attribute(sdp, "ice-pwd:", transport.getPassword());
                DtlsFingerprintPacketExtension fingerprint = transport.getFirstChildOfType(DtlsFingerprintPacketExtension.class);
                if (fingerprint != null) {
                    attribute(sdp, "fingerprint:", fingerprint.getHash() + " " + fingerprint.getFingerprint().trim());
                    attribute(sdp, "setup:", fingerprint.getSetup());
                }
                for (CandidatePacketExtension candidate : transport.getCandidateList()) {
                    // The empty name makes candidateLine's "candidate:..." text the whole
                    // attribute.
                    attribute(sdp, "", candidateLine(candidate));
                }
                rtcpMux |= transport.getFirstChildOfType(RtcpmuxPacketExtension.class) != null;
            }
            attribute(sdp, "mid:", content.getName());
            // JingleUtils turns the content's senders into a direction whose text is the attribute
            // name, such as sendrecv; the flag is true when writing an offer.
            attribute(sdp, "", JingleUtils.getDirection(content, type == SessionDescription.Type.OFFER).toString());
            if (rtcpMux) {
                attribute(sdp, "rtcp-mux", "");
            }
            for (RTPHdrExtPacketExtension extension : description.getChildExtensionsOfType(RTPHdrExtPacketExtension.class)) {
                attribute(sdp, "extmap:", extension.getID() + " " + extension.getURI());
            }
            int ptime = 0;
            int maxptime = 0;
            for (PayloadTypePacketExtension payloadType : payloadTypes) {
                int id = payloadType.getId();
                // For example, id 111, name opus, clockrate 48000 and 2 channels give
                // "a=rtpmap:111 opus/48000/2". A clockrate of 0 or less and a channel count of 1
                // or less are left out.
                attribute(sdp, "rtpmap:", id + " " + payloadType.getName()
                        + (payloadType.getClockrate() > 0 ? "/" + payloadType.getClockrate() : "")
                        + (payloadType.getChannels() > 1 ? "/" + payloadType.getChannels() : ""));
                StringBuilder fmtp = new StringBuilder();
                for (ParameterPacketExtension parameter : payloadType.getChildExtensionsOfType(ParameterPacketExtension.class)) {
                    // Parameters are joined with ";", and a parameter without a name is written
                    // bare; minptime=10 and useinbandfec=1 give "a=fmtp:111
                    // minptime=10;useinbandfec=1".
                    fmtp.append(fmtp.length() > 0 ? ";" : "").append(parameter.getName() == null ? "" : parameter.getName() + "=")
                            .append(parameter.getValue());
                }
                if (fmtp.length() > 0) {
                    attribute(sdp, "fmtp:", id + " " + fmtp);
                }
                for (RtcpFbPacketExtension feedback : payloadType.getChildExtensionsOfType(RtcpFbPacketExtension.class)) {
                    attribute(sdp, "rtcp-fb:", id + " " + feedback.getFeedbackType()
                            + (feedback.getFeedbackSubtype() == null ? "" : " " + feedback.getFeedbackSubtype()));
                }
                // SDP has one ptime and one maxptime per media, so the first positive value across
                // the payload types wins; negative values count as 0.
                ptime = ptime > 0 ? ptime : Math.max(payloadType.getPtime(), 0);
                maxptime = maxptime > 0 ? maxptime : Math.max(payloadType.getMaxptime(), 0);
            }
            if (ptime > 0) {
                attribute(sdp, "ptime:", String.valueOf(ptime));
            }
            if (maxptime > 0) {
                attribute(sdp, "maxptime:", String.valueOf(maxptime));
            }
            for (SourceGroupPacketExtension group : description.getChildExtensionsOfType(SourceGroupPacketExtension.class)) {
                // For example, semantics FID with members 1111 and 2222 give "a=ssrc-group:FID
                // 1111 2222".
                StringBuilder ssrcs = new StringBuilder(group.getSemantics());
                for (SourcePacketExtension source : group.getChildExtensionsOfType(SourcePacketExtension.class)) {
                    ssrcs.append(' ').append(source.getSSRC());
                }
                attribute(sdp, "ssrc-group:", ssrcs.toString());
            }
            // The source lines come last in the media section.
            sourceLines(sdp, description.getChildExtensionsOfType(SourcePacketExtension.class));
        }
        return new SessionDescription(type, sdp.toString());
    }

    /**
     * The first candidate of a transport-info; its m-line index is 1 for a content named video and
     * 0 otherwise (the peer connection finds the m-line by the content name first). Null without a
     * candidate.
     */
    public static IceCandidate addCandidate(JingleIQ jingleIQ) {
        for (ContentPacketExtension content : jingleIQ.getContentList()) {
            IceUdpTransportPacketExtension transport = content.getFirstChildOfType(IceUdpTransportPacketExtension.class);
            if (transport != null && !transport.getCandidateList().isEmpty()) {
                return new IceCandidate(content.getName(), "video".equals(content.getName()) ? 1 : 0,
                        candidateLine(transport.getCandidateList().get(0)));
            }
        }
        return null;
    }

    /**
     * The sdp with the sources of each media added at the end of its m-line.
     */
    public static SessionDescription addSSRCs(SessionDescription sdp, MediaSSRCMap mediaSSRCMap) {
        // Sources for a media are written when the next m= line starts or when the text ends, so
        // they land at the end of the previous media section. The output always uses CRLF line
        // endings.
        StringBuilder result = new StringBuilder();
        String media = null;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                // For the session-level part media is still null, so nothing is added there.
                addSources(result, mediaSSRCMap, media);
                // The media name is the m-line's first token; "m=video 9 ..." gives "video", which
                // must match the map's keys.
                media = line.substring(2).split(" ")[0];
            }
            result.append(line).append("\r\n");
        }
        addSources(result, mediaSSRCMap, media);
        return new SessionDescription(sdp.type, result.toString());
    }

    /**
     * The sdp without the ssrc lines of the given sources.
     */
    public static SessionDescription removeSSRCs(SessionDescription sdp, MediaSSRCMap mediaSSRCMap) {
        // The trailing space in each prefix stops ssrc 12 from matching "a=ssrc:123 ...";
        // a=ssrc-group lines do not match and are kept.
        List<String> removed = new ArrayList<>();
        for (List<SourcePacketExtension> sources : mediaSSRCMap.getMediaSSRCs().values()) {
            for (SourcePacketExtension source : sources) {
                removed.add("a=ssrc:" + source.getSSRC() + " ");
            }
        }
        StringBuilder result = new StringBuilder();
        // The label lets a match in the inner loop skip the whole line.
        lines:
        for (String line : sdp.description.split("\r?\n")) {
            for (String prefix : removed) {
                if (line.startsWith(prefix)) {
                    continue lines;
                }
            }
            result.append(line).append("\r\n");
        }
        return new SessionDescription(sdp.type, result.toString());
    }

    private static void addSources(StringBuilder sdp, MediaSSRCMap mediaSSRCMap, String media) {
        // A media with no entry in the map adds nothing.
        if (media != null && mediaSSRCMap.getMediaSSRCs().containsKey(media)) {
            sourceLines(sdp, mediaSSRCMap.getMediaSSRCs().get(media));
        }
    }

    private static void sourceLines(StringBuilder sdp, List<SourcePacketExtension> sources) {
        for (SourcePacketExtension source : sources) {
            // A source with no parameters writes no line. Source 1234 with parameter cname and
            // value abc gives "a=ssrc:1234 cname:abc"; a null value writes the name alone.
            for (ParameterPacketExtension parameter : source.getChildExtensionsOfType(ParameterPacketExtension.class)) {
                attribute(sdp, "ssrc:", source.getSSRC() + " " + parameter.getName()
                        + (parameter.getValue() == null ? "" : ":" + parameter.getValue()));
            }
        }
    }

    private static String candidateLine(CandidatePacketExtension candidate) {
        // raddr and rport are added only when there is a related address, and a negative
        // generation (not given) is written as 0.
        return "candidate:" + candidate.getFoundation() + " " + candidate.getComponent() + " " + candidate.getProtocol()
                + " " + candidate.getPriority() + " " + candidate.getIP() + " " + candidate.getPort() + " typ "
                + candidate.getType() + (candidate.getRelAddr() == null ? "" : " raddr " + candidate.getRelAddr()
                + " rport " + candidate.getRelPort()) + " generation " + Math.max(candidate.getGeneration(), 0);
    }

    /**
     * An empty value writes the name alone, as for a=rtcp-mux.
     */
    private static void attribute(StringBuilder sdp, String name, String value) {
        if (value != null) {
            sdp.append("a=").append(name).append(value).append("\r\n");
        }
    }
}
