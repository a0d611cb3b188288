/*
 * Wraps Smack's blocking command manager for one connection. It takes JIDs as strings and sends a
 * one-entry block or unblock list on each call. An interrupted wait is rethrown as a not-connected
 * error, so callers handle only Smack's exception types.
 */
package com.synozo.android.packets;

import java.util.Collections;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Blocks and unblocks a contact by JID through Smack's XEP-0191 blocking command manager.
 */
public class BlockingManager {

    private final BlockingCommandManager manager;

    private BlockingManager(XMPPConnection connection) {
        manager = BlockingCommandManager.getInstanceFor(connection);
    }

    /**
     * Returns a new wrapper on each call, around whatever manager Smack holds for the connection.
     */
    public static BlockingManager getInstanceFor(XMPPConnection connection) {
        return new BlockingManager(connection);
    }

    public void block(String jid) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        try {
            // fromOrThrowUnchecked throws an unchecked exception for a malformed JID, which falls
            // outside the declared throws.
            manager.blockContacts(Collections.<Jid>singletonList(JidCreate.fromOrThrowUnchecked(jid)));
        } catch (InterruptedException e) {
            throw new SmackException.NotConnectedException(e.toString());
        }
    }

    public void unblock(String jid) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        try {
            manager.unblockContacts(Collections.<Jid>singletonList(JidCreate.fromOrThrowUnchecked(jid)));
        } catch (InterruptedException e) {
            throw new SmackException.NotConnectedException(e.toString());
        }
    }
}
