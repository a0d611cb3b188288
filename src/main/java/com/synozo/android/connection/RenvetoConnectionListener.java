/*
 * Forwards Smack connection lifecycle callbacks to EventBus as ConnectionEvents and mirrors some
 * of them into XmppClient's state. A closure caused by an error marks the client Disconnected,
 * while a normal close only posts the event. A new connection marks it Connected, and
 * authentication posts an event flagged as authenticated.
 */
package com.synozo.android.connection;

import com.synozo.android.events.ConnectionEvent;
import com.synozo.android.utils.LogUtility;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class RenvetoConnectionListener implements ConnectionListener {

    private static final String TAG = RenvetoConnectionListener.class.getSimpleName();
    private final XmppClient xmppClient;

    public RenvetoConnectionListener(final XmppClient xmppClient) {
        this.xmppClient = xmppClient;
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        LogUtility.info(TAG,"addConnectionListener :connectionClosedOnError: " + e);
        EventBus.getDefault().post(new ConnectionEvent(false));
        xmppClient.updateState(XmppClient.State.Disconnected);
    }

    @Override
    public void connectionClosed() {
        // Unlike the error case, a normal close leaves the XmppClient state unchanged.
        EventBus.getDefault().post(new ConnectionEvent(false));
        LogUtility.info(TAG, "addConnectionListener :connectionClosed");
    }

    @Override
    public void connected(XMPPConnection connection) {
        EventBus.getDefault().post(new ConnectionEvent(true));
        xmppClient.updateState(XmppClient.State.Connected);
        LogUtility.info(TAG, "addConnectionListener :connected: " + connection);
        LogUtility.info(TAG, " connection connected time:" + System.currentTimeMillis());
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        ConnectionEvent connectionEvent = new ConnectionEvent(true);
        connectionEvent.setAuthenticated(true);
        EventBus.getDefault().post(connectionEvent);
        LogUtility.info(TAG, "addConnectionListener :authenticated: " + connection);
    }
}
