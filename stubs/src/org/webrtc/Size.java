// Stand-in for WebRTC's Size (see CameraEnumerationAndroid): a width and a height.
package org.webrtc;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
