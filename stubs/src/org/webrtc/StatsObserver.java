// Stand-in for WebRTC's StatsObserver (see PeerConnection): receives the reports of getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
