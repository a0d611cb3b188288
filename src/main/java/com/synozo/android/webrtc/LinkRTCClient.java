/*
 * Bridges a WebRTC peer connection to Jingle signaling over XMPP through a Participant, which
 * sends and receives the session, transport and source messages. Outgoing offers, answers and most
 * ICE candidates run on one single-thread executor so they go out in submission order; an
 * initiator holds local candidates until its session initiate has been sent, then flushes them.
 * Incoming accepts, candidates and SSRC source changes are passed to CallActivity, and source
 * changes rewrite its remote description. The started, ended, receivedTermination and callStarted
 * flags decide which message hang-up sends and whether a second incoming initiate gets a busy
 * reply.
 */
package com.synozo.android.webrtc;

import android.app.Activity;
import android.content.Context;

import com.synozo.android.activities.CallActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.webrtc.meet.JingleToSdp;
import com.synozo.android.webrtc.meet.Participant;
import com.synozo.android.webrtc.meet.util.MediaSSRCMap;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;

import org.jivesoftware.smack.XMPPConnection;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class LinkRTCClient implements AppRTCClient {

    private static final String TAG = "LinkRTCClient";
    private static final int DEFAULT_PORT = 3478;
    private static final LinkedList<String> iceServerUrls = new LinkedList<String>();
    private static final String PROD_STUN_URL = "stun:stun-prod.example:" + DEFAULT_PORT;
    private static final String DEV_STUN_URL = "stun:stun-dev.example:" + DEFAULT_PORT;

    private CallActivity callActivity;

    /**
     * Filled once by setIceServers in the constructor and handed unchanged to every
     * SignalingParameters built by this client.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

    private enum ConnectionState {NEW, CONNECTED, CLOSED, ERROR}

    private final SignalingEvents events;
    /**
     * Runs one task at a time in submission order, so writes to roomState and offerSdp inside
     * tasks never overlap; once disconnectFromRoomInternal shuts it down, further execute calls
     * are rejected.
     */
    private final ExecutorService executor;

    private boolean initiator;

    private ConnectionState roomState;
    private RoomConnectionParameters connectionParameters;

    private XMPPConnection connection;
    /**
     * Read and written only while holding this object's lock, together with iceCandidateList, so a
     * candidate is either queued before the flush or sent directly after it.
     */
    private boolean offerSent;
    private CopyOnWriteArrayList<IceCandidate> iceCandidateList;
    private Context mContext;

    private boolean started = false;
    /**
     * With started, picks the hang-up message in disconnectFromRoomInternal; started wins when
     * both are true.
     */
    private boolean ended = false;
    private boolean receivedTermination;
    private ReasonPacketExtension reason;

    private Participant participant;

    public SessionDescription getOfferSdp() {
        return offerSdp;
    }

    public void setOfferSdp(SessionDescription offerSdp) {
        this.offerSdp = offerSdp;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    private SessionDescription offerSdp;
    /**
     * Set by the first connect or incoming initiate; afterwards further initiates get a busy reply
     * and remote candidates go straight to the activity.
     */
    private boolean callStarted;


    public LinkRTCClient(SignalingEvents events, Activity activity, boolean initiator,
                         String userId, Context context) {
        this.events = events;
        executor = Executors.newSingleThreadExecutor();
        roomState = ConnectionState.NEW;

        if (activity instanceof CallActivity) {
            callActivity = (CallActivity) activity;
        }
        setIceServers();
        this.initiator = initiator;

        participant = new Participant();
        // Adds the "/iPhone" resource unless the id already contains it, so "bob@host" becomes
        // "bob@host/iPhone" and "bob@host/iPhone" stays as is.
        participant.setOfferJid(!userId.contains("/iPhone") ? userId + "/iPhone" : userId);
        participant.setConnection(XmppClient.getInstance(activity.getApplicationContext()).getXMPPConnection());
        participant.join(this);
        mContext = context;


    }

    // Connects to room - runs on the executor thread.
    private void connectToRoomInternal() {

        callStarted = true;

        roomState = ConnectionState.CONNECTED;

        String userJid = ApplicationStateData.getInstance().getLogin().getUserJid();
        // Sends the initiator flag and offerSdp, which connectToRoom only schedules this for while
        // offerSdp is null.
        SignalingParameters params = new SignalingParameters(iceServers, initiator, userJid, null, null, offerSdp, null);
        events.onConnectedToRoom(params);
    }

    // Disconnects from room and, unless the other side ended the call, notifies it - runs on the executor thread.
    private void disconnectFromRoomInternal() {

        roomState = ConnectionState.CLOSED;
        participant.remove();

        // A termination from the remote side, recorded by disconnectExternal, means nothing is
        // sent back; otherwise a started call is terminated, an ended one declined, and any other
        // one cancelled.
        if (!receivedTermination) {
            if (started)
                participant.terminate(mContext);
            else if (ended) {
                participant.sendDecline(mContext);
            } else {

                participant.sendCancel();
            }
        }


        // Comes after the messages above so they are still sent; tasks queued after this point are
        // refused.
        executor.shutdown();
    }

    @Override
    public void disconnectExternal(ReasonPacketExtension reason, String from) {
        receivedTermination = true;
        this.reason = reason;
        // A missing reason is reported to the activity as SUCCESS.
        callActivity.onCallHangUp(reason != null ? reason.getReason() : Reason.SUCCESS, from);
    }


    // --------------------------------------------------------------------
    // AppRTCClient interface implementation.

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {

        // Only an initiator with no offer yet connects here; a callee connects in
        // respondSessionInitiate once the remote initiate arrives.
        if (initiator) {
            if (offerSdp == null)
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        connectToRoomInternal();
                    }
                });
        }

    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The local offer is kept so later transport-info messages can be sent with it.
                offerSdp = sdp;
                sendMessage("offer", sdp.description, sdp);
            }
        });
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The answer is also stored in offerSdp, because transport-info messages take
                // their session context from that field on both sides.
                offerSdp = sdp;
                sendMessage("answer", sdp.description, sdp);
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        LogUtility.error(TAG, "candidate: " + candidate);

        synchronized (this) {
        // Only the initiator queues, and only until sendMessage sets offerSent; a callee always
        // sends its candidates directly.
        if (initiator && !offerSent) {
            if (iceCandidateList == null) iceCandidateList = new CopyOnWriteArrayList<IceCandidate>();
            iceCandidateList.add(candidate);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Refreshes the session id if this candidate text carries an "o=" line; plain
                    // candidate lines leave it unchanged.
                    setSid(candidate.sdp);
                    participant.sendTransportInfo(candidate, offerSdp);
                }
            });
        }
        }

    }

    @Override
    public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (roomState != ConnectionState.CONNECTED) {
                }
            }
        });
    }

    @Override
    public void disconnectFromRoom() {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectFromRoomInternal();

            }
        });
    }

    // --------------------------------------------------------------------
    // Helper functions.
    private void reportError(final String errorMessage) {
        LogUtility.error(TAG, errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first error reaches events; later ones are logged and then dropped.
                if (roomState != ConnectionState.ERROR) {
                    roomState = ConnectionState.ERROR;
                    events.onChannelError(errorMessage);
                }
            }
        });
    }

    // Sends the session initiate followed by any queued ICE candidates.
    private void sendMessage(final String type, final String message, final SessionDescription sdp) {
        // Posted as its own task, so it runs after anything already queued; type and message are
        // used only in the log line.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtility.debug(TAG, "Type :: " + type + " Message LL " + message);
                // The session id must be taken from the SDP before the initiate is sent, so the
                // initiate and the flushed candidates carry the same id.
                setSid(sdp.description);
                participant.sendSessionInitiate(sdp);
                // Holds the same lock as sendLocalIceCandidate, so no candidate can be added to
                // the queue after this flush has read it.
                synchronized (LinkRTCClient.this) {
                if (iceCandidateList != null && iceCandidateList.size() > 0) {
                    for (IceCandidate candidate : iceCandidateList) {
                        setSid(candidate.sdp);
                        participant.sendTransportInfo(candidate, offerSdp);
                    }
                }

                offerSent = true;
                }
            }
        });
    }


    // Takes the session id from the SDP origin line ("o=").
    private void setSid(String sdp) {
        String[] sdpString = sdp.split("o=");
        if (sdpString.length > 1) {
            String sessionId = sdpString[1].split(" ")[1];

            participant.setSid(sessionId);
        }

    }


    @Override
    public void onSessionAccept(SessionDescription description) {

        // Marks the call as answered before handing the remote answer to the activity.
        callActivity.setReceived(true);
        callActivity.onRemoteDescription(description);

    }


    @Override
    public void respondSessionInitiate(SessionDescription sdp) {

        // Any initiate after the first, including one arriving during our own outgoing call, gets
        // a busy reply and changes no state.
        if (callStarted) {
            participant.sendBusy();
            return;
        }
        callStarted = true;

        String userJid = ApplicationStateData.getInstance().getLogin().getUserJid();
        // The remote offer goes in as the description, with initiator false, so this side builds
        // the answer.
        SignalingParameters params = new SignalingParameters(iceServers, false, userJid, null, null, sdp, null);
        events.onConnectedToRoom(params);

    }

    /**
     * Builds callee parameters with empty server and candidate lists instead of the configured
     * iceServers.
     */
    private SignalingParameters prepareSignalingParams(SessionDescription sessionDescription) {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        LinkedList<IceCandidate> iceCandidates = new LinkedList<>();

        return new SignalingParameters(iceServers, false, sessionDescription,
                iceCandidates);
    }


    @Override
    public void onCandidateAdd(IceCandidate candidate) {
        // Before the call starts, candidates are stored in ApplicationStateData under the current
        // sid to be picked up later; afterwards they go straight to the activity.
        if (callStarted) {
            callActivity.onRemoteIceCandidate(candidate);
        } else {
            ApplicationStateData.getInstance().setIceCandidate(participant.getSid(), candidate);
        }

    }


    @Override
    public void onSourceAdd(MediaSSRCMap mediaSSRCMap) {

        // Merges the announced SSRCs into the activity's current remote description and installs
        // the result in its place.
        SessionDescription offer = JingleToSdp.addSSRCs(callActivity.getRemoteDescription(), mediaSSRCMap);
        LogUtility.info(TAG, "SOURCE ADD OFFER: " + offer.description);
        callActivity.setRemoteDescription( offer);

    }

    @Override
    public void onSourceRemove(MediaSSRCMap mediaSSRCMap) {

        // Removes the announced SSRCs from the current remote description, the reverse of
        // onSourceAdd.
        SessionDescription offer = JingleToSdp.removeSSRCs(callActivity.getRemoteDescription(), mediaSSRCMap);
        LogUtility.info(TAG, "SOURCE REMOVE OFFER: " + offer.description);
        callActivity.setRemoteDescription(offer);

    }

    /**
     * Adds five public STUN servers, then one own server on port 3478 chosen by the configured
     * host.
     */
    private void setIceServers() {
        iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302"));
        iceServers.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19305"));
        iceServers.add(new PeerConnection.IceServer("stun:stun4.l.google.com:19305"));
        // Needs an exact match with the production host name; any other host, including null-free
        // variants in case or spelling, gets the development server.
        if (RenvetoManager.getHostServer().equals("prod-host.example"))
            iceServers.add(new PeerConnection.IceServer(PROD_STUN_URL));
        else iceServers.add(new PeerConnection.IceServer(DEV_STUN_URL));
    }

}
