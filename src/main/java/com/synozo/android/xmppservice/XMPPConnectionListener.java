/*
 * Keeps one RenvetoConnectionListener, created lazily on connect and attached to the given
 * connection, then removed from that connection and discarded on disconnect so the next connect
 * builds a fresh one. Both callbacks share the mConnectionListener field, so connect and
 * disconnect are expected to alternate.
 */
package com.synozo.android.xmppservice;

import com.synozo.android.connection.RenvetoConnectionListener;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.utils.LogUtility;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;

/**
 * Attaches one RenvetoConnectionListener to each connection and detaches it again on disconnect.
 */
public class XMPPConnectionListener extends StateChangeListener {

    protected String TAG = XMPPConnectionListener.class.getSimpleName();

    private ConnectionListener mConnectionListener;

    private final XmppClient mXmppClient;

    public XMPPConnectionListener(XmppClient xmppClient) {
        mXmppClient = xmppClient;
    }

    public void disconnected(AbstractXMPPConnection connection) {
        LogUtility.error(TAG, "ALI:: removeConnectionListener :removeConnectionListener: ");
        if (connection != null)
            connection.removeConnectionListener(mConnectionListener);
        mConnectionListener = null;
    }

    public void connected(AbstractXMPPConnection connection) {
        // A listener is only built when none is held, so calling connected twice without a
        // disconnect in between adds the same instance again.
        if (mConnectionListener == null)
            mConnectionListener = new RenvetoConnectionListener(mXmppClient);
        connection.addConnectionListener(mConnectionListener);
    }
}
