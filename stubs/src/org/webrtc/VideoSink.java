// Stand-in for WebRTC's VideoSink: what a VideoTrack renders to (see VideoTrack: no frames here).
package org.webrtc;

public interface VideoSink {
}
