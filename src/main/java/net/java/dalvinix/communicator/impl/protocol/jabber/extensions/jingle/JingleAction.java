package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.Locale;

/** The action attribute of a jingle element (XEP-0166), plus the source-add and source-remove of SSRC signalling. */
public enum JingleAction {
    CONTENT_ACCEPT, CONTENT_ADD, CONTENT_MODIFY, CONTENT_REJECT, CONTENT_REMOVE, DESCRIPTION_INFO,
    SECURITY_INFO, SESSION_ACCEPT, SESSION_INFO, SESSION_INITIATE, SESSION_TERMINATE, SOURCE_ADD,
    SOURCE_REMOVE, TRANSPORT_ACCEPT, TRANSPORT_INFO, TRANSPORT_REJECT, TRANSPORT_REPLACE;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US).replace('_', '-');
    }

    /** null for an unknown action. */
    public static JingleAction parseString(String action) {
        for (JingleAction value : values()) {
            if (value.toString().equals(action)) {
                return value;
            }
        }
        return null;
    }
}
