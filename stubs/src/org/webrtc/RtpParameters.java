// Stand-in for WebRTC's RtpParameters (see RtpSender): one encoding with its bitrate cap.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {
        encodings.add(new Encoding());
    }
}
