// Stand-in for WebRTC's SessionDescription (WebRTC's Android library is native code that can't load on this JVM): an SDP and its type.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
