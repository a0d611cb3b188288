/*
 * Refreshes contact avatars by listening on each XMPP connection for presence stanzas that carry a
 * vCard avatar-update extension and passing each one to XmppClient.resetAvatar. One StanzaListener
 * is built in the constructor, added on newConnection and on connected, and removed on
 * disconnected; Smack calls it asynchronously, off the thread that added it.
 */
package com.synozo.android.xmppservice;

import com.synozo.android.connection.XmppClient;
import com.synozo.android.utils.LogUtility;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class XMPPAvatarListener extends StateChangeListener {
    private static final String TAG = XMPPAvatarListener.class.getSimpleName();

    private final XmppClient mXmppClient;
    private StanzaListener mAvatarPacketListener;

    public XMPPAvatarListener(XmppClient xmppClient) {
        mXmppClient = xmppClient;

        mAvatarPacketListener = new StanzaListener() {

            public void processStanza(Stanza packet) {
                LogUtility.debug(TAG, "packet :: " + packet);

                mXmppClient.resetAvatar(packet);
            }

        };
    }

    @Override
    public void newConnection(AbstractXMPPConnection connection) {

        // Matches only Presence stanzas that also contain an x element in the vcard-temp:x:update
        // namespace.
        AndFilter avatarPacketFilter = new AndFilter(new StanzaTypeFilter(Presence.class), new StanzaExtensionFilter("x", "vcard-temp:x:update"));
        connection.addAsyncStanzaListener(mAvatarPacketListener, avatarPacketFilter);
    }

    @Override
    public void connected(AbstractXMPPConnection connection) {
        AndFilter avatarPacketFilter = new AndFilter(new StanzaTypeFilter(Presence.class), new StanzaExtensionFilter("x", "vcard-temp:x:update"));

        connection.addAsyncStanzaListener(mAvatarPacketListener, avatarPacketFilter);
    }

    @Override
    public void disconnected(AbstractXMPPConnection connection) {
        LogUtility.log(TAG, "XMPPAvatarListener :: disconnected :: " + connection);
        // Removal goes by reference, which is why the listener is kept in a field instead of being
        // rebuilt for each call.
        connection.removeAsyncStanzaListener(mAvatarPacketListener);
    }


}
