// Stand-in for WebRTC's AudioTrack (see MediaStreamTrack): no microphone is opened.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
