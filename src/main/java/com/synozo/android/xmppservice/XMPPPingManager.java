/*
 * Watches keepalive pings and asks the XmppClient to reconnect when one fails. A static block sets
 * Smack's default ping interval when the class loads. connected and disconnected register and
 * unregister this object as the failure listener on that connection's PingManager.
 */
package com.synozo.android.xmppservice;

import com.synozo.android.connection.XmppClient;
import com.synozo.android.utils.LogUtility;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class XMPPPingManager extends StateChangeListener implements PingFailedListener {

    private static final String TAG = XMPPPingManager.class.getSimpleName();
    /**
     * 5 * 60 = 300 seconds, one ping every five minutes.
     */
    public static final int PING_INTERVAL_SECONDS = 5 * 60;

    private final XmppClient mXmppClient;

    static {
        // Runs once at class load, before connected can ask for any PingManager.
        PingManager.setDefaultPingInterval(PING_INTERVAL_SECONDS);
    }

    public XMPPPingManager(XmppClient xmppClient) {
        mXmppClient = xmppClient;
    }
    
    @Override
    public void connected(AbstractXMPPConnection connection) {
        PingManager.getInstanceFor(connection).registerPingFailedListener(this);
    }

    @Override
    public void disconnected(AbstractXMPPConnection connection) {
        PingManager.getInstanceFor(connection).unregisterPingFailedListener(this);
    }

    @Override
    public void pingFailed() {
        LogUtility.info(TAG, "ping failed: issuing reconnect");
        mXmppClient.reconnect();
    }
}
