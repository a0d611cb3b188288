/*
 * Routes incoming chat and normal messages from each XMPP connection to
 * IncomingMessage.processPacket. A single StanzaListener created in the constructor is added when
 * a connection is new or connected and removed on disconnect, and Smack runs it asynchronously, so
 * processing happens off the thread that added it.
 */
package com.synozo.android.xmppservice;

import android.content.Context;

import com.synozo.android.activities.IncomingMessage;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.utils.LogUtility;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Stanza;

public class XMPPChatPacketListener extends StateChangeListener {
    private static final String TAG = XMPPChatPacketListener.class.getSimpleName();

    private final XmppClient mXmppClient;
    private StanzaListener mChatPacketListener;
    private Context mContext;

    public XMPPChatPacketListener(XmppClient xmppClient) {
        mXmppClient = xmppClient;
        // The context is read once from XmppClient here and reused for every message.
        mContext = mXmppClient.getContext();
        mChatPacketListener = new StanzaListener() {

            @Override
            public void processStanza(Stanza packet) {
                LogUtility.log(TAG, "XMPPChatPacketListener::mChatPacketListener:: Thread Id "+Thread.currentThread().getId());
                IncomingMessage.processPacket(mContext, packet);
            }

        };
    }


    @Override
    public void newConnection(AbstractXMPPConnection connection) {
        LogUtility.log(TAG, "XMPPChatPacketListener :: newConnection :: " + connection);

        // NORMAL_OR_CHAT lets through only message stanzas of type normal or chat, so groupchat,
        // headline and error messages never reach processPacket.
        connection.addAsyncStanzaListener(mChatPacketListener, MessageTypeFilter.NORMAL_OR_CHAT);
    }

    @Override
    public void disconnected(AbstractXMPPConnection connection) {
        LogUtility.log(TAG, "XMPPChatPacketListener :: disconnected :: " + connection);

        connection.removeAsyncStanzaListener(mChatPacketListener);
    }

    @Override
    public void connected(AbstractXMPPConnection connection) {
        LogUtility.log(TAG, "XMPPChatPacketListener :: connected :: " + connection);

        connection.addAsyncStanzaListener(mChatPacketListener, MessageTypeFilter.NORMAL_OR_CHAT);
    }
}
