/*
 * Wraps one WebRTC peer connection behind a shared instance whose public methods mostly post a
 * task to a single-thread executor, so the fields change on that thread and the calls run in the
 * order made. The expected order is factory options, createPeerConnectionFactory,
 * createPeerConnection, then offer or answer, remote description and candidates, and finally
 * close. The library's SDP and connection callbacks are posted back onto the same executor before
 * they reach the events object. After the first reported error, most operations do nothing until a
 * new factory is created.
 */
package com.synozo.android.webrtc;

import android.content.Context;

import com.synozo.android.utils.LogUtility;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * The peer connection of the current call (one at a time, hence the single instance): its
 * factory, local audio and camera tracks, offer/answer and ICE candidates. All work runs in order
 * on one thread, and the results go to PeerConnectionEvents.
 */
public class PeerConnectionClient {

    private static final String TAG = "PeerConnectionClient";
    /**
     * Created once with the class; close does not shut the executor down, so the same instance and
     * thread serve call after call.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * Every task runs here one after another, which keeps the fields consistent without locks; the
     * exception is getRemoteDescription, which reads from other threads under a lock.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private Context context;
    private PeerConnectionFactory.Options options;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private MediaConstraints sdpMediaConstraints;
    private SurfaceViewRenderer remoteRender;
    private CameraVideoCapturer videoCapturer;
    private boolean videoCapturerStopped;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    /**
     * The description created locally, held until setLocalDescription succeeds so that
     * onSetSuccess can report it.
     */
    private SessionDescription localSdp;
    // Remote candidates wait here until the remote description is set.
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    /**
     * Runs on its own thread and only queues stats requests onto the executor.
     */
    private Timer statsTimer;
    /**
     * Decides in onSetSuccess whether a success means the offer is ready or the answer has
     * arrived; createOffer and createAnswer overwrite the value taken from the signalling
     * parameters.
     */
    private boolean isInitiator;
    /**
     * Set by the first reportError and checked before most work, so one failure stops the call's
     * later steps; only createPeerConnectionFactory resets it.
     */
    private boolean isError;

    /**
     * Callbacks of the peer connection, called on its thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * The call's media settings as the call screen chooses them; this client uses the video
     * switch, the capture format and the maximum video bitrate.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        boolean useCamera2, int videoWidth, int videoHeight, int videoFps,
                                        int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                        boolean captureToTexture, int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean enableLevelControl) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * Read when the factory task runs, so set it before calling createPeerConnectionFactory.
     */
    public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
        this.options = options;
    }

    /**
     * Starts a new call: the state of the previous one is dropped.
     */
    public void createPeerConnectionFactory(final Context context, final PeerConnectionParameters peerConnectionParameters,
                                            final PeerConnectionEvents events) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The fields are replaced inside the task, so they change in queue order, after
                // the tasks of any earlier call such as close.
                PeerConnectionClient.this.context = context;
                PeerConnectionClient.this.peerConnectionParameters = peerConnectionParameters;
                PeerConnectionClient.this.events = events;
                // Clearing the error flag, the held description and the candidate queue lets a new
                // call start after a failed one.
                isError = false;
                localSdp = null;
                queuedRemoteCandidates = null;
                // Hands the application context to the library before the factory is built.
                ContextUtils.initialize(context.getApplicationContext());
                factory = new PeerConnectionFactory(options);
            }
        });
    }

    public void createPeerConnection(EglBase.Context renderEGLContext, final SurfaceViewRenderer localRender,
                                     final SurfaceViewRenderer remoteRender,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is created without a factory or after an error, and no error is reported
                // for it.
                if (factory == null || isError) {
                    return;
                }
                isInitiator = signalingParameters.initiator;
                // A fresh queue means remote candidates are held from now until drainCandidates
                // runs after the descriptions are set.
                queuedRemoteCandidates = new LinkedList<>();
                PeerConnectionClient.this.remoteRender = remoteRender;
                sdpMediaConstraints = new MediaConstraints();
                // Audio is always requested from the peer; video only for video calls.
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                        String.valueOf(peerConnectionParameters.videoCallEnabled)));
                peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcObserver);

                MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS");
                if (peerConnectionParameters.videoCallEnabled) {
                    videoCapturer = createCameraCapturer(new Camera2Enumerator(context));
                    startVideoSourceInternal();
                    localVideoTrack = factory.createVideoTrack("ARDAMSv0");
                    // The local preview is fed straight from the camera track, not through the
                    // connection.
                    localVideoTrack.addSink(localRender);
                    mediaStream.addTrack(localVideoTrack);
                }
                localAudioTrack = factory.createAudioTrack("ARDAMSa0");
                mediaStream.addTrack(localAudioTrack);
                // Audio is added for every call and video only when enabled. The stream is
                // attached in this task, ahead of any queued offer or answer, so both tracks go
                // into the SDP.
                peerConnection.addStream(mediaStream);
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // Marks this side as offerer, so onSetSuccess reports the offer once the local
                    // description is set.
                    isInitiator = true;
                    peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // Marks this side as answerer; the remote offer must already be set by an
                    // earlier setRemoteDescription call, which the queue keeps in order.
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // Success comes back through sdpObserver.onSetSuccess, where the held
                    // candidates may be added.
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
                }
            }
        });
    }

    public SessionDescription getRemoteDescription() {
        // Called from other threads; the lock is the same one close holds while disposing, so the
        // connection is not read mid-dispose.
        synchronized (this) {
            PeerConnection pc = peerConnection;
            return pc == null ? null : pc.getRemoteDescription();
        }
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // Candidates are held while the queue exists; once drainCandidates nulls it,
                    // they go straight to the connection.
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // Held candidates are added first, so the removal also covers any of them.
                    drainCandidates();
                    peerConnection.removeIceCandidates(candidates);
                }
            }
        });
    }

    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Disables or re-enables the local track in place; it stays in the stream.
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    public void setVideoMaxBitrate(final int maxBitrateKbps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || localVideoTrack == null) {
                    return;
                }
                for (RtpSender sender : peerConnection.getSenders()) {
                    if (sender.track() == localVideoTrack) {
                        RtpParameters parameters = sender.getParameters();
                        for (RtpParameters.Encoding encoding : parameters.encodings) {
                            // Converts kbps to bps, so 500 becomes 500000, and every encoding of
                            // the local video sender gets the same cap; values above 2147483
                            // overflow int.
                            encoding.maxBitrateBps = maxBitrateKbps * 1000;
                        }
                        sender.setParameters(parameters);
                    }
                }
            }
        });
    }

    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only restarts a capturer that stopVideoSource stopped; one that never started or
                // is missing is left alone.
                if (videoCapturerStopped) {
                    startVideoSourceInternal();
                }
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !videoCapturerStopped) {
                    try {
                        // stopCapture can be interrupted; the interrupt is only logged, and the
                        // capturer counts as stopped anyway.
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        LogUtility.error(TAG, "Exception ", e);
                    }
                    videoCapturerStopped = true;
                }
            }
        });
    }

    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !isError) {
                    videoCapturer.switchCamera();
                }
            }
        });
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !isError) {
                    videoCapturer.changeCaptureFormat(width, height, framerate);
                }
            }
        });
    }

    /**
     * While enabled, stats are reported every periodMs.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        // Any running timer is cancelled first, so a second call replaces the period rather than
        // adding another timer; this runs on the caller's thread.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer();
            // Each tick only queues the request on the executor, so stats reads happen in order
            // with all other work. A period of 0 or less makes Timer.schedule throw, so enabling
            // needs a positive period.
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnection != null && !isError) {
                                peerConnection.getStats(new StatsObserver() {
                                    @Override
                                    public void onComplete(StatsReport[] reports) {
                                        events.onPeerConnectionStatsReady(reports);
                                    }
                                }, null);
                            }
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    public void close() {
        // The timer is stopped on the caller's thread first; stats tasks already queued run after
        // the close task, find peerConnection null and do nothing.
        enableStatsEvents(false, 0);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Disposed under the lock that getRemoteDescription takes.
                synchronized (PeerConnectionClient.this) {
                    if (peerConnection != null) {
                        peerConnection.dispose();
                        peerConnection = null;
                    }
                }
                if (videoCapturer != null) {
                    try {
                        // The camera is stopped before it is disposed, and both happen before the
                        // factory goes.
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        LogUtility.error(TAG, "Exception ", e);
                    }
                    videoCapturer.dispose();
                    videoCapturer = null;
                }
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                localAudioTrack = null;
                localVideoTrack = null;
                remoteRender = null;
                // events is kept after close, so a second close reports closed again; the next
                // createPeerConnectionFactory replaces it.
                if (events != null) {
                    events.onPeerConnectionClosed();
                }
            }
        });
    }

    /**
     * The front camera when there is one, else the first; null without a camera, and the video
     * track then goes out without capture.
     */
    private CameraVideoCapturer createCameraCapturer(Camera2Enumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName);
            }
        }
        return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0]) : null;
    }

    /**
     * Unset sizes are 1280x720 at 30 fps.
     */
    private void startVideoSourceInternal() {
        if (videoCapturer != null) {
            // Each zero or negative value falls back to its default on its own: 0x0 at 15 fps
            // captures 1280x720 at 15 fps.
            videoCapturer.startCapture(peerConnectionParameters.videoWidth > 0 ? peerConnectionParameters.videoWidth : 1280,
                    peerConnectionParameters.videoHeight > 0 ? peerConnectionParameters.videoHeight : 720,
                    peerConnectionParameters.videoFps > 0 ? peerConnectionParameters.videoFps : 30);
            // Marks capture as running, so stopVideoSource will stop it.
            videoCapturerStopped = false;
        }
    }

    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            // Runs only on the executor with peerConnection set. The queue is nulled, so later
            // candidates bypass it and a second call does nothing.
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    private void reportError(final String errorMessage) {
        // Logged at once on the calling thread; the report is queued so it runs in order with
        // other work.
        LogUtility.error(TAG, "Peerconnection error: " + errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first error reaches events; the flag stays set until the next
                // createPeerConnectionFactory.
                if (!isError) {
                    events.onPeerConnectionError(errorMessage);
                    isError = true;
                }
            }
        });
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Re-posted to the executor, so events are called on the client's own thread, in order
            // with its other work.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Any other state is ignored; only FAILED becomes an error.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only a stream with exactly one video track is rendered; a stream with no
                    // video or several video tracks is not shown.
                    if (peerConnection != null && !isError && stream.videoTracks.size() == 1 && remoteRender != null) {
                        stream.videoTracks.get(0).addSink(remoteRender);
                    }
                }
            });
        }
    }

    /**
     * The offerer reports its offer once it is set and adds the held candidates once the answer
     * is; the answerer reports its answer and adds them once the answer is set.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        localSdp = sdp;
                        // Applying the local description reports back through onSetSuccess on this
                        // same observer.
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    if (isInitiator) {
                        // The remote description tells the offerer's two cases apart: null means
                        // its own offer was just set.
                        if (peerConnection.getRemoteDescription() == null) {
                            events.onLocalDescription(localSdp);
                        } else {
                            drainCandidates();
                        }
                    } else if (peerConnection.getLocalDescription() != null) {
                        events.onLocalDescription(localSdp);
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // A failure to create or set either description stops the call's further work through
            // reportError.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
