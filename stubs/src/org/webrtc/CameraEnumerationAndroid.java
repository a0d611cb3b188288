// Stand-in for WebRTC's CameraEnumerationAndroid (part of WebRTC's Android library, which can't load on this JVM): its
// choice of the supported size closest to a requested one.
package org.webrtc;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraEnumerationAndroid {
    public static Size getClosestSupportedSize(List<Size> supportedSizes, final int requestedWidth, final int requestedHeight) {
        return Collections.min(supportedSizes, Comparator.comparingInt(
                size -> Math.abs(requestedWidth - size.width) + Math.abs(requestedHeight - size.height)));
    }
}
