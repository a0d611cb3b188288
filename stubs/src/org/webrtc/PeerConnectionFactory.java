// Stand-in for WebRTC's PeerConnectionFactory (WebRTC's Android library is native code that can't load on this JVM):
// makes the stand-in connections, streams and tracks, and runs their callbacks on its own signalling thread.
// Its DTLS fingerprint is the SHA-256 of a random key of its own; no DTLS runs.
package org.webrtc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    public static class Options {
        public boolean disableNetworkMonitor;
    }

    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling");
        thread.setDaemon(true);
        return thread;
    });
    final String fingerprint;

    public PeerConnectionFactory(Options options) {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) {
                hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            fingerprint = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id) {
        return new VideoTrack(id);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
