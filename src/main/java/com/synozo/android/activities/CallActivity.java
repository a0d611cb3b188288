/*
 * Runs the screen for a single audio or video call: it reads the peer, the role and any offer SDP
 * from the launching intent, shows either a ringing screen or the call fragment, and then builds a
 * LinkRTCClient for signalling and a PeerConnectionClient for media. If the XMPP connection is not
 * up yet, setup is deferred until onConnectionEvent reports an authenticated login. Signalling
 * callbacks (SignalingEvents) and media callbacks (PeerConnectionEvents) are posted onto the UI
 * thread with runOnUiThread, where they pass SDP and ICE candidates between the two clients. Three
 * timers run alongside: one bounds the ring time, one counts call seconds and one schedules hiding
 * the controls. The flags initiator, received, iceConnected, callConnected and disconnected are
 * the shared state that decides each step. disconnect tears the call down once, stores it in the
 * database and posts a summary message into the chat.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.adpaters.EventItems;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoCall;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.constants.GroupNotificationType;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.CallStateEvent;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.CameraPreview;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.webrtc.AppRTCAudioManager;
import com.synozo.android.webrtc.AppRTCClient;
import com.synozo.android.webrtc.LinkRTCClient;
import com.synozo.android.webrtc.PeerConnectionClient;
import com.synozo.android.webrtc.PercentFrameLayout;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.util.XmppStringUtils;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * Besides the signalling, peer-connection and fragment callbacks, it is the SurfaceHolder callback
 * for the pre-answer camera preview in surfaceView; the sensor callbacks are empty.
 */
public class CallActivity extends QuickActionBarActivity
        implements SensorEventListener, AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents,
        CallFragment.OnCallEvents, SurfaceHolder.Callback {
    /**
     * Bundle keys for the call fragment's arguments: setFragment stores the peer's display name
     * under EXTRA_ROOMID and the video flag under EXTRA_VIDEO_CALL.
     */
    public static final String EXTRA_ROOMID = "org.appspot.apprtc.ROOMID";
    public static final String EXTRA_LOOPBACK = "org.appspot.apprtc.LOOPBACK";
    public static final String EXTRA_VIDEO_CALL = "org.appspot.apprtc.VIDEO_CALL";
    public static final String EXTRA_CAMERA2 = "org.appspot.apprtc.CAMERA2";
    public static final String EXTRA_DISPLAY_HUD = "org.appspot.apprtc.DISPLAY_HUD";
    public static final String EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED = "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER";
    private static final String TAG = "CallActivity";
    /**
     * Delay in milliseconds after which CallWaitTimerTask disconnects a call that has not
     * connected; startCallWaitTimer uses this value when this side placed the call and
     * CALL_WAIT_TIME when it is ringing.
     */
    private static final long CALL_WAIT_TIME_INITIATOR = 0xD698L;
    public static final long CALL_WAIT_TIME = 0xEA60L;
    /**
     * Pause in milliseconds between two plays of the outgoing ringback: the completion listener in
     * playCallRingtone posts loopingRunnable after this delay.
     */
    private static final long RINGTONE_DELAY = 0xFA0L;
    /**
     * Delay in milliseconds before a HideTimerTask scheduled by setTimer runs.
     */
    private static final long CONTROL_HIDE_TIME = 0x1388L;
    /**
     * Raw resource URIs played through MediaPlayer: ringtone is the caller's ringback in
     * playCallRingtone, ringtone_connect is played once by playConnectRingtone and ringtone_end by
     * playCallEndRingtone.
     */
    private static final Uri ringtone = Uri.parse(
            "android.resource://com.synozo.android/2131689494");
    private static final Uri ringtone_connect = Uri.parse(
            "android.resource://com.synozo.android/2131689492");
    private static final Uri ringtone_end = Uri.parse(
            "android.resource://com.synozo.android/2131689493");
    /**
     * Period of callTimer, so callTime counts whole seconds of connected time and is stored as the
     * call's duration.
     */
    private static final long SECOND = 1000L;
    public static final String SELECT_USER_ACTION = "SELECT_USER_ACTION";
    private static final String GROUP_KEY_CALL = "GROUP_KEY_CALL";
    /**
     * Request code whose RESULT_OK result carries the chosen contact, handled by
     * setupCallDetails(Intent).
     */
    private static final int REQUEST_CODE_CALL_CONTACT = 91;
    /**
     * ACTION_CALL_HANGUP and ACTION_CALL_CANCEL are both in hangUpReceiver's filter;
     * ACTION_CALL_HANGUP and ACTION_CALL_ANSWER are also set on the activity PendingIntents of the
     * call notification and come back through onNewIntentSub.
     */
    private static final String ACTION_CALL_HANGUP = "ACTION_CALL_HANGUP";
    private static final String ACTION_CALL_CANCEL = "ACTION_CALL_CANCEL";
    private static final String ACTION_CALL_ANSWER = "ACTION_CALL_ANSWER";
    /**
     * Intent actions that onNewIntentSub treats as a new incoming call; INCOMING_CALL_ACCEPTED
     * also makes onCreateSub and onNewIntentSub answer at once.
     */
    public static final String INCOMING_CALL = "INCOMING_CALL";
    public static final String INCOMING_CALL_ACCEPTED = "INCOMING_CALL_ACCEPTED";
    private static final String SHOW_ON_GOING_CALL = "SHOW_ON_GOING_CALL";
    /**
     * One id is used for every call notification, so each notify replaces the previous one and a
     * single cancel removes it; it is also the request code of the answer and hang-up
     * PendingIntents.
     */
    public static final int NOTIFICATION_ID_CALL = 2;
    private static final boolean CAPTURE_TO_TEXTURE = true;
    private static final boolean USE_OPEN_SLES = false;
    private static final boolean DISABLE_BUILT_IN_AGC = false;
    private static final boolean DISABLE_BUILT_IN_AEC = false;
    private static final boolean DISABLE_BUILT_IN_NS = false;
    private static final boolean HW_ACCELERATION_ENABLED = true;
    private static final boolean AEC_DUMP = false;
    private static final int STAT_CALLBACK_PERIOD = 1000;
    private static final boolean ENABLE_LEVEL_CONTROL = false;
    /**
     * Codec names and the audio bitrate that initParams copies into the per-call fields, which
     * then go into PeerConnectionParameters.
     */
    private static final String VIDEO_CODEC = "H264";
    private static final String AUDIO_CODEC = "OPUS";
    private static final int AUDIO_BITRATE_VALUE = 32;
    /**
     * Percent rectangles (x, y, width, height) for PercentFrameLayout.setPosition: while
     * connecting, the local preview fills the frame; after ICE connects it shrinks to a 19 by 19
     * inset at (78, 4), so it spans 78 to 97 percent across and 4 to 23 percent down.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 78;
    private static final int LOCAL_Y_CONNECTED = 4;
    private static final int LOCAL_WIDTH_CONNECTED = 19;
    private static final int LOCAL_HEIGHT_CONNECTED = 19;
    /**
     * The remote video always fills its whole layout.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    private static final int MAX_VIDEO_BITRATE_VALUE = 1700;
    private static final boolean USE_CAMERA_2 = true;
    private static final boolean NO_AUDIO_PROCESSING = false;

    /**
     * Static, so it is shared by every instance: before each missed-call notification it is reset
     * to the number of stored missed calls plus one, then sent out by countBroadcastIntent.
     */
    private static int missedCallCount;
    /**
     * Restarts the caller's ringback. It is posted by the completion listener after
     * RINGTONE_DELAY, so the tone plays, pauses and plays again until stopCallRingtone removes
     * pending posts and releases the player.
     */
    private final Runnable loopingRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != mediaPlayer) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.start();
            }
        }
    };
    /**
     * One EGL context is shared by both renderers and passed to createPeerConnection; onDestroy
     * releases it.
     */
    private EglBase rootEglBase;
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    private PercentFrameLayout localRenderLayout;
    private PercentFrameLayout remoteRenderLayout;
    private RendererCommon.ScalingType scalingType;
    private boolean commandLineRun;
    private int runTimeMs;
    private boolean activityRunning;
    private LinkRTCClient appRtcClient;
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    private AppRTCAudioManager audioManager;
    private PeerConnectionClient peerConnectionClient = null;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * Set by onIceConnected. It switches the local preview to the small inset, lets a tap toggle
     * the controls, gates stats logging and decides the activity result; it is cleared by
     * onIceDisconnected and, for video, in disconnect.
     */
    private boolean iceConnected;
    /**
     * Latched by the first reportError so that one error leads to one disconnect; it also keeps
     * onCallConnected from starting the fragment and stats.
     */
    private boolean isError;
    /**
     * True when the launching intent's action is INCOMING_CALL_ACCEPTED, which makes the screen
     * answer immediately instead of ringing.
     */
    private boolean callAccepted;
    /**
     * Taken from the CALL_DECLINED extra; on that path onCreateSub finishes before any views or
     * receivers exist, and onDestroy skips its teardown when this is set.
     */
    private boolean callDeclined;
    /**
     * Passed to disconnect by the end-chime listeners in playCallEndRingtone; when true the screen
     * leaves through backNavigation, otherwise it stays to show the end status.
     */
    private boolean finish;
    /**
     * Last hang-up reason received from the peer; getStatusText maps null to no answer.
     */
    private Reason reason;
    private ChatWindow chatWindow;
    private String username;
    private View rootView;
    private View optionsParent;
    private View callBtnParent;
    private ImageButton callButton;
    private ImageButton cancelButton;
    private ImageView avatar;
    private TextView nameText;
    private TextView statusText;
    private CallFragment callFragment;
    private Ringtone ringtonePlayer;
    private MediaPlayer mediaPlayer;
    private Handler mHandler;
    /**
     * Peer JID for this call, from the FORWARD_TO_JID extra or the chosen contact; a null value
     * stops setup in onCreateSub and onNewIntentSub.
     */
    private String jitid;
    private boolean speakerEnabled;
    private double startTime;
    private String lastActivityClassName;
    private Camera mCamera;
    private boolean mPreviewRunning;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceViewHolder;
    private CameraPreview mPreview;
    private int cameraId;
    /**
     * Copy of the FORWARD_TO_JID extra that backNavigation uses to reopen the chat with this peer.
     */
    private String jid;
    /**
     * Key of the SDP entry taken from applicationStateData in initIntentValues; it indexes the
     * buffered remote ICE candidates and stored session terminations.
     */
    private String sid;
    /**
     * Remote offer for an incoming call; null for the caller, whose offer is created locally.
     */
    private SessionDescription sdp;
    private View mDecorView;
    private PermissionsOnClickListener permissionsOnClickListener;
    private BroadcastReceiver remoteControlReceiver;
    private BroadcastReceiver hangUpReceiver;
    /**
     * Seconds since the call connected, incremented on the UI thread by callTimer and stored as
     * the duration in disconnect.
     */
    private int callTime;
    private Timer callTimer;
    /**
     * Null whenever no ring timeout is scheduled; startCallWaitTimer does nothing while it is set.
     */
    private Timer callWaitTimer;
    private Timer hideTimer;
    private PowerManager.WakeLock wakeLock;

    private boolean loopback;
    private boolean tracing;
    private boolean initiator;
    private String videoCodec;
    private boolean videoEnabled;
    private boolean useCamera2;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private int videoBitrate;
    private boolean videoCodecHwAcceleration;
    private boolean captureToTexture;
    private int audioBitrate;
    private String audioCodec;
    private boolean noAudioProcessing;
    private boolean aecDump;
    private boolean useOpenSLES;
    private boolean disableBuiltInAEC;
    private boolean disableBuiltInAGC;
    private boolean disableBuiltInNS;
    private boolean enableLevelControl;
    private int videoMaxBitrate;
    private boolean micEnabled;
    private boolean disconnected;

    /**
     * True once this side has answered; it hides the ringing controls, chooses the notification
     * actions and is stored on the call record.
     */
    private boolean received = false;
    private boolean fullScreen = true;
    /**
     * Set by playCallRingtone and cleared by playCallEndRingtone; onCallHangUp(Reason, String)
     * ignores hang-ups while it is false, and onBackPressed blocks back while it is true.
     */
    private boolean callInProcess = false;
    /**
     * Set by disconnect; after that, back always leaves the screen.
     */
    private boolean callEnded = false;
    private boolean callConnected = false;
    /**
     * Request code (zero) for the app-settings screen opened by PermissionsOnClickListener;
     * onActivityResult matches it first and retries setupCallDetails whatever the result code.
     */
    private int requestCode = 0;
    /**
     * False only while the call start waits for an authenticated connection; onConnectionEvent
     * sets it back to true when it starts the call.
     */
    private boolean eventCalled = true;

    /**
     * Results are dispatched in order: the settings screen first (matched by the requestCode
     * field), then successful permission justifications and contact picks, and finally a cancelled
     * contact picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            setupCallDetails();
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PermissionJustificationActivity.REQUEST_CODE_AUDIO:
                    // 116 is the request code that onRequestPermissionsResult listens for, so the
                    // grant result continues in setupCallDetails.
                    RenvetoManager.requestAudioCallPermission(this, 116);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_VIDEO:
                    RenvetoManager.requestVideoCallPermission(this, 116);
                    break;
                case REQUEST_CODE_CALL_CONTACT:
                    setupCallDetails(data);
                    break;
            }
        } else if ((resultCode == RESULT_CANCELED) && (null != data) && data.getAction()
                .equals("SELECT_USER_ACTION")) {
            // A contact picker cancelled with SELECT_USER_ACTION leaves the call screen, since no
            // peer was chosen.
            backNavigation();
        }
    }

    /**
     * Lifecycle entry point. It drops the screen if another call is in process, handles a declined
     * incoming call without building any UI, and otherwise initialises the screen and either
     * starts the call or defers the start until the connection is up.
     */
    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.call_layout);

        // rootView is still null at this point, so onDestroy skips its teardown for this early
        // finish.
        if (applicationStateData.callInProcess()) {
            finish();
            return;
        }

        // Keep the screen on and show the call over the lock screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        LogUtility.error(TAG, "action: " + intent.getAction());
        // The action decides whether the call is answered as soon as it is set up.
        callAccepted = INCOMING_CALL_ACCEPTED.equalsIgnoreCase(intent.getAction());

        // Declined path: initIntentValues runs only to pick up the offer SDP, sid and flags. A
        // throwaway LinkRTCClient marked ended disconnects from the session, and the screen
        // records a missed call and finishes without touching any view.
        if ((null != extras) && intent.hasExtra("CALL_DECLINED")) {
            initIntentValues();
            callDeclined = intent.getBooleanExtra("CALL_DECLINED", false);

            if (extras.containsKey("FORWARD_TO_JID")) {
                jitid = extras.getString("FORWARD_TO_JID");
            }

            if (callDeclined && (null != jitid)) {
                appRtcClient = new LinkRTCClient(this, this, false, jitid, this);
                appRtcClient.setOfferSdp(sdp);
                appRtcClient.setEnded(true);
                appRtcClient.disconnectFromRoom();
                appRtcClient = null;

                // On this path the call notification is cleared only on SDK levels above P.
                if ((Build.VERSION.SDK_INT) > Build.VERSION_CODES.P) {
                    NotificationManager notificationManager =
                            (NotificationManager) this.getSystemService(
                                    Context.NOTIFICATION_SERVICE);

                    if (null != notificationManager) {
                        notificationManager.cancel(NOTIFICATION_ID_CALL);
                    }
                }

                // The count is rebuilt from the database rather than incremented from memory: with
                // three stored missed calls it becomes 4, which is saved, passed to the
                // notification and broadcast by countBroadcastIntent.
                List<RenvetoCall> missedCalls = DBAdapter.getInstance().getMissedCallUserList();
                missedCallCount = (null != missedCalls) ? missedCalls.size() : 0;
                missedCallCount++;
                DBAdapter.setMissedCallCount(missedCallCount);
                // Sending notification along with the Received missed call message

                chatWindow = applicationStateData.getAddChatWindow(
                        XmppStringUtils.parseBareJid(jitid));

                WivaMessageService.sendMissedCallNotification(CallActivity.this, missedCallCount, videoEnabled,
                        chatWindow, missedCalls);
                countBroadcastIntent(this);
                finish();
                return;
            }
        }

        // Order matters: initParams resets the defaults, initViews registers the receivers and
        // renderers, initIntentValues overrides the defaults from the extras, and initCallUI needs
        // the resulting jitid and videoEnabled; initCallUI has already called finish when jitid is
        // null.
        initParams();
        initViews();
        initIntentValues();
        initCallUI();
        if (null == jitid) {
            return;
        }

        // With a live connection the call starts now; otherwise eventCalled is cleared and
        // onConnectionEvent repeats initCall and answerCall after authentication.
        XMPPTCPConnection connection = xmppClient.getXMPPConnection();
        if ((null != connection) && (connection.isConnected())) {
            LogUtility.error(TAG, "call initialized :: ");
            //can start call
            initCall();
            if (callAccepted) {
                answerCall();
            }
        } else {
            LogUtility.error(TAG, "adding connection listener :: ");
            eventCalled = false;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Only for the caller is the screen also flagged to show over the lock screen here;
        // onCreateSub has already added this flag to the window for both roles.
        if (initiator) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * Clears any leftover call notification, resolves the chat window and nickname for jitid and
     * picks the layout: the call fragment when this side placed or accepted the call, otherwise
     * the incoming-call controls and avatar.
     */
    private void initCallUI() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            notificationManager.cancel(NOTIFICATION_ID_CALL);
        }

        if (null == jitid) {
            finish();
            return;
        }
        // getAddChatWindow is keyed by the bare JID, so the resource part of jitid does not affect
        // which chat window is used.
        chatWindow = applicationStateData.getAddChatWindow(XmppStringUtils.parseBareJid(jitid));
        username = chatWindow.getNickname();

        runOnUiThread(new Runnable() {
            public void run() {
                nameText.setText(username);
                if (videoEnabled) {
                    statusText.setText(R.string.video_call);
                } else {
                    statusText.setText(R.string.audio_call);
                }
            }
        });

        if (callAccepted || initiator) {
            setFragment();

            // After an answer the ringing controls and the header text are hidden, since the
            // fragment takes over the screen.
            if (received) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        callBtnParent.setVisibility(View.GONE);
                        avatar.setVisibility(View.GONE);
                        nameText.setVisibility(View.GONE);
                        statusText.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            callBtnParent.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the signalling client with any stored offer. The caller goes straight to
     * setupCallDetails, which creates its own client again; the callee gets a ringing screen with
     * preview, timeout, ringtone, avatar and an answer or decline notification, and waits for
     * answerCall.
     */
    private void initCall() {
        appRtcClient = new LinkRTCClient(CallActivity.this, CallActivity.this, initiator, jitid, CallActivity.this);
        appRtcClient.setOfferSdp(sdp);
        if (initiator) {
            setupCallDetails();
        } else {
            // The pre-answer preview is wired only when both permissions are granted;
            // surfaceCreated then opens the front camera and surfaceChanged starts the preview.
            if (videoEnabled && (ContextCompat.checkSelfPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(CallActivity.this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                surfaceViewHolder = surfaceView.getHolder();
                surfaceViewHolder.addCallback(this);
                surfaceViewHolder.setKeepScreenOn(true);
            }

            // The ring timeout starts before the ringtone, so an incoming call that is never
            // answered ends after CALL_WAIT_TIME.
            startCallWaitTimer();
            playCallRingtone();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!videoEnabled) {
                        avatar.setVisibility(View.VISIBLE);
                        setAvatar(chatWindow, username);
                    }
                }
            });
            sendCallNotification();
        }
    }

    /**
     * Copies the call's role, media type, peer and offer from the current intent; a missing key
     * leaves the value that initParams set, for example initiator stays true.
     */
    private void initIntentValues() {
        final Intent intent = getIntent();

        if (intent.hasExtra("LAST_ACTIVITY")) {
            lastActivityClassName = intent.getStringExtra("LAST_ACTIVITY");
        }

        if (intent.hasExtra("FORWARD_TO_JID")) {
            jid = intent.getStringExtra("FORWARD_TO_JID");
        }

        final Bundle extras = intent.getExtras();
        if (null != extras) {

            if (extras.containsKey("VIDEO_ENABLED")) {
                videoEnabled = extras.getBoolean("VIDEO_ENABLED", true);
            }

            if (extras.containsKey("INITIATOR")) {
                initiator = extras.getBoolean("INITIATOR", true);
            }

            if (extras.containsKey("FORWARD_TO_JID")) {
                jitid = extras.getString("FORWARD_TO_JID");
            }

            if (extras.containsKey("SDP_TYPE")) {
                String sdpType;
                sdpType = extras.getString("SDP_TYPE");
                SessionDescription.Type type = SessionDescription.Type.valueOf(sdpType);
                String sdpDesc = null;

                if (extras.containsKey("SDP_DESCRIPTION")) {
                    sdpDesc = extras.getString("SDP_DESCRIPTION");
                }
                // A SessionDescription is built only when both the type and the description text
                // are present.
                if ((null != sdpType) && (null != sdpDesc)) {
                    sdp = new SessionDescription(type, sdpDesc);
                }
            }

            // The first entry of the shared SDP list replaces any SDP from the extras and its key
            // becomes sid; the whole list is then cleared, so a single offer is taken and any
            // other entries are discarded.
            final Iterator iterator = applicationStateData.getSdpList().entrySet()
                    .iterator();
            if (iterator.hasNext()) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                sdp = (SessionDescription) entry.getValue();
                sid = String.valueOf(entry.getKey());
                applicationStateData.getSdpList().clear();
            }

            // A termination already stored for this sid is consumed here and the screen leaves at
            // once.
            if (null != applicationStateData.getSessionTermination(sid)) {
                applicationStateData.removeSessionTerminate(sid);
                backNavigation();
            }
        }
    }

    /**
     * Registers the two broadcast receivers, binds the views with the ringing controls hidden,
     * wires the buttons and sets up both video renderers on a new EGL context.
     */
    private void initViews() {
        permissionsOnClickListener = new CallActivity.PermissionsOnClickListener();

        remoteControlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turning the screen off silences only an incoming call that is still ringing; the
                // call itself keeps going.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && !initiator && !iceConnected) {
                    stopCallRingtone();
                }
            }
        };

        registerReceiver(remoteControlReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        hangUpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final android.content.Intent intent) {
                // Of the two actions in the filter, only ACTION_CALL_CANCEL gets past this test;
                // that action is sent by the notification's decline button, ends the call and
                // leaves the screen.
                if (!ACTION_CALL_HANGUP.equals(intent.getAction())) {
                    cancelCall();
                    backNavigation();
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CALL_HANGUP);
        filter.addAction(ACTION_CALL_CANCEL);
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, hangUpReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        rootView = findViewById(R.id.mainLayout);

        nameText = findViewById(R.id.tvName);
        statusText = findViewById(R.id.tvStatus);
        avatar = findViewById(R.id.avatarPic);
        // Both roles start with the avatar, the answer and cancel buttons and the options hidden;
        // initCallUI, initCall or setFragment reveal what each case needs.
        avatar.setVisibility(View.GONE);

        cancelButton = findViewById(R.id.btnCancel);
        callButton = findViewById(R.id.btnCall);
        callBtnParent = findViewById(R.id.callBtnParent);
        callBtnParent.setVisibility(View.GONE);

        optionsParent = findViewById(R.id.optionsParent);
        optionsParent.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new CallActivity.CancelCallOnClickListener());
        callButton.setOnClickListener(new CallActivity.CallOnClickListener());

        surfaceView = findViewById(R.id.svLocal);

        localRender = (SurfaceViewRenderer) findViewById(R.id.local_video_view);
        remoteRender = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
        localRenderLayout = (PercentFrameLayout) findViewById(R.id.local_video_layout);
        remoteRenderLayout = (PercentFrameLayout) findViewById(R.id.remote_video_layout);

        // Tapping the remote video toggles the call controls, but only once a video call is
        // connected (see switchControl).
        remoteRenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchControl();
            }
        });

        // Both renderers must be initialised on the EGL context before updateVideoView lays them
        // out; the media overlay keeps the local view drawn above the remote one.
        rootEglBase = EglBase.create();
        localRender.init(rootEglBase.getEglBaseContext(), null);
        remoteRender.init(rootEglBase.getEglBaseContext(), null);
        localRender.setZOrderMediaOverlay(true);
        updateVideoView();
    }

    /**
     * Alternates between showing and hiding the controls on each tap of a connected video call; a
     * pending auto-hide timer is cancelled before hiding by hand so that it does not fire later.
     */
    private void switchControl() {
        if (iceConnected && videoEnabled) {
            if (fullScreen) {
                showSystemUI();
            } else {
                if (null != hideTimer) {
                    hideTimer.cancel();
                }

                hideSystemUI();
            }
            fullScreen = !fullScreen;
        }
    }

    /**
     * Takes the contact chosen in the picker; only a contact that is a Renveto contact with a chat
     * window leads to a call, anything else is ignored.
     */
    private void setupCallDetails(Intent data) {
        final ContactBean contact = (ContactBean) data.getSerializableExtra("GROUP_MEMBER_LIST");
        videoEnabled = data.getBooleanExtra("VIDEO_ENABLED", true);

        if (contact.isRenvetoContact()) {
            chatWindow = contact.getChatWindow();
            if (null != chatWindow) {
                username = chatWindow.getNickname();
                statusText.setText(R.string.video_call);
                jitid = chatWindow.getSourceJid();
                setupCallDetails();
            }
        }
    }

    /**
     * Main start path for both roles. A missing permission shows a dialog and returns, and the
     * method is re-entered from onActivityResult or onRequestPermissionsResult. It then installs
     * the fragment, starts the ring timeout, builds the peer connection factory, connects
     * signalling and, for the callee, answers the offer and replays any ICE candidates that
     * arrived early.
     */
    private void setupCallDetails() {
        if (videoEnabled) {
            runOnUiThread(new Runnable() {
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            // A video call needs both the microphone and the camera; an audio call needs only the
            // microphone.
            if ((ContextCompat.checkSelfPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(CallActivity.this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                RenvetoManager.showVideoCallPermissions(CallActivity.this, 116,
                        permissionsOnClickListener);

                return;
            }
        } else if (ContextCompat.checkSelfPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            RenvetoManager.showAudioCallPermissions(CallActivity.this, 116,
                    settingsOnClickListener);
            return;
        }
        setFragment();

        // When this runs from answerCall, received is true and the ringing controls give way to
        // the fragment.
        if (received) {
            runOnUiThread(new Runnable() {
                public void run() {
                    callBtnParent.setVisibility(View.GONE);
                    avatar.setVisibility(View.GONE);
                    nameText.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                }
            });
        }

        callFragment.onCallInit();
        startCallWaitTimer();
        if (initiator) {
            // Only the caller hears the ringback here; the callee's ringtone started in initCall
            // and answerCall stopped it.
            playCallRingtone();
        }

        // This replaces the false default from initParams with what the device supports.
        useCamera2 = Camera2Enumerator.isSupported(this);

        // Width, height, fps and bitrate are still zero unless a preview surface has already been
        // sized in surfaceChanged.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(videoEnabled, loopback, tracing, useCamera2,
                        videoWidth, videoHeight, videoFps, videoBitrate, videoCodec, videoCodecHwAcceleration,
                        captureToTexture, audioBitrate, audioCodec, noAudioProcessing, aecDump, useOpenSLES,
                        disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS, enableLevelControl);
        commandLineRun = false;
        runTimeMs = 0;
        // Replaces any client that initCall created, again with the stored offer.
        appRtcClient = new LinkRTCClient(CallActivity.this, CallActivity.this, initiator, jitid, CallActivity.this);

        appRtcClient.setOfferSdp(sdp);
        peerConnectionClient = PeerConnectionClient.getInstance();
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The factory options turn off the network monitor before the factory is created.
        options.disableNetworkMonitor = true;
        peerConnectionClient.setPeerConnectionFactoryOptions(options);
        peerConnectionClient.createPeerConnectionFactory(this, peerConnectionParameters, this);
        startCall();

        if (!initiator) {
            appRtcClient.respondSessionInitiate(sdp);
            // Candidates that arrived before the peer connection existed are buffered by sid; each
            // one goes through onRemoteIceCandidate, then the buffer is cleared so none is added
            // twice.
            final List<IceCandidate> iceCandidates = applicationStateData.getIceCandidates(sid);

            if (null != iceCandidates) {
                for (IceCandidate iceCandidate : iceCandidates) {
                    onRemoteIceCandidate(iceCandidate);
                }
                applicationStateData.getIceCandidates(sid).clear();
            }
        }
    }

    /**
     * Picks VideoCallFragment or AudioCallFragment by the media type, passes the peer name, video
     * flag, JID and role as arguments, and swaps it into the container, so only one call fragment
     * is shown at a time.
     */
    private void setFragment() {
        if (videoEnabled) {
            nameText.setText(username);
            callFragment = new VideoCallFragment();
        } else {
            // For an outgoing audio call the header text is hidden and only the avatar stays.
            if (initiator) {
                nameText.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.INVISIBLE);
            }
            setAvatar(chatWindow, username);
            callFragment = new AudioCallFragment();
        }
        final Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ROOMID, username);
        bundle.putBoolean(EXTRA_VIDEO_CALL, videoEnabled);
        bundle.putString("FORWARD_TO_JID", jitid);
        bundle.putBoolean("INITIATOR", initiator);

        callFragment.setArguments(bundle);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.call_fragment_container, callFragment);
        transaction.commit();
    }

    /**
     * Resets every per-call setting; onNewIntentSub also calls it before taking a new incoming
     * call. Zero width, height, fps and bitrate mean unset, and surfaceChanged fills them.
     */
    private void initParams() {
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        loopback = false;
        tracing = false;
        // An intent without an INITIATOR extra is therefore treated as an outgoing call, and one
        // without VIDEO_ENABLED as a video call.
        initiator = true;
        micEnabled = true;
        received = false;
        disconnected = false;
        callTime = 0;
        sdp = null;
        videoEnabled = true;
        useCamera2 = false;
        videoWidth = 0;
        videoHeight = 0;
        videoFps = 0;
        videoBitrate = 0;
        videoCodec = VIDEO_CODEC;
        videoCodecHwAcceleration = true;
        captureToTexture = true;
        audioBitrate = AUDIO_BITRATE_VALUE;
        audioCodec = AUDIO_CODEC;
        noAudioProcessing = false;
        aecDump = false;
        useOpenSLES = false;
        disableBuiltInAEC = false;
        disableBuiltInAGC = false;
        disableBuiltInNS = false;
        enableLevelControl = false;
        iceConnected = false;
        signalingParameters = null;
    }

    /**
     * Only the first grant result is checked; an empty result array, as from an interrupted
     * request, is handled like a denial and leaves the screen.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 116) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setupCallDetails();
            } else {
                backNavigation();
            }
        }
    }

    /**
     * Without a chat window the thumbnail is loaded with id -1, no color and the given name; with
     * one, the window's id, color and nickname are used, replacing the name argument.
     */
    private void setAvatar(ChatWindow window, String username) {
        long cId = -1L;
        int size = this.getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
        String color = null;
        if (null != window) {
            cId = window.getChatWindowId();
            username = window.getNickname();
            color = window.getColor();
        }
        Drawable d =
                UIUtility.loadContactPhotoThumbnail(CallActivity.this, cId, R.drawable.profile_single,
                        username, size, color);
        avatar.setImageDrawable(d);
    }

    /**
     * Saves the signalling parameters even when there is no peer connection client yet, then
     * creates the peer connection on the shared EGL context. The caller creates an offer; the
     * callee applies the offer, answers it and adds the room's candidates. The resulting local SDP
     * leaves through onLocalDescription.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters parameters) {
        signalingParameters = parameters;

        if (null == peerConnectionClient) {
            return;
        }

        peerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), localRender, remoteRender,
                signalingParameters);

        if (signalingParameters.initiator) {
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            peerConnectionClient.createOffer();
        } else {
            if (null != parameters.offerSdp) {
                peerConnectionClient.setRemoteDescription(parameters.offerSdp);
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient.createAnswer();
            }
            if (null != parameters.iceCandidates) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : parameters.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    /**
     * Posted to the UI thread, like the other callbacks below, so the peer connection and the
     * signalling client are only used from that thread.
     */
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters parameters) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectedToRoomInternal(parameters);
            }
        });
    }

    /**
     * On the caller this applies the peer's answer. It reads signalingParameters, so
     * onConnectedToRoom must have run first; a callee that receives an offer this way also creates
     * its answer.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == peerConnectionClient) {
                    LogUtility.error(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                if (!signalingParameters.initiator) {
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == peerConnectionClient) {
                    LogUtility.error(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    /**
     * Withdraws candidates that the peer has removed, guarded like onRemoteIceCandidate.
     */
    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == peerConnectionClient) {
                    LogUtility.error(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    /**
     * Closing the signalling channel ends the call with disconnect(false, false), so the screen
     * stays up to show the status.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }

    /**
     * Sends the freshly created local SDP as an offer or an answer according to the role from the
     * signalling parameters, then applies the video bitrate cap when one above zero is set.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != appRtcClient) {
                    LogUtility.debug(TAG, "Set local SDP." + sdp.description);
                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    LogUtility.debug(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    /**
     * Local candidates are trickled to the peer as they are gathered; once appRtcClient has been
     * cleared in disconnect they are dropped.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != appRtcClient) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != appRtcClient) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    /**
     * The flag is set at once on the callback's thread, and the connect handling is posted to the
     * UI thread.
     */
    @Override
    public void onIceConnected() {
        iceConnected = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCallConnected();
            }
        });
    }

    /**
     * Acts only on the first change from connected to disconnected: finish is set so that when the
     * end chime completes, disconnect also leaves the screen.
     */
    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (iceConnected) {
                    iceConnected = false;
                    finish = true;
                    playCallEndRingtone();
                }
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    /**
     * Reports arrive every STAT_CALLBACK_PERIOD milliseconds once onCallConnected enables them;
     * they are only logged while connected and error-free.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isError && iceConnected) {
                    LogUtility.error(TAG, Arrays.toString(reports));
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }

    /**
     * Local hang-up from the fragment: a full teardown that also leaves the screen.
     */
    @Override
    public void onCallHangUp() {
        disconnectCall(true, false);
    }

    /**
     * Clears the app-wide call flag and posts CallStateEvent(false) on the calling thread, which
     * is a Timer thread when CallWaitTimerTask calls it, then runs disconnect on the UI thread
     * with the given flags.
     */
    public void disconnectCall(boolean finish, boolean remote) {
        applicationStateData.setCallInProcess(false);
        EventBus.getDefault().post(new CallStateEvent(false));
        stopCamera();
        runOnUiThread(new Runnable() {
            public void run() {
                disconnect(finish, remote);
            }
        });
    }

    /**
     * Handles a hang-up signalled by the peer. It is ignored unless a call is in process and the
     * sender's bare JID equals the peer's, so the resource part does not matter. The reason is
     * kept for the status text.
     */
    public void onCallHangUp(Reason reason, String from) {
        if (callInProcess && (null != jitid) && (null != from)) {
            if (XmppStringUtils.parseBareJid(from)
                    .equals(XmppStringUtils.parseBareJid(jitid))) {
                CallActivity.this.reason = reason;
                // finish is true only for SUCCESS, so the end chime's listener leaves the screen
                // after a normal end and stays to show the status otherwise.
                finish = (reason.compareTo(Reason.SUCCESS) == 0);

                // The end chime, which performs the disconnect when it completes, is played unless
                // the call had connected and ended with SUCCESS.
                if (!callConnected || (reason.compareTo(Reason.SUCCESS) != 0)) {
                    playCallEndRingtone();
                }

                // A CANCEL received by the callee, or an EXPIRED for either role, tears the call
                // down at once instead of waiting for the chime.
                if (((reason.compareTo(Reason.CANCEL) == 0) && (!initiator)) || (reason.compareTo(Reason.EXPIRED)
                        == 0)) {
                    finish = true;
                    disconnectCall(true, true);
                }
            }
        }
    }

    /**
     * Posts or replaces the single ongoing, high-priority call notification. The text is outgoing,
     * incoming or ongoing, the last matching case winning. An unanswered incoming call gets
     * decline and answer actions; every other state gets one hang-up action.
     */
    private void sendCallNotification() {
        int color;
        color = ContextCompat.getColor(this, R.color.notification_color);
        final String user = chatWindow.getNickname();
        String message = getString(R.string.outgoing_call);

        if (!initiator) {
            message = getString(R.string.incoming_call);
        }

        if (callConnected) {
            message = getString(R.string.ongoing_call);
        }

        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(user);
        inboxStyle.addLine(message);
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(CallActivity.this).setSmallIcon(R.drawable.android_status_notification)
                        .setColor(color).setContentTitle(user).setContentText(message).setStyle(inboxStyle)
                        .setGroup(GROUP_KEY_CALL).setTicker(message).setGroupSummary(true)
                        .setPriority(Notification.PRIORITY_HIGH).setAutoCancel(false).setOngoing(true);
        Intent intent = new Intent(this, CallActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory("call");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Decline is a package-limited broadcast handled by hangUpReceiver; answer is an activity
        // intent that reaches onNewIntentSub with ACTION_CALL_ANSWER.
        if (!initiator && !received) {
            Intent cancel = new Intent(ACTION_CALL_CANCEL);
            cancel.setPackage(getPackageName());
            cancel.putExtra("JITID_VALUE", jitid);
            cancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 1, cancel, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(R.drawable.notification_call_hangup_icon, getString(R.string.decline),
                    cancelIntent);

            Intent answer = new Intent(this, CallActivity.class);
            answer.setAction(ACTION_CALL_ANSWER);

            answer.addCategory("call");
            answer.putExtra("JITID_VALUE", jitid);
            answer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent answerIntent =
                    PendingIntent.getActivity(this, NOTIFICATION_ID_CALL, answer, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(R.drawable.notification_call_icon, getString(R.string.answer), answerIntent);
        } else {
            // The hang-up action reopens this activity with ACTION_CALL_HANGUP, which
            // onNewIntentSub turns into onCallHangUp.
            Intent cancel = new Intent(this, CallActivity.class);
            cancel.setAction(ACTION_CALL_HANGUP);
            cancel.addCategory("call");
            cancel.putExtra("JITID_VALUE", jitid);
            cancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent cancelIntent =
                    PendingIntent.getActivity(this, NOTIFICATION_ID_CALL, cancel, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(R.drawable.notification_call_hangup_icon, getString(R.string.hangup),
                    cancelIntent);
        }
        // Tapping the notification brings back the running screen (clear-top, single-top); its
        // ACTION_MAIN action matches no branch in onNewIntentSub, so it only brings the screen to
        // the front.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        NotificationManager mNotifyMgr =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNotifyMgr) {
            mNotifyMgr.notify(NOTIFICATION_ID_CALL, notification);
        }
    }

    @Override
    public void onCameraSwitch() {
        if (null != peerConnectionClient) {
            peerConnectionClient.switchCamera();
        }
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        updateVideoView();
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        if (null != peerConnectionClient) {
            peerConnectionClient.changeCaptureFormat(width, height, framerate);
        }
    }

    /**
     * Returns the new microphone state; with no peer connection client the state is unchanged and
     * returned as it is.
     */
    @Override
    public boolean onToggleMic() {
        if (null != peerConnectionClient) {
            micEnabled = !micEnabled;
            peerConnectionClient.setAudioEnabled(micEnabled);
        }
        return micEnabled;
    }

    /**
     * Opens the chat with the peer and closes the call screen.
     */
    @Override
    public void onMessage() {
        HashMap paramsMap = new HashMap<>();
        paramsMap.put("JITID_VALUE", jitid);
        ApplicationStateManagementUtility.launchActivity(CallActivity.this, ChatActivity.class, paramsMap);
        backNavigation();
    }

    /**
     * Calls the same peer again after an ended call: this side becomes the caller with no stored
     * offer, and disconnected is cleared so that the next disconnect runs in full;
     * setupCallDetails then creates a fresh offer and signalling client.
     */
    @Override
    public void onCallBack() {
        received = false;
        disconnected = false;
        initiator = true;
        callTime = 0;
        iceConnected = false;
        sdp = null;

        if (videoEnabled) {
            statusText.setText(R.string.video_call);
            updateVideoView();
        }
        callFragment.onCallStarted();
        setupCallDetails();
        playCallRingtone();
    }

    @Override
    public void onCancel() {
        backNavigation();
    }

    /**
     * Each call flips the speakerphone and returns the new state.
     */
    @Override
    public boolean onSpeaker() {
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        speakerEnabled = !speakerEnabled;

        if (speakerEnabled) {
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setSpeakerphoneOn(false);
        }
        return speakerEnabled;
    }

    /**
     * Pausing releases the pre-answer preview camera and stops WebRTC capture; onResumeSub
     * restarts capture but not the preview.
     */
    @Override
    public void onPauseSub() {
        super.onPauseSub();
        releaseCamera();
        activityRunning = false;

        if (null != peerConnectionClient) {
            peerConnectionClient.stopVideoSource();
        }
    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();
        activityRunning = true;

        if (null != peerConnectionClient) {
            peerConnectionClient.startVideoSource();
        }
    }

    /**
     * The preview camera is released first so that WebRTC capture can open it; received must be
     * set before setupCallDetails so that the ringing controls get hidden.
     */
    private void answerCall() {
        //Release the camera resource for reuse
        releaseCamera();
        received = true;
        stopCallRingtone();
        setupCallDetails();
    }

    /**
     * Skipped for the early-finish paths (declined call, or a call already in process), where no
     * receivers or renderers were set up. Otherwise it unregisters both receivers, runs
     * disconnect, which does nothing more if the call was already torn down, and releases the
     * renderers, the EGL context and any pending ringback restarts.
     */
    @Override
    protected void onDestroy() {
        if (!callDeclined && null != rootView) {
            if (null != remoteControlReceiver) {
                unregisterReceiver(remoteControlReceiver);
            }

            if (null != hangUpReceiver) {
                unregisterReceiver(hangUpReceiver);
            }
            disconnect();
            activityRunning = false;
            if (null != localRender) {
                localRender.release();
                localRender = null;
                localRenderLayout.setVisibility(View.INVISIBLE);
            }

            if (null != remoteRender) {
                remoteRender.release();
                remoteRender = null;
                remoteRenderLayout.setVisibility(View.INVISIBLE);
            }

            if (null != rootEglBase) {
                rootEglBase.release();
            }

            if (null != mHandler) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        super.onDestroy();
    }

    /**
     * Lets other code mark the call as answered, which affects the ringing controls, the
     * notification actions and the stored call record.
     */
    public void setReceived(boolean received) {
        this.received = received;
    }

    /**
     * Returns the index of the first front-facing camera, or -1 when there is none.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Opens the front camera for the pre-answer preview; without one nothing happens. If the open
     * throws a RuntimeException after a camera was already assigned, that camera is released and
     * the open is tried once more. Every branch returns during the first pass, so the loop never
     * repeats.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraId = findFrontFacingCamera();
        if (cameraId >= 0) {
            while (true) {
                try {
                    mCamera = Camera.open(cameraId);
                    try {
                        mCamera.setPreviewDisplay(holder);
                    } catch (IOException e) {
                        stopCamera();
                    }
                    return;
                } catch (RuntimeException e) {
                    if (null != mCamera) {
                        stopCamera();
                        mCamera = Camera.open(cameraId);
                        try {
                            mCamera.setPreviewDisplay(holder);
                        } catch (IOException ex) {
                            stopCamera();
                        }
                        return;
                    }
                    stopCamera();
                    return;
                } catch (Exception e) {
                    stopCamera();
                    return;
                }
            }
        }
    }

    /**
     * Can be called off the UI thread (disconnectCall runs it on the timer thread), so hiding the
     * view is posted to the UI thread; the camera is stopped and released only when it is open.
     */
    private void stopCamera() {
        runOnUiThread(new Runnable() {
            public void run() {
                surfaceView.setVisibility(View.GONE);
            }
        });

        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPreviewRunning = false;
        }
    }

    /**
     * Fills an unset preview size and frame rate, caps them and picks the closest size the camera
     * supports. For example, with nothing set it asks for 1280 by 720 at 30 fps, and a camera that
     * offers 1280 by 720 gets exactly that. The chosen values also feed PeerConnectionParameters
     * when setupCallDetails runs later.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Make sure to stop the preview before resizing or reformatting it.
        if (null == mCamera) {
            return;
        }

        // A running preview must be stopped before its parameters change.
        if (mPreviewRunning) {
            mCamera.stopPreview();
        }
        if ((0 == videoWidth) || (0 == videoHeight)) {
            videoWidth = 1280;
            videoHeight = 720;
        }
        if (0 == videoFps) {
            videoFps = 30;
        }

        // Both dimensions are capped at 1280 and the rate at 30, so a stored 1920 by 1080 becomes
        // 1280 by 1080 before the closest-size match.
        videoWidth = Math.min(videoWidth, 1280);
        videoHeight = Math.min(videoHeight, 1280);
        videoFps = Math.min(videoFps, 30);

        Camera.Parameters parameters = mCamera.getParameters();
        final Size size = CameraEnumerationAndroid.getClosestSupportedSize(convertSizes(parameters.
                        getSupportedPreviewSizes()),
                videoWidth, videoHeight);
        parameters.setPreviewSize(size.width, size.height);
        mCamera.setParameters(parameters);
        setCameraDisplayOrientation(this, cameraId, mCamera);
        mCamera.startPreview();
        mPreviewRunning = true;
    }

    /**
     * Converts the old camera API's preview sizes into the WebRTC Size type that
     * getClosestSupportedSize expects, keeping their order.
     */
    static List<Size> convertSizes(List<Camera.Size> cameraSizes) {
        final List<Size> sizes = new ArrayList<Size>();
        for (Camera.Size size : cameraSizes) {
            sizes.add(new Size(size.width, size.height));
        }
        return sizes;
    }

    /**
     * Plays the connect chime once, and only when no player is active; onCallConnected calls
     * stopCallRingtone first, which releases the ringback player and clears mediaPlayer. When
     * playback completes the player is reset, not released.
     */
    private void playConnectRingtone() {
        if (null != mediaPlayer) {
            return;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getBaseContext(), ringtone_connect);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (IOException ignored) {
        }

        mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
            }
        });
    }

    /**
     * Marks the call as no longer in process and swaps any current player for the end chime. The
     * actual teardown happens in the completion or error listener, which calls disconnect with the
     * finish field as it is at that moment, so the screen closes only after the chime.
     */
    private void playCallEndRingtone() {
        callInProcess = false;
        applicationStateData.setCallInProcess(false);
        LogUtility.error(TAG, "callInProcess 01: " + applicationStateData.callInProcess());
        if (null != mediaPlayer) {
            mediaPlayer.release();
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getBaseContext(), ringtone_end);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (IOException ignored) {
        }

        mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();

                disconnect(finish, false);
            }
        });

        mediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                disconnect(finish, false);

                return false;
            }
        });
    }

    /**
     * Marks a call in process app-wide. The callee hears the system default ringtone; the caller
     * hears the ringback resource on the voice-call stream, repeated through loopingRunnable. Each
     * branch returns early if its player already exists, so repeated calls do not stack players.
     */
    private void playCallRingtone() {
        callInProcess = true;
        applicationStateData.setCallInProcess(true);
        if (!initiator) {
            if (null != ringtonePlayer) {
                return;
            }
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtonePlayer = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtonePlayer.play();
        } else {
            if (null != mediaPlayer) {
                return;
            }
            // The Handler is bound to the looper of the calling thread, which is where
            // loopingRunnable will run.
            mHandler = new Handler();
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setDataSource(getBaseContext(), ringtone);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            } catch (IOException e) {
                LogUtility.error(TAG, "Exception ", e);
            }

            mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtility.error(TAG, "completed");
                    mHandler.postDelayed(loopingRunnable, RINGTONE_DELAY);
                }
            });
        }
    }

    /**
     * Stops and drops the system ringtone only while it is playing, cancels any scheduled ringback
     * restart, and stops and releases whichever MediaPlayer is held; null players are skipped.
     */
    private void stopCallRingtone() {
        if ((null != ringtonePlayer) && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }
        if (null != mHandler) {
            mHandler.removeCallbacks(loopingRunnable);
        }
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Marks the signalling client as ended before the normal local hang-up path runs.
     */
    private void cancelCall() {
        if (null != appRtcClient) {
            appRtcClient.setEnded(true);
        }
        stopCallRingtone();
        onCallHangUp();
    }

    /**
     * With no recorded previous screen the activity is finished through
     * ApplicationStateManagementUtility; if the previous screen was ChatActivity and a JID is
     * known, the chat with that JID is reopened first. Any other recorded screen just finishes.
     */
    private void backNavigation() {
        if ((null == lastActivityClassName) || lastActivityClassName.isEmpty()) {
            ApplicationStateManagementUtility.finishActivity(this);
        } else {
            if (lastActivityClassName.equalsIgnoreCase(ChatActivity.class.getSimpleName()) && (null != jid)) {
                HashMap paramsMap = new HashMap<>();
                paramsMap.put("JITID_VALUE", jid);
                paramsMap.put("CHAT_LIST", "CHAT_LIST");
                ApplicationStateManagementUtility.launchActivity(this, ChatActivity.class, paramsMap);
            }

            finish();
        }
    }

    /**
     * Does nothing for audio calls. The remote view always fills the frame; the local view fills
     * it while connecting and becomes a small aspect-fit inset once ICE is connected; only the
     * local view is mirrored.
     */
    private void updateVideoView() {
        if ( !videoEnabled ) return;
        remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
        remoteRender.setScalingType(scalingType);
        remoteRender.setMirror(false);

        if (iceConnected) {
            localRenderLayout.setPosition(
                    LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
            localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        } else {
            localRenderLayout.setPosition(
                    LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
            localRender.setScalingType(scalingType);
        }
        localRender.setMirror(true);

        localRender.requestLayout();
        remoteRender.requestLayout();
    }

    /**
     * Both accessors require an existing peer connection client; it is null before
     * setupCallDetails and after disconnect.
     */
    public SessionDescription getRemoteDescription() {
        return peerConnectionClient.getRemoteDescription();
    }

    public void setRemoteDescription(SessionDescription remoteDescription) {
        peerConnectionClient.setRemoteDescription(remoteDescription);
    }
    /**
     * Records the start time, connects to the room only for the caller (the callee answers through
     * respondSessionInitiate right after), starts the audio manager with the video flag passed as
     * a string, and refreshes the notification.
     */
    private void startCall() {
        if ( appRtcClient == null) {
           return;
        }

        // Start room connection.
        startTime = RenvetoManager.getCurrentTime();

        if (initiator) {
            appRtcClient.connectToRoom(roomConnectionParameters);
        }

        audioManager = AppRTCAudioManager.create(this, new Runnable() {
                    @Override
                    public void run() {
                        onAudioManagerChangedState();
                    }
                },
                videoEnabled ? "true" : "false");
        audioManager.init();
        sendCallNotification();
    }

    /**
     * callConnected is set first so that the refreshed notification reads as ongoing. The ring
     * timeout is stopped so it cannot end a live call, and the ringback gives way to the connect
     * chime before the seconds counter starts.
     */
    private void onCallConnected() {
        callConnected = true;
        sendCallNotification();
        stopCamera();
        if ( videoEnabled ) {
            setTimer();
        }
        stopCallWaitTimer();
        stopCallRingtone();
        playConnectRingtone();
        startCallTime();

        // The fragment, the header and the stats are switched only when the media side exists and
        // no error was reported.
        if (peerConnectionClient != null && !isError) {
            appRtcClient.setStarted(true);
            callFragment.onCallStarted();
            if ( videoEnabled ) {
                nameText.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
            }
            updateVideoView();
            // Enable statistics callback.
            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        }
    }

    /**
     * Ends the call while keeping the screen up; only the local state is torn down.
     */
    private void disconnect() {
        disconnect(false, false);
    }
    // Disconnect from remote resources, dispose of local resources, and exit.
    private void disconnect(boolean finish, boolean remoteDisconnect) {
        // These steps run on every call, even a repeated one, so timers and sounds are always
        // stopped.
        callEnded = true;
        applicationStateData.setCallInProcess(false);
        stopCallRingtone();
        stopCallWaitTimer();
        stopCallTime();
        showSystemUI();
        // Everything below runs once per call; initParams and onCallBack clear the flag again.
        if (disconnected) return;

        // An incoming call that never connected counts as missed and raises a missed-call
        // notification; every other end simply clears the call notification.
        if (!initiator && !callConnected) {
            final List<RenvetoCall> calls = DBAdapter.getInstance()
                    .getMissedCallUserList();
            missedCallCount = (null == calls) ? 0 : calls.size();
            missedCallCount++;
            DBAdapter.setMissedCallCount(missedCallCount);
            // Sending notification along with the Received missed call message
            if ( null != chatWindow) {
                WivaMessageService.sendMissedCallNotification(CallActivity.this, missedCallCount, videoEnabled, chatWindow, calls);
                countBroadcastIntent(this);
            }
        } else {
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.cancel(NOTIFICATION_ID_CALL);
            }
        }

        disconnected = true;

        // When the screen is not leaving, the fragment is told the reason and the status text
        // shows it, for example call declined.
        if (!finish) {
            if ( null != callFragment) {
                callFragment.onCallEnded(reason);
            }
            avatar.setVisibility(View.GONE);
            callBtnParent.setVisibility(View.GONE);
            statusText.setText(getStatusText(this, reason, initiator));
            statusText.setVisibility(View.VISIBLE);
        }

        if ((null != chatWindow)) {
            // A call that never reached startCall still gets a start time, namely the moment it
            // was recorded.
            if (startTime <= 0) {
                startTime = RenvetoManager.getCurrentTime();
            }

            final RenvetoCall call = new RenvetoCall();
            call.setReceived(received);
            call.setOutGoing(initiator);
            call.setChatWindowId(chatWindow.getChatWindowId());
            call.setVideo(videoEnabled);
            call.setDuration(callTime);
            call.setHandle(chatWindow.getSourceJid());
            call.setNickname(chatWindow.getNickname());
            call.setStartTime(startTime);
            DBAdapter.getInstance().insert(call);
            int msgIcon;
            String messageStatus = "";
            String duration = "";
            RenvetoMessage message;
            int contentType;
            String callDuration;

            // With a positive duration the text gets the formatted length in parentheses; a
            // zero-length incoming call gets the missed prefix instead. For example, an incoming
            // audio call that was never answered reads as missed followed by the call label.
            if (call.getDuration() > 0) {
                duration = " (" + DateTimeUtility
                        .formatCallDuration(call.getDuration(), this) + ")";
            } else if (!call.isOutGoing()) {
                messageStatus = getString(R.string.missed) + " ";
            }

            String finalDate =
                    DateTimeUtility.format12Hour(new Date((RenvetoManager.getAdjustedTime(call.
                            getStartTime()))));

            // Content types as assigned here: 13 (DialedVideoCall) for any outgoing call, audio ones
            // included, ReceivedVideoCall for an incoming video call and ReceivedAudioCall for an
            // incoming audio call. Any call with zero duration is overridden to MissedVideoCall for
            // video or MissedAudioCall for audio.
            if (videoEnabled) {
                messageStatus += getString(R.string.video_call);

                if (initiator) {
                    msgIcon = GroupNotificationType.VIDEO_ICON_DIALED;
                    contentType = EventItems.DialedVideoCall;

                    if (call.getDuration() <= 0) {
                        contentType = EventItems.MissedVideoCall;
                    }
                } else {
                    contentType = EventItems.ReceivedVideoCall;
                    msgIcon = GroupNotificationType.VIDEO_ICON;

                    if (call.getDuration() <= 0) {
                        contentType = EventItems.MissedVideoCall;
                    }
                }
            } else {
                messageStatus += getString(R.string.Call);

                if (initiator) {
                    msgIcon = GroupNotificationType.AUDIO_ICON_DIALED;
                    contentType = 13;

                    if (call.getDuration() <= 0) {
                        contentType = EventItems.MissedAudioCall;
                    }
                } else {
                    msgIcon = GroupNotificationType.AUDIO_ICON;
                    contentType = EventItems.ReceivedAudioCall;

                    if (call.getDuration() <= 0) {
                        contentType = EventItems.MissedAudioCall;
                    }
                }
            }

            //Missed call - Received
            //Dialed call - Dialed
            //Disconnected call -  Received/Dialed
            callDuration = String.format(getString(R.string.call_at), messageStatus, duration, finalDate);

            // The summary is stored in the chat as an inline message and broadcast within the
            // package so that an open chat can show it.
            message = RenvetoManager
                    .addInlineMessage(chatWindow, callDuration, msgIcon, (initiator), contentType);
            broadcastIntent(this, message);
        }
        activityRunning = false;
        // For video, iceConnected is cleared so updateVideoView puts the local view back to full
        // frame.
        if ( videoEnabled ) {
            nameText.setVisibility(View.VISIBLE);
            iceConnected = false;
            updateVideoView();
        } else {
            nameText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
        // Signalling, media and audio are released in that order and their fields are set to null,
        // so later callbacks hit the null guards.
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }
        if (null != peerConnectionClient) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (null != audioManager) {
            audioManager.close();
            audioManager = null;
        }
        // For video calls iceConnected has already been cleared above, so only an audio call that
        // connected and saw no error reports RESULT_OK.
        if (iceConnected && !isError) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        if ( finish ) {
            backNavigation();
        }
    }

    /**
     * The broadcast is limited to this app's package and is skipped when the context is null.
     */
    private void broadcastIntent(Context context, RenvetoMessage wivaMessage) {
        Intent intent = new Intent("com.synozo.android.services");
        intent.putExtra("wivaMessage", wivaMessage);

        if ( null != context) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Maps a hang-up reason to the status text; CANCEL depends on the role: no answer for the
     * caller and missed call for the callee. Null and any reason not listed also give no answer.
     * Returns an empty string when there is no context.
     */
    public static String getStatusText(
                                    Context context, Reason reason, boolean initiator) {
        if ( null == context) {
           return "";
        }
        String status;
        if ( null == reason) {
            status = context.getString(R.string.no_answer);
        } else if (reason.compareTo(Reason.DECLINE) == 0) {
            status = context.getString(R.string.call_declined);
        } else if (reason.compareTo(Reason.SUCCESS) == 0) {
            status = context.getString(R.string.call_ended);
        } else if (reason.compareTo(Reason.BUSY) == 0) {
            status = context.getString(R.string.call_busy);
        } else if (reason.compareTo(Reason.CANCEL) == 0 && initiator) {
            status = context.getString(R.string.no_answer);
        } else if (reason.compareTo(Reason.CANCEL) == 0 && !initiator) {
            status = context.getString(R.string.missed_call);
        } else {
            status = context.getString(R.string.no_answer);
        }
        return status;
    }

    /**
     * The message is not shown; this is a plain disconnect that keeps the screen up.
     */
    private void disconnectWithErrorMessage(final String errorMessage) {
        disconnect();
    }

    // Helper functions.
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    /**
     * Schedules a single CallWaitTimerTask with the delay for this side's role; onCallConnected
     * and disconnect cancel it.
     */
    private void startCallWaitTimer() {
        if (null != callWaitTimer) {
            return;
        }

        callWaitTimer = new Timer();
        CallActivity.CallWaitTimerTask callWaitTimerTask = new CallActivity.CallWaitTimerTask();
        long time = initiator ? CALL_WAIT_TIME_INITIATOR : CALL_WAIT_TIME;
        callWaitTimer.schedule(callWaitTimerTask, time);
    }

    private void stopCallWaitTimer() {
        if (null != callWaitTimer) {
            callWaitTimer.cancel();
            callWaitTimer = null;
        }
    }

    /**
     * Starts after one second and runs at a fixed rate; the increment and the fragment update are
     * posted to the UI thread, so callTime is only changed there.
     */
    private void startCallTime() {
        callTimer = new Timer();
        callTimer.scheduleAtFixedRate(new java.util.TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callTime += 1;
                        callFragment.updateTime(callTime);
                    }
                });
            }
        }, SECOND, SECOND);
    }

    /**
     * The timer is cancelled but the field is kept, so calling this again does nothing more.
     */
    private void stopCallTime() {
        if (null != callTimer) {
            callTimer.cancel();
        }
    }

    private void hideSystemUI() {
    }

    /**
     * Schedules the auto-hide timer; when mDecorView is set it also applies the stable,
     * full-screen layout flags and schedules a second timer.
     */
    private void showSystemUI() {
        setTimer();

        if (null != mDecorView) {
            mDecorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            setTimer();
        }
    }

    /**
     * Each call creates a new Timer and hideTimer keeps only the latest, so switchControl can
     * cancel just that one.
     */
    private void setTimer() {
        hideTimer = new Timer();
        CallActivity.HideTimerTask hideTimerTask = new CallActivity.HideTimerTask();
        hideTimer.schedule(hideTimerTask, CONTROL_HIDE_TIME);
    }

    private void onAudioManagerChangedState() {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Back is ignored while a call is in process and not yet ended.
     */
    @Override
    public void onBackPressed() {
        if (!callInProcess || callEnded) {
            backNavigation();
        }
    }

    /**
     * Broadcasts carrying an end reason are passed to onCallHangUp(Reason, String) together with
     * the sender's JID, which is checked against the current peer there.
     */
    @Override
    protected void onCallReciever(final Context context, final Intent intent) {
        if ((null != intent) && intent.hasExtra("CALL_END_REASON")) {
            onCallHangUp((Reason) intent.getSerializableExtra("CALL_END_REASON"),
                    (String) intent.getSerializableExtra("FROM_JID"));
        }
    }

    /**
     * While the screen is alive, a new incoming call replaces the intent so that initIntentValues
     * reads the new extras, removes the old fragment and runs the same setup as onCreateSub,
     * except that it does not wait for the connection. Notification answer and hang-up actions
     * arrive here as well.
     */
    @Override
    public void onNewIntentSub(Intent intent) {
        super.onNewIntentSub(intent);

        if (intent.hasExtra("LAST_ACTIVITY")) {
            lastActivityClassName = intent.getStringExtra("LAST_ACTIVITY");
        }

        if (intent.hasExtra("FORWARD_TO_JID")) {
            jid = intent.getStringExtra("FORWARD_TO_JID");
        }

        callAccepted = INCOMING_CALL_ACCEPTED.equalsIgnoreCase(intent.getAction());

        if (INCOMING_CALL.equals(intent.getAction()) || callAccepted) {
            setIntent(intent);
            if (null != callFragment) {
                getFragmentManager().beginTransaction()
                        .remove(getFragmentManager().findFragmentById(R.id.call_fragment_container)).
                        commit();
            }
            initParams();
            initIntentValues();

            // An audio call hides the video surfaces left over from an earlier video call.
            if ( !videoEnabled ) {
               localRender.setVisibility(View.INVISIBLE);
               remoteRenderLayout.setVisibility(View.INVISIBLE);
               localRenderLayout.setVisibility(View.INVISIBLE);
               remoteRenderLayout.setVisibility(View.INVISIBLE);
            }
            initCallUI();
            if (null == jitid) {
                return;
            }
            initCall();

            if (callAccepted) {
                answerCall();
            }
        } else if (ACTION_CALL_ANSWER.equals(intent.getAction())) {
            answerCall();
        } else if (ACTION_CALL_HANGUP.equals(intent.getAction())) {
            onCallHangUp();
        }
    }

    /**
     * Broadcasts the current static missed-call count within this app's package.
     */
    private static void countBroadcastIntent(Context context) {
        Intent intent = new Intent("com.synozo.message.count.call");
        intent.putExtra("WIVA_MESSAGE_COUNT", missedCallCount);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * True only when the audio mode is MODE_IN_CALL.
     */
    public static boolean isCallActive(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager.getMode() == AudioManager.MODE_IN_CALL);
    }

    /**
     * Tries to open each front-facing camera in turn and returns the last one that opened, or
     * null; if reading camera info throws, whatever was opened so far is returned.
     */
    public static Camera getCameraInstance() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        final int noOfCameras = Camera.getNumberOfCameras();
        Camera camera = null;
        for (int i = 0; i < noOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        camera = Camera.open(i);
                    } catch (RuntimeException ignored) {
                    }
                }
            } catch (final Exception ignored) {
                return camera;
            }
        }
        return camera;
    }

    /**
     * Releases the preview camera without stopping its preview first and removes the preview view
     * from the local layout.
     */
    private void releaseCamera() {
        if (null != mCamera) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
            localRenderLayout.removeView(mPreview);
        }
    }

    /**
     * Turns the device rotation into degrees and combines it with the sensor orientation, mirrored
     * for front cameras. For example, a front camera at 270 with the device at 0 gives (270 + 0) %
     * 360 = 270, then (360 - 270) % 360 = 90; a back camera at 90 with the device at 90 gives (90
     * - 90 + 360) % 360 = 0.
     */
    public void setCameraDisplayOrientation(Context context,
                                            int cameraId, Camera camera) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getDeviceCurrentOrientation(context);

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Returns one of the Surface.ROTATION constants for the default display.
     */
    public static int getDeviceCurrentOrientation(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Starts a call that was deferred until the XMPP login. eventCalled keeps later
     * reconnects from starting it a second time.
     */
    @Override
    protected void onConnectionEvent(boolean connected, boolean authenticated) {
        LogUtility.error(TAG, "ConnectionListener :authenticated: " + authenticated);

        // Unauthenticated events, and any event after the call has started, do nothing.
        if (  authenticated && !eventCalled) {
            eventCalled = true;
            //start process
            initCall();
            if (callAccepted) {
                answerCall();
            }
        }
    }

    /**
     * The cancel button, which declines a ringing call or abandons one in progress: it ends the
     * call and leaves the screen.
     */
    private class CancelCallOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            cancelCall();
            backNavigation();
        }
    }

    /**
     * The answer button on the ringing screen.
     */
    private class CallOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            answerCall();
        }
    }

    /**
     * The positive button opens this app's settings page with the requestCode field, so returning
     * runs setupCallDetails again; the negative button cancels and leaves the screen.
     */
    private class PermissionsOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                Intent settingIntent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri =
                        Uri.parse("package:" + getApplicationContext().getPackageName());

                settingIntent.setData(uri);
                startActivityForResult(settingIntent, requestCode);
            } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                setResult(RESULT_CANCELED);
                dialog.cancel();
                backNavigation();
            }
        }
    }

    /**
     * Runs hideSystemUI on the UI thread once the CONTROL_HIDE_TIME delay has passed.
     */
    private class HideTimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    hideSystemUI();
                }
            });
        }
    }

    /**
     * Fires when the ring timeout expires without a connection. It clears the lock-screen and
     * keep-screen-on flags and ends the call: the callee's screen closes, while the caller's stays
     * to show the status, for example no answer when no reason arrived.
     */
    private class CallWaitTimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.
                            LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            disconnectCall(!initiator, false);
        }
    }

}
