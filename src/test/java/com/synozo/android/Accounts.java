package com.synozo.android;

import static org.junit.Assert.assertEquals;

import com.renveto.clientapi.RenvetoAPIImpl;
import com.renveto.clientapi.RenvetoResponseHandler;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.DeviceInfo;
import com.renveto.clientapi.bean.DeviceRegistrationResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.Response;
import com.renveto.clientapi.bean.UserInfoRequest;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.UserRegistrationBAL;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Profile;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;

import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/** Test fixtures: users made through the app's own classes, and a second party on plain Smack, against the servers. */
public final class Accounts {

    public static final String PASSWORD = "secret1";

    private Accounts() {
    }

    /** A user name no test used before. */
    public static String fresh(String prefix) {
        return prefix + System.nanoTime() % 1000000000L;
    }

    /**
     * Signs up a fresh user as the app's e-mail sign-up does: DeviceRegistrationBAL (api key), UserRegistrationBAL (the
     * Login, stored), then what RegisterWelcomeActivity does next for an e-mail sign-up (registration state 4, the
     * profile with its join date, the XMPP service, the default chats, restore and get-started done; the launcher then
     * shows the photo step). Returns the app's Login. Needs Start.boot() first; once an activity shows (the app is in
     * the foreground), Start.runUntil / runServices lets the app connect to XMPP.
     */
    public static Login signUp() {
        String name = fresh("app");
        Reply device = new Reply();
        new DeviceRegistrationBAL(ApplicationStateData.getInstance(), device).postServerRequest();
        device.ok("the api key");
        Reply user = new Reply();
        new UserRegistrationBAL(ApplicationStateData.getInstance(), user).postServerRequest(name, PASSWORD, name + "@mail.example", null);
        UserRegisterResponse registered = (UserRegisterResponse) user.ok("the registration");
        ApplicationStateData.getInstance().setLastRegistrationState(4);
        Profile profile = new Profile();
        profile.setJoinDate(registered.getJoinDate());
        DBAdapter.getInstance().insertLocalProfile(profile);
        RenvetoManager.startXmppService(ApplicationStateData.getInstance());
        RenvetoManager.initializeApp(ApplicationStateData.getInstance());
        RenvetoManager.setRestoreDone();
        DBAdapter.getInstance().setGetStarted(true);
        return ApplicationStateData.getInstance().getLogin();
    }

    /** A HandleServerResponse that keeps what it got: the reply or the error. */
    public static final class Reply implements HandleServerResponse {
        public volatile BaseResponse body;
        public volatile ErrorCode error;

        @Override
        public void onSuccessResult(BaseResponse baseResponse, Object customData) {
            body = baseResponse;
        }

        @Override
        public void onFailureResult(ErrorCode errorCode, Object customData) {
            error = errorCode;
        }

        /** Runs the main looper until a reply or an error came. */
        public Reply await(String what) {
            Await.until(what, () -> body != null || error != null);
            return this;
        }

        /** Awaits a reply and fails with the error's code and text when an error came. */
        public BaseResponse ok(String what) {
            await(what);
            assertEquals(what + ": " + (error == null ? "" : error.getErrorDetail()), null, error == null ? null : error.getErrorCode());
            return body;
        }
    }

    /**
     * A second party: an account registered through the REST stand-in with a device of its own (so the app's Login
     * stays), logged in to ejabberd with plain Smack 4.3.4 as the app logs in (resource "iPhone").
     */
    public static final class Peer implements AutoCloseable {
        public final String name;
        public final String jid;
        public final XMPPTCPConnection connection;
        /** The chat messages with a body that reached the peer, in order. */
        public final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

        public Peer() throws Exception {
            this(null);
        }

        /** A peer registered with this phone number (none when null). */
        public Peer(String number) throws Exception {
            name = fresh("peer");
            jid = name + "@" + RenvetoManager.getXmppDomain();
            RenvetoAPIImpl api = new RenvetoAPIImpl(RenvetoManager.getAuthenticationServer(), "/", RenvetoManager.getEnvironment(),
                    ApplicationStateData.getInstance());
            DeviceInfo device = new DeviceInfo();
            device.setDeviceId(fresh("peer-device"));
            device.setAppAdId("peer");
            DeviceRegistrationResponse key = (DeviceRegistrationResponse) call(h -> api.requestApiKey(new Request(device), h));
            UserInfoRequest user = new UserInfoRequest();
            user.setApiKey(key.getApiKey());
            user.setUserName(name);
            user.setPassword(PASSWORD);
            user.setNumber(number);
            UserRegisterResponse registered = (UserRegisterResponse) call(h -> api.register(new Request(user), h));
            assertEquals(registered.getMessage(), "000", registered.getStatus());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(RenvetoManager.getXmppDomain()).setHost(RenvetoManager.getChatHostServer())
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(tls)
                    .setHostnameVerifier((host, session) -> true).setResource("iPhone")
                    .setUsernameAndPassword(name, registered.getXmppPassword()).build());
            connection.addSyncStanzaListener(stanza -> messages.add((Message) stanza), MessageWithBodiesFilter.INSTANCE); // in order: async listeners may run out of order
            connection.connect().login();
        }

        static BaseResponse call(java.util.function.Consumer<RenvetoResponseHandler> send) {
            AtomicReference<Response> reply = new AtomicReference<>();
            send.accept(reply::set);
            Await.until("the REST reply", () -> reply.get() != null);
            return reply.get().getBody();
        }

        /** Sends a chat message with this body to a bare JID. */
        public void send(String to, String body) throws Exception {
            Message message = new Message(JidCreate.bareFrom(to), Message.Type.chat);
            message.setBody(body);
            connection.sendStanza(message);
        }

        /** The next message that reaches the peer, running the main looper while it waits (30 s at most). */
        public Message next() {
            Await.until("a message to " + jid, () -> !messages.isEmpty());
            return messages.poll();
        }

        @Override
        public void close() {
            connection.disconnect();
        }
    }
}
