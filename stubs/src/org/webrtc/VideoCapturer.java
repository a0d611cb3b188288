// Stand-in for WebRTC's VideoCapturer (its frames feed WebRTC's native engine, which can't load on this JVM).
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();
}
