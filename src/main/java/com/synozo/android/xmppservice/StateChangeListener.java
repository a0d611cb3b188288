/*
 * Connection-state callbacks whose bodies are all empty, so subclasses override only the events
 * they need, as the avatar and chat listeners do to add and remove stanza listeners.
 */
package com.synozo.android.xmppservice;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class StateChangeListener {

    public void connected(AbstractXMPPConnection connection) {
    }

    public void connecting() {
    }

    public void disconnected(String message) {
    }

    public void disconnecting() {
    }

    public void waitingForRetry() {
    }

    public void waitingForNetwork() {
    }

    public void newConnection(AbstractXMPPConnection connection) {
    }

    public void disconnected(AbstractXMPPConnection connection) {

    }
}
