/*
 * Tracks contact presence through the connection's Roster and feeds it into app state. On
 * newConnection or connected, the Roster is told to reject every subscription request, the shared
 * RosterListener is attached and the current entries are pushed to XmppClient.updateRosterEntries.
 * disconnected detaches the listener from the last Roster obtained. Each presence change updates
 * the matching ChatWindow's status and timestamp, asks the main activity to refresh its list, and
 * broadcasts availability when the sender is the contact of the open chat.
 */
package com.synozo.android.xmppservice;

import android.content.Context;
import android.content.Intent;

import com.synozo.android.activities.RenvetoMainActivity;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LogUtility;

import java.util.Collection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jxmpp.jid.Jid;

public class XMPPRosterListener extends StateChangeListener {
    private static final String TAG = XMPPRosterListener.class.getSimpleName();
    
    private final XmppClient mXmppClient;
    /**
     * Last roster obtained; stays null until the first connect, which is why disconnected checks
     * it.
     */
    private Roster mRoster;
    private RosterListener mRosterListener;

    public XMPPRosterListener(final XmppClient xmppClient) {
        mXmppClient = xmppClient;

        mRosterListener = new RosterListener() {

            // Added, updated and deleted entries are ignored; only presence changes are acted on.
            public void entriesDeleted(Collection<Jid> addresses) {
            }

            public void entriesUpdated(Collection<Jid> addresses) {
            }

            public void presenceChanged(Presence presence) {
                LogUtility.debug(TAG, "Presence changed: " + presence.getFrom() + " " + presence);
                // A presence without a sender can't be matched to a contact, so it is dropped.
                if (presence.getFrom() == null)
                    return;
                // The bare JID drops the resource, so user@host/phone and user@host/desktop update
                // the same ChatWindow.
                String userId = presence.getFrom().asBareJid().toString();
                LogUtility.debug(TAG, userId);
                LogUtility.info(TAG, "Presence value: " + mXmppClient.retrieveState_mode(presence.getMode(),
                        presence.isAvailable()));
                // The window is edited and then stored back with setChatWindow.
                ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(userId);
                chatWindow.setStatus(presence.getStatus());
                chatWindow.setStatusUpdateTime(System.currentTimeMillis());
                ApplicationStateData.getInstance().setChatWindow(chatWindow);
                RenvetoMainActivity.sendMessage(RenvetoMainActivity.REFRESH_LIST);
                // The stored chat JID is trimmed before comparing, so surrounding spaces don't
                // block the broadcast.
                if (userId.equals(ApplicationStateData
                        .getInstance().getChatActivityJid().trim())) {
                    sendPresenceBroadcast(xmppClient.getContext(), userId, presence.isAvailable());
                }
            }

            public void entriesAdded(Collection<Jid> addresses) {
            }
        };
    }

    public void newConnection(AbstractXMPPConnection connection) {
        mRoster = Roster.getInstanceFor(connection);
        mRoster.setSubscriptionMode(Roster.SubscriptionMode.reject_all);
        mRoster.addRosterListener(mRosterListener);
        mXmppClient.updateRosterEntries(mRoster.getEntries(), mRoster);
    }

    @Override
    public void connected(AbstractXMPPConnection connection) {
        mRoster = Roster.getInstanceFor(connection);
        mRoster.setSubscriptionMode(Roster.SubscriptionMode.reject_all);
        mRoster.addRosterListener(mRosterListener);
        mXmppClient.updateRosterEntries(mRoster.getEntries(), mRoster);
    }

    @Override
    public void disconnected(AbstractXMPPConnection connection) {
        if (mRoster != null)
            mRoster.removeRosterListener(mRosterListener);
    }

    /**
     * Receivers listening for this action read the bare JID under the WIVA_ANDROID key and the
     * availability flag under PRESENCE_STATUS.
     */
    private static void sendPresenceBroadcast(Context context, String chatJid, boolean available) {
        Intent intent = new Intent("com.synozo.chat.presence");
        intent.putExtra("WIVA_ANDROID", chatJid);
        intent.putExtra("PRESENCE_STATUS", available);
        context.sendBroadcast(intent);
    }
}
