package com.synozo.android.webrtc;

import com.synozo.android.webrtc.meet.util.MediaSSRCMap;

import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * The signalling side of a call: it carries the local SDP and ICE candidates to the peer, and the
 * Jingle session hands the peer's ones back through the on* methods.
 */
public interface AppRTCClient {

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    void disconnectFromRoom();

    /**
     * The peer ended the session; from is its JID.
     */
    void disconnectExternal(ReasonPacketExtension reason, String from);

    void respondSessionInitiate(SessionDescription offer);

    void onSessionAccept(SessionDescription answer);

    void onCandidateAdd(IceCandidate candidate);

    void onSourceAdd(MediaSSRCMap mediaSSRCMap);

    void onSourceRemove(MediaSSRCMap mediaSSRCMap);

    /**
     * A one-to-one call needs nothing here: the client already holds the peer's JID.
     */
    class RoomConnectionParameters {
    }

    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }

        /**
         * The client and room URLs of a web signalling server are not used over XMPP.
         */
        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId,
                                   String wssUrl, String wssPostUrl, SessionDescription offerSdp,
                                   List<IceCandidate> iceCandidates) {
            this(iceServers, initiator, offerSdp, iceCandidates);
        }
    }

    /**
     * What the signalling reports to the call screen.
     */
    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void onChannelClose();

        void onChannelError(String description);
    }
}
