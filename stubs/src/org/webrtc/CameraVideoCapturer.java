// Stand-in for WebRTC's CameraVideoCapturer (see VideoCapturer): a camera capturer that can switch cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    void switchCamera();
}
