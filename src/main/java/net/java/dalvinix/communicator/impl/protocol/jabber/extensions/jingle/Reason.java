/*
 * Lists the jingle reason conditions and maps each one to and from its XML element name.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import java.util.Locale;

/** The condition of a jingle reason element (XEP-0166). */
public enum Reason {
    ALTERNATIVE_SESSION, BUSY, CANCEL, CONNECTIVITY_ERROR, DECLINE, EXPIRED, FAILED_APPLICATION,
    FAILED_TRANSPORT, GENERAL_ERROR, GONE, INCOMPATIBLE_PARAMETERS, MEDIA_ERROR, SECURITY_ERROR,
    SUCCESS, TIMEOUT, UNSUPPORTED_APPLICATIONS, UNSUPPORTED_TRANSPORTS;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US).replace('_', '-');
    }

    /** null for an unknown condition. */
    public static Reason parseString(String reason) {
        // Compares against the toString of each of the 17 values, so matching is exact and
        // case-sensitive: "busy" gives BUSY, while "BUSY" or null gives null.
        for (Reason value : values()) {
            if (value.toString().equals(reason)) {
                return value;
            }
        }
        return null;
    }
}
