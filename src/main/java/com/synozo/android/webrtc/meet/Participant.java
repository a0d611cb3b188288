/*
 * Drives one call's Jingle session on the local side and routes incoming Jingle IQs to whichever
 * call has joined. An instance is set up with setConnection, setOfferJid and setSid and then
 * joined with join(client); its send methods build IQs, often from local SDP through addContents,
 * and send addresses each IQ to offerJid. The static joined list and offers map are shared by all
 * instances and by processPacket. join and processPacket look up peers by bare JID, join adopts
 * the sid of a stored offer from the same peer, and remove drops both entries.
 */
package com.synozo.android.webrtc.meet;

import android.content.Context;

import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.webrtc.AppRTCClient;
import com.synozo.android.webrtc.meet.util.MediaSSRCMap;
import com.synozo.android.xmppservice.WivaMessageService;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.SourcePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.CandidatePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.CandidateType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.DtlsFingerprintPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.IceUdpTransportPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ParameterPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.PayloadTypePacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RTPHdrExtPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtcpFbPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtcpmuxPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RtpDescriptionPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SourceGroupPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.jinglesdp.JingleUtils;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaType;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * This side of a Jingle session with offerJid: it sends the session's IQs, built from the local
 * SDP, and processPacket hands the peer's IQs to the client that joined the session with the
 * peer. A responder to a session-initiate received here keeps the initiator's sid (XEP-0166);
 * otherwise the sid is the session id of the SDP that LinkRTCClient gives.
 */
public class Participant {

    private static final String TAG = "Participant";
    /**
     * The joined participants, newest last; one per peer.
     */
    private static final List<Participant> joined = new CopyOnWriteArrayList<>();
    /**
     * The session-initiates received and not yet ended, by sid.
     */
    private static final Map<String, JingleIQ> offers = new ConcurrentHashMap<>();

    /**
     * Used by sendSessionInitiate, sendSessionAccept, sendTransportInfo, sendCancel and sendBusy;
     * terminate and sendDecline take XmppClient's connection instead.
     */
    private XMPPConnection connection;
    /**
     * Stanzas are sent to this JID as given, while the peer is matched by its bare form, so it
     * must be set before join.
     */
    private String offerJid;
    private String sid;
    /**
     * Set only by join; once it is true, setSid is ignored and the initiator's sid is kept.
     */
    private boolean responder;
    private AppRTCClient client;

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    public void setOfferJid(String offerJid) {
        this.offerJid = offerJid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        if (!responder) {
            this.sid = sid;
        }
    }

    /**
     * From now on the peer's IQs of this session go to client. A session-initiate received from
     * the peer makes this side its responder.
     */
    public void join(AppRTCClient client) {
        this.client = client;
        // The list is copy-on-write, so removing while iterating is allowed; this keeps at most
        // one entry per bare JID.
        for (Participant participant : joined) {
            if (bareJid(participant.offerJid).equals(bareJid(offerJid))) {
                joined.remove(participant);
            }
        }
        // If several stored offers come from this peer, the one the map yields last wins, and the
        // map's order is unspecified.
        for (JingleIQ offer : offers.values()) {
            if (bareJid(offer.getFrom().toString()).equals(bareJid(offerJid))) {
                sid = offer.getSID();
                responder = true;
            }
        }
        // Added after the removal, so this participant is the newest entry.
        joined.add(this);
    }

    public void remove() {
        joined.remove(this);
        // Only a responder's sid is the key of an offers entry.
        if (responder) {
            offers.remove(sid);
        }
    }

    /**
     * A session-initiate for an offer, a session-accept for an answer.
     */
    public void sendSessionInitiate(SessionDescription sdp) {
        // An answer gives a session-accept, the same as sendSessionAccept.
        sendSession(sdp.type == SessionDescription.Type.OFFER ? JingleAction.SESSION_INITIATE : JingleAction.SESSION_ACCEPT, sdp);
    }

    public void sendSessionAccept(SessionDescription sdp) {
        sendSession(JingleAction.SESSION_ACCEPT, sdp);
    }

    /**
     * The candidate in the transport of its content, with the ICE ufrag and pwd of that content
     * in localSdp when given.
     */
    public void sendTransportInfo(IceCandidate candidate, SessionDescription localSdp) {
        JingleIQ jingleIQ = new JingleIQ(JingleAction.TRANSPORT_INFO, sid);
        ContentPacketExtension content = new ContentPacketExtension();
        // Every content is sent with creator initiator, whichever side this is.
        content.setCreator(ContentPacketExtension.CreatorEnum.initiator);
        content.setName(candidate.sdpMid);
        IceUdpTransportPacketExtension transport = new IceUdpTransportPacketExtension();
        if (localSdp != null) {
            // The whole local SDP is parsed into a throwaway IQ only to reach the ufrag and
            // password of each content.
            JingleIQ local = new JingleIQ(null, null);
            addContents(local, localSdp.description, true);
            for (ContentPacketExtension localContent : local.getContentList()) {
                // Content names are the SDP mid, or the media type when there is no mid, as
                // addContents sets them; with no matching content the transport carries no ufrag
                // or password.
                if (localContent.getName().equals(candidate.sdpMid)) {
                    IceUdpTransportPacketExtension localTransport = localContent.getFirstChildOfType(IceUdpTransportPacketExtension.class);
                    transport.setUfrag(localTransport.getUfrag());
                    transport.setPassword(localTransport.getPassword());
                }
            }
        }
        // candidate.sdp is the "candidate:..." text, which candidate() parses after its first
        // colon.
        transport.addChildExtension(candidate(candidate.sdp));
        content.addChildExtension(transport);
        jingleIQ.addContent(content);
        send(jingleIQ, connection);
    }

    public void terminate(Context context) {
        // Sends a session-terminate with reason success over the app-wide connection.
        sendTerminate(Reason.SUCCESS, XmppClient.getInstance(context).getXMPPConnection());
    }

    public void sendDecline(Context context) {
        sendTerminate(Reason.DECLINE, XmppClient.getInstance(context).getXMPPConnection());
    }

    public void sendCancel() {
        // sendCancel and sendBusy use the connection given to setConnection.
        sendTerminate(Reason.CANCEL, connection);
    }

    public void sendBusy() {
        sendTerminate(Reason.BUSY, connection);
    }

    /**
     * True as soon as any content's media type is video; this drives the video flag of the ring
     * and of the missed-call notification.
     */
    public static boolean isVideoEnabled(JingleIQ jingleIQ) {
        for (ContentPacketExtension content : jingleIQ.getContentList()) {
            if (JingleUtils.getMediaType(content) == MediaType.VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Jingle IQ from the server. A session-initiate while a session is joined is answered busy;
     * otherwise it rings (WivaMessageService.DoCall). The other actions go to the client joined with
     * the sender (one call at a time); with none, candidates and the end of the session are kept
     * for the call screen, and an offer that ends unanswered is a missed call.
     */
    public static void processPacket(Context context, Stanza packet) {
        // The caller must pass only Jingle IQs, or the cast fails.
        JingleIQ jingleIQ = (JingleIQ) packet;
        String from = jingleIQ.getFrom().toString();
        String bareFrom = bareJid(from);
        String sid = jingleIQ.getSID();
        Participant participant = null;
        // The last match is used; join keeps at most one entry per bare JID.
        for (Participant joinedParticipant : joined) {
            if (bareJid(joinedParticipant.offerJid).equals(bareFrom)) {
                participant = joinedParticipant;
            }
        }
        // An IQ without an action is ignored.
        if (jingleIQ.getAction() == null) {
            return;
        }
        switch (jingleIQ.getAction()) {
            case SESSION_INITIATE:
                // Any joined call, with any peer, makes a new offer busy. setSid works here
                // because a new Participant is not a responder, so the busy reply carries the
                // offer's sid; this participant is never joined.
                if (!joined.isEmpty()) {
                    Participant busy = new Participant();
                    busy.setConnection(XmppClient.getInstance(context).getXMPPConnection());
                    busy.setOfferJid(from);
                    busy.setSid(sid);
                    busy.sendBusy();
                    return;
                }
                // Stored by sid so that a later join from this peer can adopt the sid, and a
                // terminate can tell that the offer was never answered.
                offers.put(sid, jingleIQ);
                WivaMessageService.DoCall(context, sid, JingleToSdp.toSdp(jingleIQ, SessionDescription.Type.OFFER), bareFrom,
                        false, isVideoEnabled(jingleIQ));
                break;
            case SESSION_ACCEPT:
                if (participant != null) {
                    // The peer's answer, converted as the responder's view.
                    participant.client.onSessionAccept(JingleToSdp.toSdp(jingleIQ, SessionDescription.Type.ANSWER));
                }
                break;
            case TRANSPORT_INFO:
                // Null when no content carries a candidate.
                IceCandidate candidate = JingleToSdp.addCandidate(jingleIQ);
                if (candidate == null) {
                    break;
                }
                if (participant != null) {
                    participant.client.onCandidateAdd(candidate);
                } else {
                    // Kept under the sid in ApplicationStateData until a client joins.
                    ApplicationStateData.getInstance().setIceCandidate(sid, candidate);
                }
                break;
            case SESSION_TERMINATE:
                // The stored offer is dropped whether or not a call has joined. The null check
                // matters because ConcurrentHashMap.remove(null) throws NullPointerException.
                JingleIQ offer = sid == null ? null : offers.remove(sid);
                if (participant != null) {
                    participant.client.disconnectExternal(jingleIQ.getReason(), from);
                } else {
                    // Recorded even when no offer was stored, so a call screen that opens later
                    // can still see that the session ended.
                    ApplicationStateData.getInstance().setSessionTerminate(sid, jingleIQ.getReason());
                    if (offer != null) {
                        // its screen never opened: the next call's screen must not take its offer
                        ApplicationStateData.getInstance().getSdpList().remove(sid);
                        WivaMessageService.sendMissedCallNotification(context, isVideoEnabled(offer), bareFrom);
                    }
                }
                break;
            case SOURCE_ADD:
                if (participant != null) {
                    // The added sources are grouped by media before they reach the client.
                    participant.client.onSourceAdd(MediaSSRCMap.getMapFromContents(jingleIQ.getContentList()));
                }
                break;
            case SOURCE_REMOVE:
                if (participant != null) {
                    participant.client.onSourceRemove(MediaSSRCMap.getMapFromContents(jingleIQ.getContentList()));
                }
                break;
            default:
                // Other actions are only logged.
                LogUtility.info(TAG, "Jingle action not handled: " + jingleIQ.getAction());
        }
    }

    /**
     * One content per m-line of the SDP, named by its mid; senders are read from the SDP's
     * direction as the initiator's or the responder's.
     */
    static void addContents(JingleIQ jingleIQ, String sdp, boolean initiator) {
        String[] lines = sdp.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("m=")) {
                continue;
            }
            // An m-line splits into media type, port, protocol and payload ids; "m=audio 9
            // UDP/TLS/RTP/SAVPF 111 103" gives payload types 111 and 103.
            String[] media = lines[i].substring(2).split(" ");
            ContentPacketExtension content = new ContentPacketExtension();
            content.setCreator(ContentPacketExtension.CreatorEnum.initiator);
            // The name is the media type until a mid attribute renames the content.
            content.setName(media[0]);
            RtpDescriptionPacketExtension description = new RtpDescriptionPacketExtension();
            description.setMedia(media[0]);
            IceUdpTransportPacketExtension transport = new IceUdpTransportPacketExtension();
            DtlsFingerprintPacketExtension fingerprint = null;
            String setup = null;
            // SENDRECV is used when the section has no direction attribute.
            MediaDirection direction = MediaDirection.SENDRECV;
            // Keyed by the id text so an attribute's first word finds its payload type; insertion
            // order keeps the m-line order.
            Map<String, PayloadTypePacketExtension> payloadTypes = new LinkedHashMap<>();
            for (int f = 3; f < media.length; f++) {
                PayloadTypePacketExtension payloadType = new PayloadTypePacketExtension();
                payloadType.setId(Integer.parseInt(media[f]));
                payloadTypes.put(media[f], payloadType);
                description.addChildExtension(payloadType);
            }
            Map<String, SourcePacketExtension> sources = new LinkedHashMap<>();
            // This shares i with the outer loop and reads lines up to the next m= line.
            for (i++; i < lines.length && !lines[i].startsWith("m="); i++) {
                if (!lines[i].startsWith("a=")) {
                    continue;
                }
                // The name is the text before the first colon and the value the rest; "a=rtcp-mux"
                // gives name rtcp-mux and an empty value.
                int colon = lines[i].indexOf(':');
                String name = colon < 0 ? lines[i].substring(2) : lines[i].substring(2, colon);
                String value = colon < 0 ? "" : lines[i].substring(colon + 1);
                String[] words = value.split(" ");
                // Null when the value's first word is not a payload id of this m-line.
                PayloadTypePacketExtension payloadType = payloadTypes.get(words[0]);
                switch (name) {
                    case "mid":
                        content.setName(value);
                        break;
                    case "sendrecv":
                    case "sendonly":
                    case "recvonly":
                    case "inactive":
                        direction = MediaDirection.parseString(name);
                        break;
                    case "ice-ufrag":
                        transport.setUfrag(value);
                        break;
                    case "ice-pwd":
                        transport.setPassword(value);
                        break;
                    case "fingerprint":
                        fingerprint = new DtlsFingerprintPacketExtension();
                        fingerprint.setHash(words[0]);
                        // The value reads "hash fingerprint", so words[0] is the hash algorithm
                        // and words[1] the fingerprint.
                        fingerprint.setFingerprint(words[1]);
                        break;
                    case "setup":
                        // setup is kept apart and applied after the loop, because it may come
                        // before or after the fingerprint line.
                        setup = value;
                        break;
                    case "rtcp-mux":
                        transport.addChildExtension(new RtcpmuxPacketExtension());
                        break;
                    case "candidate":
                        transport.addChildExtension(candidate(lines[i]));
                        break;
                    case "rtpmap":
                        if (payloadType != null) {
                            // "111 opus/48000/2" gives name opus, clockrate 48000 and 2 channels;
                            // the channel count is optional.
                            String[] encoding = words[1].split("/");
                            payloadType.setName(encoding[0]);
                            payloadType.setClockrate(Integer.parseInt(encoding[1]));
                            if (encoding.length > 2) {
                                payloadType.setChannels(Integer.parseInt(encoding[2]));
                            }
                        }
                        break;
                    case "fmtp":
                        if (payloadType != null) {
                            // The payload id is cut off first, so "111 minptime=10;useinbandfec=1"
                            // gives minptime=10 and useinbandfec=1. An item without "=" gets a
                            // null name and the whole item as its value, which toSdp writes back
                            // bare.
                            for (String format : value.substring(words[0].length()).trim().split(";")) {
                                String[] pair = format.split("=", 2);
                                ParameterPacketExtension parameter = new ParameterPacketExtension();
                                parameter.setName(pair.length > 1 ? pair[0].trim() : null);
                                parameter.setValue(pair[pair.length - 1].trim());
                                payloadType.addChildExtension(parameter);
                            }
                        }
                        break;
                    case "rtcp-fb":
                        for (PayloadTypePacketExtension target : payloadTypes.values()) {
                            // "*" adds the feedback to every payload type; otherwise only to the
                            // one whose id matches, and an unlisted id adds nothing.
                            if (target == payloadType || words[0].equals("*")) {
                                RtcpFbPacketExtension feedback = new RtcpFbPacketExtension();
                                feedback.setFeedbackType(words[1]);
                                feedback.setFeedbackSubtype(words.length > 2 ? words[2] : null);
                                target.addChildExtension(feedback);
                            }
                        }
                        break;
                    case "ptime":
                    case "maxptime":
                        for (PayloadTypePacketExtension target : payloadTypes.values()) {
                            // The SDP gives one value per media, so it is set on every payload
                            // type.
                            target.setAttribute(name, Integer.parseInt(value.trim()));
                        }
                        break;
                    case "extmap":
                        RTPHdrExtPacketExtension extension = new RTPHdrExtPacketExtension();
                        // Any direction suffix is dropped, so "1/sendrecv" gives id 1.
                        extension.setID(words[0].split("/")[0]);
                        extension.setURI(URI.create(words[1]));
                        description.addChildExtension(extension);
                        break;
                    case "ssrc":
                        // ssrc lines are grouped by their ssrc text, and a source is added to the
                        // description once, at its first line. "a=ssrc:1234 cname:abc" gives
                        // parameter cname = abc, and "a=ssrc:1234 foo" gives name foo with a null
                        // value.
                        SourcePacketExtension source = sources.get(words[0]);
                        if (source == null) {
                            source = new SourcePacketExtension();
                            source.setSSRC(Long.parseLong(words[0]));
                            sources.put(words[0], source);
                            description.addChildExtension(source);
                        }
                        // Skips the ssrc and the space after it.
                        String attribute = value.substring(words[0].length() + 1);
                        int separator = attribute.indexOf(':');
                        ParameterPacketExtension parameter = new ParameterPacketExtension();
                        parameter.setName(separator < 0 ? attribute : attribute.substring(0, separator));
                        parameter.setValue(separator < 0 ? null : attribute.substring(separator + 1));
                        source.addChildExtension(parameter);
                        break;
                    case "ssrc-group":
                        SourceGroupPacketExtension group = new SourceGroupPacketExtension();
                        group.setSemantics(words[0]);
                        for (int w = 1; w < words.length; w++) {
                            // Group members carry only their ssrc.
                            SourcePacketExtension member = new SourcePacketExtension();
                            member.setSSRC(Long.parseLong(words[w]));
                            group.addChildExtension(member);
                        }
                        description.addChildExtension(group);
                        break;
                    default:
                        break;
                }
            }
            // Steps back so the outer loop's increment lands on the m= line that stopped the inner
            // loop; without this that media section would be skipped.
            i--;
            // A fingerprint is added only when the section had one; its setup may still be null.
            if (fingerprint != null) {
                fingerprint.setSetup(setup);
                transport.addChildExtension(fingerprint);
            }
            // The same direction maps to different senders depending on whether the SDP is the
            // initiator's.
            content.setSenders(JingleUtils.getSenders(direction, initiator));
            content.addChildExtension(description);
            content.addChildExtension(transport);
            jingleIQ.addContent(content);
        }
    }

    /**
     * A candidate line, "candidate:foundation component protocol priority ip port typ type ...".
     */
    private static CandidatePacketExtension candidate(String line) {
        // Fields come after the first colon, so fields[6] is the literal "typ" and fields[7] the
        // type.
        String[] fields = line.substring(line.indexOf(':') + 1).split(" ");
        CandidatePacketExtension candidate = new CandidatePacketExtension();
        candidate.setFoundation(fields[0]);
        candidate.setComponent(Integer.parseInt(fields[1]));
        // The protocol is lowercased, for example UDP becomes udp.
        candidate.setProtocol(fields[2].toLowerCase());
        candidate.setPriority(Long.parseLong(fields[3]));
        candidate.setIP(fields[4]);
        candidate.setPort(Integer.parseInt(fields[5]));
        // valueOf throws IllegalArgumentException for a type with no matching constant.
        candidate.setType(CandidateType.valueOf(fields[7]));
        // 0 unless a generation pair follows.
        candidate.setGeneration(0);
        // The same line always gives the same id.
        candidate.setID(Integer.toHexString(line.hashCode()));
        // The rest is read as key/value pairs; unknown keys are skipped, and a lone trailing field
        // is ignored.
        for (int f = 8; f + 1 < fields.length; f += 2) {
            if (fields[f].equals("raddr")) {
                candidate.setRelAddr(fields[f + 1]);
            } else if (fields[f].equals("rport")) {
                candidate.setRelPort(Integer.parseInt(fields[f + 1]));
            } else if (fields[f].equals("generation")) {
                candidate.setGeneration(Integer.parseInt(fields[f + 1]));
            } else if (fields[f].equals("network-id")) {
                candidate.setNetwork(Integer.parseInt(fields[f + 1]));
            }
        }
        return candidate;
    }

    private void sendSession(JingleAction action, SessionDescription sdp) {
        JingleIQ jingleIQ = new JingleIQ(action, sid);
        // With no logged-in user, the initiator or responder is null.
        String me = connection.getUser() == null ? null : connection.getUser().toString();
        if (action == JingleAction.SESSION_INITIATE) {
            jingleIQ.setInitiator(me);
            jingleIQ.setInitiateTime(String.valueOf(RenvetoManager.getCurrentTimeMillis()));
        } else {
            jingleIQ.setResponder(me);
        }
        // The initiator flag is true only for a session-initiate, so an accept's senders are taken
        // from the responder's view.
        addContents(jingleIQ, sdp.description, action == JingleAction.SESSION_INITIATE);
        send(jingleIQ, connection);
    }

    private void sendTerminate(Reason reason, XMPPConnection via) {
        JingleIQ jingleIQ = new JingleIQ(JingleAction.SESSION_TERMINATE, sid);
        // The reason carries no text.
        jingleIQ.setReason(new ReasonPacketExtension(reason, null));
        send(jingleIQ, via);
    }

    private void send(JingleIQ jingleIQ, XMPPConnection via) {
        try {
            // The recipient is set on every send. A bad JID or a send failure is logged and
            // swallowed, so callers are never told of it.
            jingleIQ.setTo(JidCreate.from(offerJid));
            via.sendStanza(jingleIQ);
        } catch (Exception e) {
            LogUtility.error(TAG, "Exception ", e);
        }
    }

    private static String bareJid(String jid) {
        // Drops the resource part, so "user@host/phone" becomes "user@host".
        return XmppStringUtils.parseBareJid(jid);
    }
}
