package com.synozo.android.events;

/**
 * Posted on the event bus when the XMPP connection is opened or closed, and when it is authenticated.
 */
public class ConnectionEvent {

    private final boolean connected;
    private boolean authenticated;

    public ConnectionEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
