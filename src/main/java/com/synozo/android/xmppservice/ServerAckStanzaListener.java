/*
 * For each stanza it receives, marks the message with that stanza's id as sent, calling
 * IncomingMessage.setMessageSent with the context held by the XmppClient singleton.
 */
package com.synozo.android.xmppservice;

import com.synozo.android.activities.IncomingMessage;
import com.synozo.android.connection.XmppClient;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class ServerAckStanzaListener implements StanzaListener {

    public ServerAckStanzaListener() {
    }

    @Override
    public void processStanza(Stanza stanza) throws SmackException.NotConnectedException {
        IncomingMessage.setMessageSent(XmppClient.getInstance().getContext(), stanza.getStanzaId());
    }
}
