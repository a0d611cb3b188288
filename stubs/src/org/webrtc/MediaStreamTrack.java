// Stand-in for WebRTC's MediaStreamTrack (see PeerConnection): a track's id and enabled state; no media flows through it.
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
