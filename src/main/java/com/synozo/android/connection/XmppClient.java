package com.synozo.android.connection;

import android.content.Context;

import com.synozo.android.activities.IncomingMessage;
import com.synozo.android.activities.RenvetoMainActivity;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.extensions.ContactMessageExtensionProvider;
import com.synozo.android.extensions.DeviceMessageExtensionProvider;
import com.synozo.android.extensions.FileMessageExtensionProvider;
import com.synozo.android.extensions.GeoLocationExtensionProvider;
import com.synozo.android.extensions.GroupMessageExtensionProvider;
import com.synozo.android.extensions.PostMessageExtensionProvider;
import com.synozo.android.extensions.ServerPostExtensionProvider;
import com.synozo.android.extensions.UserNameExtensionProvider;
import com.synozo.android.extensions.VCardUpdateExtension;
import com.synozo.android.extensions.VCardUpdateExtensionProvider;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.xmppservice.StateChangeListener;
import com.synozo.android.xmppservice.WivaMessageService;
import com.synozo.android.xmppservice.XMPPAvatarListener;
import com.synozo.android.xmppservice.XMPPChatPacketListener;
import com.synozo.android.xmppservice.XMPPConnectionListener;
import com.synozo.android.xmppservice.XMPPDeliveryReceipts;
import com.synozo.android.xmppservice.XMPPPingManager;
import com.synozo.android.xmppservice.XMPPRosterListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQProvider;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQRequestHandler;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The XMPP connection manager of the app, one per login. It builds the connection with
 * ConnectionBuilder (credentials from the stored Login), connects and logs in on a
 * ConnectionThread, registers the app's stanza providers and the Jingle IQ handler, and tells its
 * StateChangeListeners when a connection is made (newConnection), connected or disconnected.
 */
public class XmppClient {

    public enum State {
        Connected, Connecting, Disconnected
    }

    private static final String TAG = XmppClient.class.getSimpleName();

    private static XmppClient instance;

    static {
        // Registered after Smack's own providers, so these replace Smack's geoloc and jingle parsers.
        ProviderManager.addExtensionProvider("username", "urn:renveto:ext:username", new UserNameExtensionProvider());
        ProviderManager.addExtensionProvider("post", "urn:xmpp:msg:posts", new PostMessageExtensionProvider());
        ProviderManager.addExtensionProvider("post", "urn:xmpp:msg:server:posts", new ServerPostExtensionProvider());
        ProviderManager.addExtensionProvider("device", "urn:xmpp:msg:server:logout", new DeviceMessageExtensionProvider());
        ProviderManager.addExtensionProvider("group_info", "urn:renveto:ext:group", new GroupMessageExtensionProvider());
        ProviderManager.addExtensionProvider("file", "urn:renveto:ext:file", new FileMessageExtensionProvider());
        ProviderManager.addExtensionProvider("geoloc", "http://jabber.org/protocol/geoloc", new GeoLocationExtensionProvider());
        ProviderManager.addExtensionProvider("contact_info", "urn:renveto:ext:contact", new ContactMessageExtensionProvider());
        ProviderManager.addExtensionProvider(VCardUpdateExtension.ELEMENT, VCardUpdateExtension.NAMESPACE, new VCardUpdateExtensionProvider());
        ProviderManager.addIQProvider("jingle", "urn:xmpp:jingle:1", new JingleIQProvider());
    }

    private final Context context;
    // Attaches the RenvetoConnectionListener, whose events drive updateState, to each new connection.
    private final XMPPConnectionListener connectionListener;
    private final List<StateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private XMPPTCPConnection connection;
    private ConnectionThread connectionThread;
    private volatile State state = State.Disconnected;

    private XmppClient(Context context) {
        this.context = context;
        connectionListener = new XMPPConnectionListener(this);
        listeners.add(new XMPPChatPacketListener(this));
        listeners.add(new XMPPDeliveryReceipts(this));
        listeners.add(new XMPPPingManager(this));
        listeners.add(new XMPPRosterListener(this));
        listeners.add(new XMPPAvatarListener(this));
    }

    public static synchronized XmppClient getInstance(Context context) {
        if (instance == null) {
            instance = new XmppClient(context.getApplicationContext());
        }
        return instance;
    }

    public static XmppClient getInstance() {
        return getInstance(ApplicationStateData.getInstance());
    }

    /**
     * Drops the connection of the last login; the next getInstance makes a new client.
     */
    public static synchronized void removeInstance() {
        if (instance != null) {
            instance.removeConnection();
            instance = null;
        }
    }

    /**
     * Starts connect and login on the connection thread. The connection is built on first use,
     * once a login is stored.
     */
    public synchronized void connect() {
        if (connection == null) {
            if (ApplicationStateData.getInstance().getLogin() == null) {
                return;
            }
            connection = ConnectionBuilder.build();
            // Incoming Jingle requests go to IncomingMessage, which hands them to the call code.
            connection.registerIQRequestHandler(new JingleIQRequestHandler() {
                @Override
                public IQ handleIQRequest(IQ iq) {
                    IncomingMessage.processPacket(context, iq);
                    return super.handleIQRequest(iq);
                }
            });
            connectionThread = new ConnectionThread(connection, this);
            connectionListener.connected(connection);
            for (StateChangeListener listener : listeners) {
                listener.newConnection(connection);
            }
        }
        if (!connection.isAuthenticated()) {
            connectionThread.start();
        }
    }

    public void disconnect() {
        disconnectConnection();
        updateState(State.Disconnected);
    }

    public void disconnectConnection() {
        XMPPTCPConnection c = connection;
        if (c != null && c.isConnected()) {
            c.disconnect();
        }
    }

    /**
     * Drops the connection at once, as after a failed ping, and connects again.
     */
    public void reconnect() {
        XMPPTCPConnection c = connection;
        if (c != null) {
            c.instantShutdown();
        }
        updateState(State.Disconnected);
        connect();
    }

    /**
     * Disconnects and forgets the connection, so the next connect builds one for the login then
     * stored.
     */
    public synchronized void removeConnection() {
        XMPPTCPConnection c = connection;
        if (c != null) {
            disconnect();
            connectionListener.disconnected(c);
            connection = null;
        }
    }

    public boolean isConnectedOnly() {
        XMPPTCPConnection c = connection;
        return c != null && c.isConnected();
    }

    public boolean isConnected() {
        return isConnected(true);
    }

    /**
     * Whether the connection is open; when it is not and reconnect is true, a connect is started.
     */
    public boolean isConnected(boolean reconnect) {
        boolean connected = isConnectedOnly();
        if (!connected && reconnect) {
            connect();
        }
        return connected;
    }

    public boolean isConnecting() {
        return state == State.Connecting;
    }

    public boolean isLoggedIn() {
        XMPPTCPConnection c = connection;
        return c != null && c.isAuthenticated();
    }

    public XMPPTCPConnection getXMPPConnection() {
        return connection;
    }

    public ChatManager getChatManager() {
        return ChatManager.getInstanceFor(connection);
    }

    public Context getContext() {
        return context;
    }

    public void addListener(StateChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners attach to the connection when it is connected and detach when it is disconnected.
     */
    public void updateState(State state) {
        this.state = state;
        XMPPTCPConnection c = connection;
        if (c == null || state == State.Connecting) {
            return;
        }
        for (StateChangeListener listener : listeners) {
            if (state == State.Connected) {
                listener.connected(c);
            } else {
                listener.disconnected(c);
            }
        }
        if (state == State.Connected) {
            WivaMessageService.connected(context);
        }
    }

    /**
     * Connects when there is no session; otherwise pings the server if nothing was received for
     * the ping interval. A failed ping reaches XMPPPingManager, which reconnects.
     */
    public void pingServerIfNecessary() {
        if (isLoggedIn()) {
            PingManager.getInstanceFor(connection).pingServerIfNecessary();
        } else {
            connect();
        }
    }

    public void sendStatus(String status) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        try {
            connection.sendStanza(presence);
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
    }

    public ContactBean.PresenceStatus retrieveState_mode(Presence.Mode mode, boolean available) {
        if (!available) {
            return ContactBean.PresenceStatus.OFFLINE;
        }
        if (mode == Presence.Mode.dnd) {
            return ContactBean.PresenceStatus.BUSY;
        }
        if (mode == Presence.Mode.away || mode == Presence.Mode.xa) {
            return ContactBean.PresenceStatus.AWAY;
        }
        return ContactBean.PresenceStatus.ONLINE;
    }

    /**
     * Stores each roster contact's current presence status in its chat window.
     */
    public void updateRosterEntries(Set<RosterEntry> entries, Roster roster) {
        ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
        for (RosterEntry entry : entries) {
            ChatWindow chatWindow = applicationStateData.getAddChatWindow(entry.getJid().toString());
            chatWindow.setStatus(roster.getPresence(entry.getJid()).getStatus());
            chatWindow.setStatusUpdateTime(System.currentTimeMillis());
            applicationStateData.setChatWindow(chatWindow);
        }
        RenvetoMainActivity.sendMessage(RenvetoMainActivity.REFRESH_LIST);
    }

    /**
     * On a contact's XEP-0153 presence with a new photo hash, loads the contact's vCard avatar into
     * the chat window's avatar file and stores the hash.
     */
    public void resetAvatar(Stanza packet) {
        VCardUpdateExtension update = packet.getExtension(VCardUpdateExtension.ELEMENT, VCardUpdateExtension.NAMESPACE);
        Login login = ApplicationStateData.getInstance().getLogin();
        if (update == null || packet.getFrom() == null || login == null) {
            return;
        }
        String hash = update.getPhotoHash();
        String jid = packet.getFrom().asBareJid().toString();
        if (hash == null || hash.isEmpty() || jid.equals(login.getUserJid())) {
            return;
        }
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(jid);
        if (hash.equals(chatWindow.getPhotoHash())) {
            return;
        }
        try {
            VCard vCard = VCardManager.getInstanceFor(connection).loadVCard(JidCreate.entityBareFrom(jid));
            byte[] avatar = vCard.getAvatar();
            if (avatar != null) {
                ImageUtility.createImageFile(chatWindow.getChatWindowId(), vCard.getAvatarMimeType(), avatar);
            }
            chatWindow.setPhotoHash(hash);
            ApplicationStateData.getInstance().setChatWindow(chatWindow);
            RenvetoMainActivity.sendMessage(RenvetoMainActivity.REFRESH_LIST);
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
    }
}
