/*
 * Drives the app through voice and video calls with a second party, Phone, which has its own XMPP
 * connection and WebRTC peer connection and speaks Jingle. Each test signs up a new account, sets
 * up the splash screen and calls Start.online. It then either starts a call from the app's screens
 * and has Phone answer, or has Phone ring the app and acts on the ringing notification or call
 * screen. Phone queues every Jingle IQ it receives, and next and until keep the app's looper
 * running until one arrives, so the assertions read the stanzas the app actually sent. Pushed
 * offers are built as gzipped, Base64 Jingle XML and passed to RegistrarManager's handlers, the
 * way a push message delivers them.
 */
package com.synozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.synozo.android.activities.CallActivity;
import com.synozo.android.activities.CallContactsActivity;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.MainNavigationActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.SplashScreenActivity;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.webrtc.meet.JingleToSdp;
import com.synozo.android.webrtc.meet.Participant;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQRequestHandler;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;

import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import stubserver.StubServer;

/** Calls between the app and a second party over ejabberd: out, in, missed, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * This is the app's shared state object. It also serves as the Context for permissions, string
     * resources and system services in every test.
     */
    private final ApplicationStateData app = ApplicationStateData.getInstance();
    /**
     * Holds the account signed up for each test. Its user JID on the /iPhone resource is where
     * Phone rings and what pushed stanzas are addressed to.
     */
    private Login login;
    /**
     * The splash activity, used as the launching context when the first test opens ChatActivity.
     */
    private Activity home;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    /**
     * Runs before each test, in this order: the app is booted, call permissions and tone playback
     * are prepared, a new account is signed up, and the splash screen is set up before
     * Start.online.
     */
    @Before
    public void boot() throws Exception {
        Start.boot();
        // Calls use the microphone, and video calls also use the camera, so both are granted
        // before any call screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Each tone gets a 500 ms duration and a preparation delay of 0, so MediaPlayer can
        // prepare and play it under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the device plays each tone
        login = Accounts.signUp();
        home = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Start.online();
    }

    /**
     * Outgoing audio call. The chat's audio-call menu item opens CallActivity, and Phone answers
     * its session-initiate. Once ICE connects and the notification shows the ongoing-call text,
     * the disconnect button must end the call with reason SUCCESS.
     */
    @Test
    public void callsOutFromTheChatThenHangsUp() throws Exception {
        try (Phone phone = new Phone(login, false)) {
            // The chat is chosen by the peer's JID under the key JITID_VALUE in a mutable map
            // handed to launchActivity.
            ApplicationStateManagementUtility.launchActivity(home, ChatActivity.class, new HashMap<>(Map.of("JITID_VALUE", phone.peer.jid)));
            ChatActivity chat = (ChatActivity) Start.launchNext();
            chat.onContextItemSelected(new RoboMenuItem(R.id.audioCall));
            CallActivity call = (CallActivity) Start.launchNext();
            // next takes the first queued Jingle IQ, so this expects session-initiate to reach
            // Phone before any transport-info from the app.
            JingleIQ initiate = phone.next();
            assertEquals(JingleAction.SESSION_INITIATE, initiate.getAction());
            // answer applies the offer, adds any candidates that came before it, and replies with
            // session-accept carrying Phone's answer.
            phone.answer(initiate);
            // Both sides must report the call: Phone's ICE state is CONNECTED and the app's call
            // notification text is the ongoing_call string.
            Start.runUntil("the call connected", () -> phone.connected && app.getString(R.string.ongoing_call).equals(callText()));
            call.findViewById(R.id.button_call_disconnect).performClick();
            // until drops any transport-info IQs still queued ahead of the terminate.
            JingleIQ end = phone.until(JingleAction.SESSION_TERMINATE);
            assertEquals(Reason.SUCCESS, end.getReason().getReason());
        }
    }

    /**
     * Video call from the calls screen. A message from the peer first creates its chat, so the
     * peer appears among the call contacts. The video item then calls the selected contact, and
     * the offer must include video.
     */
    @Test
    public void callsOutWithVideoFromTheCallContacts() throws Exception {
        try (Phone phone = new Phone(login, true)) {
            phone.peer.send(login.getUserJid(), "hi");
            // The condition waits for the chat window and for the peer's nickname on it, before
            // the navigation screen and call contacts are built.
            Start.runUntil("the peer's chat", () -> app.getAllChatWindows().containsKey(phone.peer.jid)
                    && phone.peer.name.equals(app.getAddChatWindow(phone.peer.jid).getNickname()));
            RecyclerView top = Robolectric.buildActivity(MainNavigationActivity.class).setup().get().findViewById(R.id.rvOne);
            top.findViewHolderForAdapterPosition(0).itemView.performClick(); // the home screen's calls
            CallContactsActivity contacts = (CallContactsActivity) Start.launchNext();
            ListView list = contacts.findViewById(R.id.listAllContacts);
            // Every row whose ContactBean id equals the peer's JID is clicked. getView(i, null,
            // list) builds a new row view for that click.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (phone.peer.jid.equals(((ContactBean) list.getAdapter().getItem(i)).getId())) list.getAdapter().getView(i, null, list).performClick();
            }
            // The videoCall item acts on the contact chosen by the row click above.
            contacts.onContextItemSelected(new RoboMenuItem(R.id.videoCall));
            CallActivity call = (CallActivity) Start.launchNext();
            JingleIQ initiate = phone.next();
            // Participant.isVideoEnabled is applied to the app's session-initiate, so the app must
            // have offered video for this call.
            assertTrue(Participant.isVideoEnabled(initiate));
            phone.answer(initiate);
            Start.runUntil("the call connected", () -> phone.connected && app.getString(R.string.ongoing_call).equals(callText()));
            call.findViewById(R.id.button_call_disconnect).performClick();
            assertEquals(Reason.SUCCESS, phone.until(JingleAction.SESSION_TERMINATE).getReason().getReason());
        }
    }

    /**
     * Incoming calls. Phone rings and the accept button answers with session-accept. While that
     * call is connected, a second caller is refused with BUSY. After hang-up, a new ring from the
     * same Phone is declined with DECLINE.
     */
    @Test
    public void aCallComesInIsAcceptedAndADeclinedOneIsDeclined() throws Exception {
        try (Phone phone = new Phone(login, false)) {
            phone.call();
            CallActivity call = ringing();
            call.findViewById(R.id.btnCall).performClick();
            // until returns the first SESSION_ACCEPT, so this assertion mainly shows that one
            // arrived at all.
            assertEquals(JingleAction.SESSION_ACCEPT, phone.until(JingleAction.SESSION_ACCEPT).getAction());
            Start.runUntil("the call connected", () -> phone.connected && app.getString(R.string.ongoing_call).equals(callText()));
            // other is a second account ringing the same app JID during the live call. It is
            // closed at the end of its block, which disposes its factory and closes its peer.
            try (Phone other = new Phone(login, true)) {
                other.call();
                assertEquals(Reason.BUSY, other.until(JingleAction.SESSION_TERMINATE).getReason().getReason());
            }
            call.findViewById(R.id.button_call_disconnect).performClick();
            assertEquals(Reason.SUCCESS, phone.until(JingleAction.SESSION_TERMINATE).getReason().getReason());

            // call clears the candidate buffer and fresh() disposes the old connection, so the
            // same Phone can ring again after its first session ended.
            phone.call();
            ringing().findViewById(R.id.btnCancel).performClick();
            assertEquals(Reason.DECLINE, phone.until(JingleAction.SESSION_TERMINATE).getReason().getReason());
        }
    }

    /**
     * Missed call. Phone cancels while the app rings, and the call notification becomes a
     * missed-call one. Its content intent opens the recent calls, and the first row calls the peer
     * back.
     */
    @Test
    public void aCallNotAnsweredInTimeIsAMissedCallInTheRecentCalls() throws Exception {
        try (Phone phone = new Phone(login, false)) {
            phone.call();
            ringing();
            phone.hangUp(Reason.CANCEL); // the caller's wait (55 s) ends before the callee's (60 s)
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // The missed-call notification reuses NOTIFICATION_ID_CALL, so the condition polls
            // that id until its title is the missed_voice_call string.
            Start.runUntil("the missed call", () -> app.getString(R.string.missed_voice_call).equals(
                    String.valueOf(shadowOf(notifications).getNotification(CallActivity.NOTIFICATION_ID_CALL).extras.getCharSequence(Notification.EXTRA_TITLE))));
            Notification missed = shadowOf(notifications).getNotification(CallActivity.NOTIFICATION_ID_CALL);
            // CallContactsActivity is built from the intent saved in the notification's
            // PendingIntent, the one a tap would launch.
            Activity recent = Robolectric.buildActivity(CallContactsActivity.class, shadowOf(missed.contentIntent).getSavedIntent()).setup().get();
            Start.runUntil("the recent calls", () -> Start.describe(recent).contains(phone.peer.name));
            // The recent calls list is taken as the first child of call_fragment_container.
            ListView calls = (ListView) ((android.view.ViewGroup) recent.findViewById(R.id.call_fragment_container)).getChildAt(0);
            calls.getAdapter().getView(0, null, calls).performClick(); // calls back
            Activity back = Start.launchNext();
            assertEquals(JingleAction.SESSION_INITIATE, phone.next().getAction());
            back.findViewById(R.id.button_call_disconnect).performClick();
            // The app ends its own unanswered outgoing call, and the reason it sends is CANCEL.
            assertEquals(Reason.CANCEL, phone.until(JingleAction.SESSION_TERMINATE).getReason().getReason());
        }
    }

    /**
     * Declining from the notification: building CallActivity from the saved intent of the
     * notification's first action must send session-terminate with DECLINE.
     */
    @Test
    public void aCallDeclinedFromItsNotificationIsDeclined() throws Exception {
        try (Phone phone = new Phone(login, false)) {
            phone.call();
            Robolectric.buildActivity(CallActivity.class, shadowOf(incoming().actions[0].actionIntent).getSavedIntent()).setup();
            assertEquals(Reason.DECLINE, phone.until(JingleAction.SESSION_TERMINATE).getReason().getReason());
        }
    }

    /**
     * Pushed stanzas about old sessions must not block a real call. First a missed call, then an
     * expired offer, then a fresh offer with sid unseen and its terminate are handled. After that
     * Phone's next ring must still show, stay open and be accepted under Phone's own sid.
     */
    @Test
    public void anOfferMissedUnseenOrExpiredInAPushLeavesTheNextCallToConnect() throws Exception {
        try (Phone phone = new Phone(login, false)) {
            phone.call();
            incoming();
            phone.hangUp(Reason.CANCEL);
            // missed() is null while the ringing notification, which has a fullScreenIntent, is
            // still shown.
            Start.runUntil("the missed call", () -> missed() != null);
            // Initiated 61000 ms ago, one second past a minute, the age this class treats as a
            // missed call.
            push(phone.peer.jid, "session-initiate", "expired", RenvetoManager.getCurrentTimeMillis() - 61000);
            // Initiated now, so it rings. The incoming() call below waits for its ringing
            // notification.
            push(phone.peer.jid, "session-initiate", "unseen", RenvetoManager.getCurrentTimeMillis());
            incoming();
            // A terminate for the same sid unseen ends that pushed ring before Phone calls.
            push(phone.peer.jid, "session-terminate", "unseen", RenvetoManager.getCurrentTimeMillis());
            phone.call();
            CallActivity call = ringing();
            // A CallActivity that closed itself because of state left from the pushed sessions
            // would already be finishing here.
            assertFalse(call.isFinishing());
            call.findViewById(R.id.btnCall).performClick();
            // The accept must carry the sid Phone set from its own offer, not one of the pushed
            // sids.
            assertEquals(phone.out.getSid(), phone.until(JingleAction.SESSION_ACCEPT).getSID());
            Start.runUntil("the call connected", () -> phone.connected && app.getString(R.string.ongoing_call).equals(callText()));
            call.findViewById(R.id.button_call_disconnect).performClick();
            phone.until(JingleAction.SESSION_TERMINATE);
        }
    }

    /**
     * An offer initiated 61000 ms ago gives only a missed-call notification and one missed-call
     * user. One initiated 50000 ms ago still rings and can be declined.
     */
    @Test
    public void aPushedOfferOlderThanAMinuteIsAMissedCallAndAFreshOneRings() throws Exception {
        try (Phone phone = new Phone(login, false)) {
            // missed() is read right after the push with no wait, so this relies on notifyHandlers
            // having posted the notification by the time it returns.
            push(phone.peer.jid, "session-initiate", "expired", RenvetoManager.getCurrentTimeMillis() - 61000);
            assertEquals(app.getString(R.string.missed_voice_call), missed());
            // Exactly one missed-call user is stored, so the expired push is recorded once.
            assertEquals(1, DBAdapter.getInstance().getMissedCallUserList().size());
            // 50000 ms is under a minute, so this offer rings. Phone never sent it, yet the
            // decline must still reach Phone's queue.
            push(phone.peer.jid, "session-initiate", "fresh", RenvetoManager.getCurrentTimeMillis() - 50000);
            CallActivity call = ringing();
            assertFalse(call.isFinishing());
            call.findViewById(R.id.btnCancel).performClick();
            assertEquals(Reason.DECLINE, phone.until(JingleAction.SESSION_TERMINATE).getReason().getReason());
        }
    }

    /** What FCM brings while the app is away: a Jingle action begun at this time, gzipped and in Base64, from the caller. */
    private void push(String from, String action, String sid, long initiated) throws Exception {
        // The IQ uses the sid as both IQ id and Jingle sid. from, initiator and to sit on the
        // /iPhone resource, and initiate-time is in epoch milliseconds. It has one opus audio
        // content whose ICE ufrag is the sid and whose pwd is the sid with "pwd-" in front: sid
        // fresh gives ufrag fresh and pwd pwd-fresh.
        String jingle = "<iq xmlns='jabber:client' type='set' id='" + sid + "' from='" + from + "/iPhone' to='" + login.getUserJid()
                + "/iPhone'><jingle xmlns='urn:xmpp:jingle:1' action='" + action + "' sid='" + sid + "' initiator='" + from
                + "/iPhone' initiate-time='" + initiated + "'><content creator='initiator' name='audio' senders='both'>"
                + "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='audio'><payload-type id='111' name='opus' clockrate='48000' channels='2'/>"
                + "</description><transport xmlns='urn:xmpp:jingle:transports:ice-udp:1' ufrag='" + sid + "' pwd='pwd-" + sid + "'/></content></jingle></iq>";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray, so the trailer is written.
        // Reading the bytes inside the block would give a truncated archive.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(jingle.getBytes(StandardCharsets.UTF_8));
        }
        // The message holds alert set to call, the caller's bare JID in from_jid and the encoded
        // stanza in jingle.
        Bundle message = new Bundle();
        message.putString("alert", "call");
        message.putString("from_jid", from);
        message.putString("jingle", Base64.encodeToString(zipped.toByteArray(), Base64.DEFAULT));
        // Hands the message to the push handlers registered for the app's context, as a delivered
        // push would.
        RegistrarManager.notifyHandlers(app, message);
    }

    /** The title of the missed-call notification, or null while none shows. */
    private String missed() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallActivity.NOTIFICATION_ID_CALL);
        // A notification with a fullScreenIntent is the ringing one and counts as no missed call.
        // Any other notification under the call id yields its title.
        return shown == null || shown.fullScreenIntent != null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The incoming call screen, launched as the system launches the full-screen intent of the call's notification. */
    private CallActivity ringing() {
        // incoming() first waits for the ringing notification, so this fails on the wait's timeout
        // when no call arrives.
        return Robolectric.buildActivity(CallActivity.class, shadowOf(incoming().fullScreenIntent).getSavedIntent()).setup().get();
    }

    /** The incoming call's notification (WivaMessageService.DoCall). */
    private Notification incoming() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The id alone is not enough: missed-call and ongoing-call notifications use the same id
        // but have no fullScreenIntent.
        Start.runUntil("the incoming call", () -> shadowOf(notifications).getNotification(CallActivity.NOTIFICATION_ID_CALL) != null
                && shadowOf(notifications).getNotification(CallActivity.NOTIFICATION_ID_CALL).fullScreenIntent != null);
        return shadowOf(notifications).getNotification(CallActivity.NOTIFICATION_ID_CALL);
    }

    /** The text of the call's notification (CallActivity.sendCallNotification). */
    private String callText() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallActivity.NOTIFICATION_ID_CALL);
        // Returns null while nothing is shown, which the connected checks treat as not yet
        // connected.
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The second party's phone: a plain Smack peer that speaks Jingle through the project's JingleIQ classes and makes
     * each session's offer or answer with a new connection of the org.webrtc stand-in; it sends as the app's
     * Participant would, to the app's "/iPhone" resource, and adds the app's candidates once it has the app's description.
     */
    static final class Phone implements AutoCloseable, PeerConnection.Observer, SdpObserver {
        /**
         * The second party's own account and XMPP connection. The connection carries the Jingle
         * handler, and close() closes the peer.
         */
        final Accounts.Peer peer = new Accounts.Peer();
        /**
         * Holds every Jingle IQ received, in arrival order. next and until remove them, and each
         * IQ is taken once.
         */
        final BlockingQueue<JingleIQ> jingle = new LinkedBlockingQueue<>();
        private final PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        /**
         * The app's Participant is reused to build and send this side's Jingle IQs. Its connection
         * and target JID are set in the constructor, and its sid is set for each session.
         */
        private final Participant out = new Participant();
        /**
         * Holds remote candidates that arrive before the connection has a remote description. Its
         * monitor also guards replacing connection.
         */
        private final List<IceCandidate> early = new ArrayList<>();
        private final String app;
        private final boolean video;
        /**
         * Replaced for each session by fresh(), and read by the IQ handler under the early lock.
         */
        private PeerConnection connection;
        /**
         * Written by the ICE state callback and read by polling conditions, so it is volatile.
         */
        volatile boolean connected;

        Phone(Login app, boolean video) throws Exception {
            // The app's full JID on the /iPhone resource, the address hangUp and Participant send
            // to.
            this.app = app.getUserJid() + "/iPhone";
            this.video = video;
            out.setConnection(peer.connection);
            out.setOfferJid(this.app);
            // For every Jingle IQ on the peer's connection, candidates are buffered, an accept
            // becomes the remote answer, and the buffer is emptied into the connection once a
            // remote description exists.
            peer.connection.registerIQRequestHandler(new JingleIQRequestHandler() {
                @Override
                public IQ handleIQRequest(IQ iq) {
                    JingleIQ jingleIQ = (JingleIQ) iq;
                    synchronized (early) {
                        // Candidates are always buffered first and applied below only when the
                        // remote description is already set.
                        if (jingleIQ.getAction() == JingleAction.TRANSPORT_INFO) early.add(JingleToSdp.addCandidate(jingleIQ));
                        if (jingleIQ.getAction() == JingleAction.SESSION_ACCEPT)
                            connection.setRemoteDescription(Phone.this, JingleToSdp.toSdp(jingleIQ, SessionDescription.Type.ANSWER));
                        // Candidates that came before the remote description stay in early until
                        // the accept (here) or answer() applies them.
                        if (connection != null && connection.getRemoteDescription() != null) {
                            for (IceCandidate candidate : early) connection.addIceCandidate(candidate);
                            early.clear();
                        }
                    }
                    // The IQ is queued after its candidate or description work, so a test that
                    // takes it sees the connection already updated.
                    jingle.add(jingleIQ);
                    return super.handleIQRequest(iq);
                }

                @Override
                public Mode getMode() {
                    return Mode.sync; // in the order they came
                }
            });
        }

        /** A new session's connection, with the phone's microphone (and camera). */
        private PeerConnection fresh() {
            // The lock keeps the IQ handler from adding candidates to a connection that is
            // disposed or half built.
            synchronized (early) {
                // The previous session's connection is disposed, and connected is reset, so the
                // new session must reach CONNECTED again.
                if (connection != null) connection.dispose();
                connected = false;
                // No ICE servers are given, and this Phone observes candidates and state changes.
                connection = factory.createPeerConnection(new ArrayList<>(), this);
                MediaStream stream = factory.createLocalMediaStream("peer");
                stream.addTrack(factory.createAudioTrack("peer-audio"));
                // A video track is added only for a Phone built with video set to true.
                if (video) stream.addTrack(factory.createVideoTrack("peer-video"));
                connection.addStream(stream);
                return connection;
            }
        }

        /** Rings the app: a session-initiate with this phone's offer, then its candidates. */
        void call() {
            // Candidates left from the previous session are dropped so they are not added to the
            // new one.
            synchronized (early) {
                early.clear();
            }
            // The offer finishes in onCreateSuccess, which sets the sid and sends
            // session-initiate.
            fresh().createOffer(this, new MediaConstraints());
        }

        /** Accepts the app's session-initiate: a session-accept with this phone's answer, then its candidates. */
        void answer(JingleIQ initiate) {
            // The sid is set before createAnswer, so session-accept and transport-info carry the
            // app's session id.
            out.setSid(initiate.getSID());
            synchronized (early) { // with the app's candidates that came before
                // The offer must be the remote description before buffered candidates can be added
                // to the connection.
                fresh().setRemoteDescription(this, JingleToSdp.toSdp(initiate, SessionDescription.Type.OFFER));
                for (IceCandidate candidate : early) connection.addIceCandidate(candidate);
                early.clear();
            }
            // onCreateSuccess then sets the answer locally and sends session-accept.
            connection.createAnswer(this, new MediaConstraints());
        }

        /** Ends the session with this reason. */
        void hangUp(Reason reason) throws Exception {
            // Uses the sid of the last session: Phone's own offer sid after call(), or the app's
            // sid after answer().
            JingleIQ end = new JingleIQ(JingleAction.SESSION_TERMINATE, out.getSid());
            end.setReason(new ReasonPacketExtension(reason, null));
            end.setTo(JidCreate.from(app));
            // Sent as a plain stanza, so no reply is awaited.
            peer.connection.sendStanza(end);
        }

        /** The next Jingle IQ that reaches the phone, running the app's host meanwhile. */
        JingleIQ next() {
            Start.runUntil("a Jingle IQ to " + peer.jid, () -> !jingle.isEmpty());
            // Only this method removes from the queue, so after the wait poll returns an IQ.
            return jingle.poll();
        }

        /** The next Jingle IQ of this action, skipping the others. */
        JingleIQ until(JingleAction action) {
            // IQs of other actions are discarded, so a later next or until will not see them.
            for (JingleIQ iq = next(); ; iq = next()) if (iq.getAction() == action) return iq;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The local description is set first, so onIceCandidate can read
            // connection.getLocalDescription.
            connection.setLocalDescription(this, sdp);
            if (sdp.type == SessionDescription.Type.OFFER) {
                // The sid is the second space-separated token of the SDP, the session id on its o=
                // line. For example, "v=0\r\no=- 42 2 IN IP4 ..." splits so that element 1 is
                // "42".
                out.setSid(sdp.description.split(" ")[1]);
                out.sendSessionInitiate(sdp);
            } else {
                out.sendSessionAccept(sdp);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate goes out as transport-info together with the current local
            // description.
            out.sendTransportInfo(candidate, connection.getLocalDescription());
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Any state but CONNECTED, such as DISCONNECTED after a hang-up, clears the flag.
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // A failed offer or answer throws an AssertionError on the callback's thread.
            throw new AssertionError(error);
        }

        @Override
        public void onSetFailure(String error) {
            throw new AssertionError(error);
        }

        @Override
        public void close() {
            // The factory is disposed before the peer's XMPP connection is closed.
            factory.dispose();
            peer.close();
        }
    }
}
