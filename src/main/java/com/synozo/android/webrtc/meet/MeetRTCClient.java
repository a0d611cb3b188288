/*
 * Adapts the AppRTCClient signalling interface to a Jingle/Colibri conference. Connecting
 * registers parsers for Colibri conference and Jingle IQs and creates a Participant. Local SDP and
 * ICE candidates are then forwarded to that participant as Jingle messages, and an incoming offer
 * is wrapped into SignalingParameters for the CallActivity. Source add and remove events rewrite
 * the activity's current remote description. The participant field is shared state: connectToRoom
 * sets it and disconnect clears it.
 */
package com.synozo.android.webrtc.meet;

import com.synozo.android.activities.CallActivity;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.webrtc.AppRTCClient;
import com.synozo.android.webrtc.meet.util.MediaSSRCMap;

import java.util.LinkedList;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.ColibriIQProvider;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQProvider;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;

import org.jivesoftware.smack.provider.ProviderManager;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class MeetRTCClient implements AppRTCClient {

    private static final String TAG = "MeetRTCClient";
    private final CallActivity callActivity;
    private Participant participant;
    /**
     * Set after the first answer and never reset here, so any later answer is dropped for the life
     * of this client.
     */
    private boolean answerSent;

    public MeetRTCClient(CallActivity callActivity) {
        this.callActivity = callActivity;
    }
    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {

        // Each registration maps an element name and namespace to a parser in Smack's
        // ProviderManager, so incoming Colibri conference and Jingle IQs become packet objects.
        ProviderManager.addIQProvider("conference",
                "http://jitsi.org/protocol/colibri",
                new ColibriIQProvider());

        ProviderManager.addIQProvider("jingle",
                "urn:xmpp:jingle:1",
                new JingleIQProvider());

        participant = new Participant();

        new Thread(new Runnable() {
            @Override
            public void run() {

            }
        }).start();
    }

    /**
     * Builds parameters with no ICE servers and no pre-gathered candidates; initiator is false
     * because the offer comes from the remote side.
     */
    private SignalingParameters prepareSignalingParams(SessionDescription offerSdp) {

        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();

        LinkedList<IceCandidate> iceCandidates = new LinkedList<>();
        boolean initiator = false;

        return new SignalingParameters(iceServers,initiator,offerSdp,iceCandidates);
    }

    @Override
    public void disconnectFromRoom() {

        disconnect();
    }

    @Override
    public void sendOfferSdp(SessionDescription sessionDescription) {

        participant.sendSessionInitiate(sessionDescription);
        LogUtility.error(TAG,"We do not send offer ! - ever!!");
    }

    @Override
    public void sendAnswerSdp(SessionDescription sessionDescription) {
        // Only the first answer goes out as session-accept.
        if (!answerSent)
            participant.sendSessionAccept(sessionDescription);
        answerSent = true;
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {

        // Each candidate is sent in its own transport-info message as soon as it is gathered.
        participant.sendTransportInfo(candidate,null);
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {

    }

    @Override
    public void disconnectExternal(ReasonPacketExtension reason,String from) {

    }

    @Override
    public void respondSessionInitiate(SessionDescription offer) {

        // The remote offer reaches the activity only through these parameters.
        SignalingParameters params = prepareSignalingParams(offer);
        callActivity.onConnectedToRoom(params);
    }

    @Override
    public void onSessionAccept(SessionDescription answer) {

    }

    @Override
    public void onCandidateAdd(IceCandidate iceCandidate) {

    }

    @Override
    public void onSourceAdd(MediaSSRCMap mediaSSRCMap) {

        // SSRCs are merged into whatever remote description the activity holds now, so successive
        // add events build on each other.
        SessionDescription remoteDesc = callActivity.getRemoteDescription();
        SessionDescription addOfferSDP = JingleToSdp.addSSRCs(
                remoteDesc, mediaSSRCMap);
        LogUtility.info(TAG,"SOURCE ADD OFFER: " + addOfferSDP.description);

        callActivity.setRemoteDescription(addOfferSDP);
    }

    @Override
    public void onSourceRemove(MediaSSRCMap mediaSSRCMap) {

        // Mirrors onSourceAdd, stripping the listed SSRCs from the current remote description.
        SessionDescription remoteDesc = callActivity.getRemoteDescription();
        SessionDescription removeOfferSDP = JingleToSdp.removeSSRCs(
                remoteDesc, mediaSSRCMap);
        LogUtility.info(TAG,"SOURCE REMOVE OFFER: " + removeOfferSDP.description);

        callActivity.setRemoteDescription(removeOfferSDP);
    }

    /**
     * After this, the send methods need another connectToRoom, since they use participant
     * directly.
     */
    private void disconnect() {
        if (participant != null) {
            participant = null;
        }
    }

}
