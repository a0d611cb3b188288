// Stand-in for WebRTC's PeerConnection (WebRTC's Android library is native code that can't load on this JVM): the JSEP
// signalling of one connection, with no media. Offers and answers are SDP computed from the local tracks, the
// constraints, the remote description and this connection's own ids (session id, ssrcs, ICE ufrag/pwd) with its
// factory's fingerprint; codecs are opus for audio and VP8 for video. After setLocalDescription it gives one host
// candidate per m-line, a UDP port bound on 127.0.0.1 (the ICE servers are not asked), and ICE goes to CONNECTED once
// both descriptions are set and a remote candidate was added: no connectivity check or packet is sent.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /**
     * Only three callbacks exist here; WebRTC's Observer also reports signalling-state,
     * gathering-state, renegotiation and data-channel events, none of which this stub ever raises.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final SecureRandom random = new SecureRandom();
    /** Per kind: default payload type, rtpmap, rtcp-fb lines, fmtp. */
    private static final Map<String, String[]> CODECS = new HashMap<>();

    static {
        CODECS.put("audio", new String[] {"111", "opus/48000/2", "transport-cc", "minptime=10;useinbandfec=1"});
        CODECS.put("video", new String[] {"96", "VP8/90000", "goog-remb,ccm fir,nack,nack pli", null});
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final String cname = token(16);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<MediaStreamTrack, Long> ssrcs = new HashMap<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private int version = 1;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        for (MediaStreamTrack track : stream.audioTracks) {
            senders.add(new RtpSender(track));
        }
        for (MediaStreamTrack track : stream.videoTracks) {
            senders.add(new RtpSender(track));
        }
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /** An m-line per kind with a local track or asked for by OfferToReceiveAudio/Video. */
    public synchronized void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (String kind : new String[] {"audio", "video"}) {
            MediaStreamTrack track = localTrack(kind);
            boolean receive = track != null;
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equalsIgnoreCase("OfferToReceive" + kind)) {
                    receive = Boolean.parseBoolean(pair.getValue());
                }
            }
            if (track != null || receive) {
                media(sdp, kind, kind, CODECS.get(kind)[0], direction(track != null, receive), "actpass", track);
            }
        }
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /** Answers each remote m-line in order: the remote payload type of the local codec, or rejected (port 0). */
    public synchronized void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            post(() -> sdpObserver.onCreateFailure("No remote description to answer"));
            return;
        }
        StringBuilder sdp = header();
        for (List<String> section : sections(remoteDescription.description)) {
            String kind = section.get(0).substring(2).split(" ")[0];
            String mid = value(section, "a=mid:", kind);
            String remote = direction(section);
            String pt = null;
            for (String line : section) {
                if (CODECS.containsKey(kind) && line.startsWith("a=rtpmap:")
                        && line.substring(line.indexOf(' ') + 1).equalsIgnoreCase(CODECS.get(kind)[1])) {
                    pt = line.substring(9, line.indexOf(' '));
                }
            }
            if (pt == null) {
                sdp.append("m=").append(kind).append(" 0 UDP/TLS/RTP/SAVPF 0\r\na=mid:").append(mid).append("\r\na=inactive\r\n");
                continue;
            }
            MediaStreamTrack track = localTrack(kind);
            boolean send = track != null && (remote.equals("sendrecv") || remote.equals("recvonly"));
            boolean receive = remote.equals("sendrecv") || remote.equals("sendonly");
            media(sdp, kind, mid, pt, direction(send, receive), "active", track);
        }
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    /**
     * Any description is stored and success is always posted, with no check of its type against
     * the signalling state; WebRTC's version instead reports a malformed SDP or an out-of-order
     * description through onSetFailure.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        post(sdpObserver::onSetSuccess);
        if (sockets.isEmpty()) {
            gather();
        }
        checkConnected();
    }

    /** The first remote description with a sending m-line adds the remote stream. */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only a leading v=0 is checked here, whereas WebRTC parses the whole SDP and fails on any
        // malformed or unsupported line; a well-formed but out-of-order description is also
        // accepted here.
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            post(() -> sdpObserver.onSetFailure("Invalid SDP"));
            return;
        }
        boolean first = remoteDescription == null;
        remoteDescription = sdp;
        post(sdpObserver::onSetSuccess);
        if (first) {
            final MediaStream stream = new MediaStream("remote");
            for (List<String> section : sections(sdp.description)) {
                String kind = section.get(0).substring(2).split(" ")[0];
                String direction = direction(section);
                if (direction.equals("sendrecv") || direction.equals("sendonly")) {
                    if (kind.equals("audio")) {
                        stream.addTrack(new AudioTrack(value(section, "a=mid:", kind)));
                    } else if (kind.equals("video")) {
                        stream.addTrack(new VideoTrack(value(section, "a=mid:", kind)));
                    }
                }
            }
            if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) {
                post(() -> observer.onAddStream(stream));
            }
        }
        checkConnected();
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidate line is never parsed, so any string is kept once a remote description exists;
     * WebRTC returns false for a candidate it cannot parse.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate removed : candidates) {
            remoteCandidates.removeIf(candidate -> candidate.sdp.equals(removed.sdp));
        }
        return true;
    }

    /** One googCandidatePair report per local candidate. */
    public synchronized boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final StatsReport[] reports = new StatsReport[sockets.size()];
        String remote = remoteCandidates.isEmpty() ? "" : remoteCandidates.get(0).sdp.split(" ")[4] + ":" + remoteCandidates.get(0).sdp.split(" ")[5];
        for (int i = 0; i < reports.length; i++) {
            reports[i] = new StatsReport("Conn-" + i, "googCandidatePair", System.currentTimeMillis(), new StatsReport.Value[] {
                    new StatsReport.Value("googActiveConnection", String.valueOf(iceState == IceConnectionState.CONNECTED)),
                    new StatsReport.Value("googLocalAddress", "127.0.0.1:" + sockets.get(i).getLocalPort()),
                    new StatsReport.Value("googRemoteAddress", remote)});
        }
        post(() -> statsObserver.onComplete(reports));
        return true;
    }

    public synchronized void dispose() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        setState(IceConnectionState.CLOSED);
    }

    private void gather() {
        List<List<String>> sections = sections(localDescription.description);
        for (int i = 0; i < sections.size(); i++) {
            List<String> section = sections.get(i);
            if (section.get(0).split(" ")[1].equals("0")) {
                continue;
            }
            try {
                DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                sockets.add(socket);
                final IceCandidate candidate = new IceCandidate(value(section, "a=mid:", null), i, "candidate:1 1 udp 2122260223 127.0.0.1 "
                        + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag + " network-id 1");
                post(() -> observer.onIceCandidate(candidate));
            } catch (IOException e) {
                setState(IceConnectionState.FAILED);
                return;
            }
        }
    }

    private void checkConnected() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && !remoteCandidates.isEmpty()) {
            setState(IceConnectionState.CONNECTED);
        }
    }

    private void setState(final IceConnectionState state) {
        iceState = state;
        post(() -> observer.onIceConnectionChange(state));
    }

    private void post(Runnable callback) {
        if (!factory.signalingThread.isShutdown()) {
            factory.signalingThread.execute(callback);
        }
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) {
                return tracks.get(0);
            }
        }
        return null;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS\r\n");
    }

    private void media(StringBuilder sdp, String kind, String mid, String pt, String direction, String setup, MediaStreamTrack track) {
        String[] codec = CODECS.get(kind);
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(pt)
                .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                .append("\r\na=ice-pwd:").append(pwd).append("\r\na=fingerprint:sha-256 ").append(factory.fingerprint)
                .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(mid).append("\r\na=").append(direction)
                .append("\r\na=rtcp-mux\r\na=rtpmap:").append(pt).append(' ').append(codec[1]).append("\r\n");
        for (String feedback : codec[2].split(",")) {
            sdp.append("a=rtcp-fb:").append(pt).append(' ').append(feedback).append("\r\n");
        }
        if (codec[3] != null) {
            sdp.append("a=fmtp:").append(pt).append(' ').append(codec[3]).append("\r\n");
        }
        if (track != null && direction.startsWith("send")) {
            Long ssrc = ssrcs.get(track);
            if (ssrc == null) {
                ssrc = 1 + (long) random.nextInt(Integer.MAX_VALUE);
                ssrcs.put(track, ssrc);
            }
            String stream = "";
            for (MediaStream localStream : localStreams) {
                if (localStream.audioTracks.contains(track) || localStream.videoTracks.contains(track)) {
                    stream = localStream.id;
                }
            }
            sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\na=ssrc:").append(ssrc)
                    .append(" msid:").append(stream).append(' ').append(track.id()).append("\r\n");
        }
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static String direction(List<String> section) {
        for (String line : section) {
            if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    /** The lines of each m-line, the m= line first. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static String value(List<String> section, String prefix, String absent) {
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return absent;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }
}
