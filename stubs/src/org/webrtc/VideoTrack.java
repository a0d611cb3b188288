// Stand-in for WebRTC's VideoTrack (see MediaStreamTrack): there is no media engine, so no frame ever reaches its sinks.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
    }
}
