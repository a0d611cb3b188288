/*
 * Runs the background side of the XMPP client as a JobIntentService and, through static members,
 * rings incoming calls, posts missed-call notifications and keeps a background timer. Work queued
 * through enqueueWork reaches onHandleWork, which registers app state and, once per
 * ConnectivityManager, a network callback that forwards each available network to
 * ConnectivityUtility. An incoming call reaches DoCall either directly or later from connected(),
 * when setPendingCall, setBridgeOfferSdp, setOffererJid and setIsVideoEnabled were called first.
 * Missed calls are stored in the database, then summarised in one notification that shares the
 * call notification id. The static flags are read and written by all callers in the process
 * without locking; only the network monitor registration is synchronized.
 */
package com.synozo.android.xmppservice;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.CallActivity;
import com.synozo.android.activities.CallContactsActivity;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.adpaters.EventItems;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoCall;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.constants.GroupNotificationType;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.services.BackgroundJobService;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ConnectivityUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jxmpp.util.XmppStringUtils;
import org.webrtc.SessionDescription;

public class WivaMessageService extends JobIntentService
{
    public static final String SERVICE_THREAD_NAME = "Localily.Service";
    public static final String ACTION_CONNECT = "com.synozo.action.CONNECT";
    /**
     * Sixty seconds in milliseconds: the disconnect delay before API 26, and divided by 20 for the
     * job deadline from API 26.
     */
    public static final long DELAY_TIME = 60 * 1000;
    private static final String TAG = WivaMessageService.class.getSimpleName();
    /**
     * Shared by the incoming-call and missed-call notifications, so posting one replaces the
     * other.
     */
    public static final int NOTIFICATION_ID_CALL = 2;
    /**
     * JobScheduler id for BackgroundJobService; scheduling again with the same id replaces the job
     * still pending.
     */
    private static final int JOB_ID_BACKGROUND = 0;
    private static boolean cameraOpen = false;
    /**
     * Becomes true only when the pre-API-26 timer disconnects the client; cleared on each
     * updateBackgroundTimer call and after a pending call is rung.
     */
    private static boolean mInBackground = false;
    /**
     * Filled in onCreate; getNotificationManager fills the notification manager itself when static
     * code runs before onCreate.
     */
    public static DownloadManager mDm;
    public static NotificationManager mNotificationManager;
    /**
     * The latest disconnect timer and its task, kept so the next updateBackgroundTimer call can
     * cancel it before posting another.
     */
    private static Handler mHandler;
    private static Runnable mRunnable;

    private long mHandlerThreadId;
    private static final LinkedList<String> jingleList = new LinkedList<>();
    private static final String GROUP_KEY_CALL = "GROUP_KEY_CALL";
    /**
     * Pending-call state written by the static setters and consumed, then cleared, by
     * DoCall(Context).
     */
    private static boolean mPendingCall = false;
    private static SessionDescription mBridgeOfferSdp;
    private static String mOffererJid;
    private static boolean mIsVideoEnabled = false;
    private JingleIQ offerJiq;
    private boolean callPush = false;
    /** The manager that the network callback is registered with: one callback a process, as the service ends after each work item. */
    private static ConnectivityManager monitoredBy;
    private static final String JINGLE_KEY = "jingle";
    private static final int JOB_ID = 1000;
    private static JobScheduler jobScheduler;

    private static boolean mIsAlive = false;

    public static boolean isCameraOpen() {
        return cameraOpen;
    }

    public static void setCameraOpen(boolean cameraOpen) {
        WivaMessageService.cameraOpen = cameraOpen;
    }

    public static void setPendingCall(boolean isPendingCall) {
        mPendingCall = isPendingCall;
    }

    public static void setIsVideoEnabled(boolean isVideoEnabled) {

        mIsVideoEnabled = isVideoEnabled;
    }

    public static void setBridgeOfferSdp(SessionDescription bridgeOfferSdp) {

        mBridgeOfferSdp = bridgeOfferSdp;
    }

    public static void setOffererJid(String offererJid) {

        mOffererJid = offererJid;
    }

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects one job id per service class. JOB_ID must stay distinct from
        // JOB_ID_BACKGROUND (0).
        enqueueWork(context, WivaMessageService.class, JOB_ID, work);
    }

    public static boolean isInBackground() {
        return mInBackground;
    }

    public static void setInBackground(boolean background) {
        mInBackground = background;
    }

    public static boolean isAlive(){
        return mIsAlive;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Marks the service as running for the rest of the app; onDestroy clears the flag.
        ApplicationStateData.getInstance().setXmppServiceRunning(true);
        mDm = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Only fills the app context when none is set, so an existing one is kept.
        if (ApplicationStateData.getInstance().getAppContext() == null) {
            ApplicationStateData.getInstance().setAppContext(getApplicationContext());
        }
        // Each new service instance starts with no call in process, which lets the background
        // disconnect go ahead.
        ApplicationStateData.getInstance().setCallInProcess(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // App state is registered on every start, before the base class handles the intent.
        ApplicationStateData.getInstance().register();
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed, replacing
        // whatever value the base class returned.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Closing the app's task drops the XMPP connection when a client exists.
        XmppClient client = XmppClient.getInstance();
        if (client != null) {
            client.disconnectConnection();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any foreground notification this service posted, along with its state.
        stopForeground(true);
        ApplicationStateData.getInstance().setXmppServiceRunning(false);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Runs for each queued work item, so register may run more than once for one start.
        ApplicationStateData.getInstance().register();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The monitor method returns early when already registered with this manager, so
            // repeated work items add no second callback.
            registerConnectivityNetworkMonitor(getApplicationContext());
        }
    }

    public long getmHandlerThreadId() {
        return mHandlerThreadId;
    }

    public void setmHandlerThreadId(long mHandlerThreadId) {
        this.mHandlerThreadId = mHandlerThreadId;
    }

    /**
     * Entry point once the connection is up: rings a call held with setPendingCall(true),
     * otherwise does nothing.
     */
    public static void connected(Context context) {

        if (mPendingCall) {
            DoCall(context);
        }
    }

    public static void DoCall(Context context) {

        // Checked again so a direct call with nothing pending does nothing; initiator is false
        // because this side receives the offer.
        if (mPendingCall) {
            DoCall(context,
                    sid,
                    mBridgeOfferSdp,
                    mOffererJid,
                    false,
                    mIsVideoEnabled);
            // Clearing the pending flag, offer and video flag after ringing stops a later
            // connected() call from ringing the same offer twice.
            mPendingCall = false;
            mBridgeOfferSdp = null;
            mIsVideoEnabled = false;
            mInBackground = false;
        }
    }

    private static String sid;

    /**
     * Rings an incoming call: stores the offer in app state under sid, then builds extras shared
     * by every intent below. sdp must not be null, since its type and description are read; from
     * API 29 the chat window for forwardTo must not be null either.
     */
    public static void DoCall(
            Context context,
            String sid,
            SessionDescription sdp,
            String forwardTo,
            boolean initiator,
            boolean isVideoEnabled) {
        Bundle intentExtras = new Bundle();
        ApplicationStateData appState = ApplicationStateData.getInstance();
        // The extras carry the SDP as its type name and description text alongside the copy stored
        // under sid.
        appState.setSdp(sid, sdp);
        // Clears the in-process flag before ringing; the pre-API-26 background timer only
        // disconnects while this flag is false.
        appState.setCallInProcess(false);

        intentExtras.putString("FORWARD_TO_JID", forwardTo);
        intentExtras.putBoolean("INITIATOR", initiator);
        intentExtras.putString("SDP_TYPE", sdp.type.toString());
        intentExtras.putString("SDP_DESCRIPTION", sdp.description);
        intentExtras.putBoolean("VIDEO_ENABLED", isVideoEnabled);

        LogUtility.error(TAG, "calling IS_APP_IN_FOREGROUND:: "+ApplicationStateData.IS_APP_IN_FOREGROUND);
        // From API 29 the call rings through a high-priority notification with a full-screen
        // intent; older versions start CallActivity straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            LogUtility.error(TAG, "calling fullScreenIntent");
            int notificationColor = ContextCompat.getColor(context, R.color.notification_color);
            ChatWindow chatWindow = appState.getAddChatWindow(forwardTo);
            String nickName = chatWindow.getNickname();
            String msg;
            Integer iconType;
            if (isVideoEnabled) {
                msg = String.format(context.getString(R.string.incoming_video_call), "Localily");
                iconType = GroupNotificationType.VIDEO_ICON;
            }
            else {
                msg = String.format(context.getString(R.string.incoming_audio_call), "Localily");
                iconType = GroupNotificationType.AUDIO_ICON;
            }
            // The full-screen intent opens CallActivity with action INCOMING_CALL and
            // CALL_ACCEPTED false.
            Intent callIntent = new Intent(context, CallActivity.class);
            callIntent.setAction("INCOMING_CALL");
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callIntent.putExtras(intentExtras);
            callIntent.putExtra("CALL_ACCEPTED", false);
            // Request codes 0, 1 and 2 keep the full-screen, answer and decline PendingIntents
            // separate.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // CATEGORY_CALL with the full-screen intent lets the platform present this as a call
            // rather than a plain alert.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wiva_channel_id")
                    .setSmallIcon(R.drawable.android_status_notification)
                    .setColor(notificationColor) // small icon background (circle) color
                    .setContentTitle(nickName)
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(fullScreenPendingIntent, true);

            // The answer intent differs from the full-screen one only by its
            // INCOMING_CALL_ACCEPTED action.
            Intent callIntentAccept = new Intent(context, CallActivity.class);
            callIntentAccept.setAction("INCOMING_CALL_ACCEPTED");
            callIntentAccept.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callIntentAccept.putExtras(intentExtras);
            callIntentAccept.putExtra("CALL_ACCEPTED", false);

            PendingIntent callIntentAcceptPendIntent = PendingIntent.getActivity(context, 1, callIntentAccept, PendingIntent.FLAG_UPDATE_CURRENT);
            // The decline intent carries only the decline flag, JID and initiator, with no action,
            // flags or SDP extras.
            Intent callIntentDecline = new Intent(context, CallActivity.class);
            callIntentDecline.putExtra("CALL_DECLINED", true);
            callIntentDecline.putExtra("FORWARD_TO_JID", forwardTo);
            callIntentDecline.putExtra("INITIATOR", initiator);
            PendingIntent callIntentDeclinePendIntent = PendingIntent.getActivity(context, 2, callIntentDecline, PendingIntent.FLAG_UPDATE_CURRENT);
            // Decline is added first and Answer second; getActionText colours their labels red and
            // green.
            builder.addAction(R.drawable.notification_msg_icon, getActionText(context, R.string.decline, R.color.color_red), callIntentDeclinePendIntent)
                    .addAction(iconType, getActionText(context, R.string.Answer, R.color.color_green), callIntentAcceptPendIntent);
            Notification notification  = builder.build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under NOTIFICATION_ID_CALL, so a later missed-call notification replaces it.
            notificationManager.notify(NOTIFICATION_ID_CALL, notification);

        }
        else {
            LogUtility.error(TAG, "calling activity");
            // NEW_TASK is set because context may not be an activity, which the platform needs for
            // startActivity.
            Intent intent = new Intent();
            intent.setAction("INCOMING_CALL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(context, CallActivity.class);
            intent.putExtras(intentExtras);
            context.startActivity(intent);
        }
    }
    /**
     * Wraps the string resource in a Spannable; from API 25 one foreground colour span covers the
     * whole text, below that the text is returned uncoloured.
     */
    public static Spannable getActionText(Context context, int resId, int colorId) {
        Spannable spannable = new SpannableString(context.getText(resId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            spannable.setSpan(
                    new ForegroundColorSpan(context.getColor(colorId)),
                    0,
                    spannable.length(),
                    0
            );
        }
        return spannable;
    }

    /**
     * Returns at once when logged out. With the app not in the foreground, API 26 and later
     * schedule BackgroundJobService, while older versions arm a 60-second main-thread timer that
     * disconnects the client; in the foreground only mInBackground is cleared.
     */
    public static void updateBackgroundTimer() {
        if (DBAdapter.getInstance().isLoggedOut()) {
            return;
        }
        final ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
        LogUtility.error(TAG, "updateBackgroundTimer :: IS_APP_IN_FOREGROUND:: "+ApplicationStateData.IS_APP_IN_FOREGROUND);
        // Reset before the check, so a foreground call always leaves mInBackground false.
        mInBackground = false;
        if (!ApplicationStateData.IS_APP_IN_FOREGROUND) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                LogUtility.info(TAG, "XMPPTCPCONNECTION:: background jobScheduler:: ");
                scheduleJob(ApplicationStateData.getInstance().getApplicationContext());
                mIsAlive = true;
            }else {
                // Cancels the previous timer so only the most recent call's 60-second countdown
                // can fire.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
                mHandler = new Handler(Looper.getMainLooper());

                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Conditions are checked again when the timer fires, so returning to the
                        // foreground, logging out or a call in process during the delay keeps the
                        // connection.
                        if (!ApplicationStateData.IS_APP_IN_FOREGROUND && !DBAdapter.getInstance().isLoggedOut() && !ApplicationStateData.getInstance().callInProcess()) {
                            LogUtility.error(TAG, "XMPPTCPCONNECTION:: updateBackgroundTimer :: disconnect():: ");
                            XmppClient xmppClient = XmppClient.getInstance();
                            if(xmppClient != null)
                                xmppClient.disconnect();
                            mInBackground = true;
                        }
                    }
                };
                LogUtility.info(TAG, "XMPPTCPCONNECTION:: updateBackgroundTimer :: postDelayed:: ");
                mHandler.postDelayed(mRunnable, DELAY_TIME);
            }
        }
    }

    @SuppressLint("StringFormatMatches")
    public static void sendMissedCallNotification(Context context, boolean isVideo, final String from) {
        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(from);

        String onScreenMessage = context.getString(R.string.missed) + " ";
        String inlineMessage ;
        Integer icon;
        int inlineCallType ;

        if (isVideo) {
            onScreenMessage += context.getString(R.string.video_call);
            inlineMessage = onScreenMessage;
            inlineCallType = EventItems.MissedVideoCall;
            icon = GroupNotificationType.VIDEO_ICON;
        }
        else
        {
            onScreenMessage += context.getString(R.string.Call);
            inlineMessage = onScreenMessage;
            inlineCallType = EventItems.MissedAudioCall;
            icon = GroupNotificationType.AUDIO_ICON;
        }

        // Duration 0 with received and outgoing both false records an unanswered incoming call.
        RenvetoCall renvetoCall = new RenvetoCall();
        renvetoCall.setReceived(false);
        renvetoCall.setOutGoing(false);
        renvetoCall.setChatWindowId(chatWindow.getChatWindowId());
        renvetoCall.setVideo(isVideo);
        renvetoCall.setDuration(0.0);
        renvetoCall.setHandle(chatWindow.getSourceJid());
        renvetoCall.setNickname(chatWindow.getNickname());
        renvetoCall.setStartTime(RenvetoManager.getCurrentTime());

        // The insert runs before the missed-call query below, so the count is taken with this call
        // already stored.
        DBAdapter.getInstance().insert(renvetoCall);
        // The start time passes through getAdjustedTime before it is formatted for the inline
        // message.
        String simpleDate = DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(renvetoCall.getStartTime())));
        inlineMessage = String.format(context.getString(R.string.call_at), inlineMessage, "", simpleDate);
        RenvetoManager.addInlineMessage(chatWindow, inlineMessage, icon, false, inlineCallType);

        List<RenvetoCall> unseenCalls = DBAdapter.getInstance().getMissedCallUserList();
        // A null list counts as zero missed calls.
        int missedCallCount = unseenCalls != null ? unseenCalls.size() : 0;
        DBAdapter.setMissedCallCount(missedCallCount);
        sendMissedCallNotification(context, missedCallCount, isVideo, chatWindow, unseenCalls);
    }

    @SuppressLint("StringFormatInvalid")
    public static void sendMissedCallNotification(Context context, int missedCallCount, boolean isVideo, ChatWindow chatWindow, List<RenvetoCall> unseenCalls) {
        boolean isOneCallType = true;
        Set<String> nickNameSet = new HashSet<>();
        String notificationEvent = context.getString(R.string.missed_voice_call);
        if (isVideo) {
            notificationEvent = context.getString(R.string.missed_video_call);
        }

        String nickName = chatWindow.getNickname();
        // Example: count 3 with two video calls from A and one audio call from B sets both flags,
        // so isVideo becomes false; the set holds A and B, so the text is the names joined by
        // commas in HashSet order, and isOneCallType turns false, which drops the call-back and
        // message actions and the large icon.
        if (missedCallCount > 1) {
            notificationEvent = String.format(context.getString(R.string.X_missed_calls), String.valueOf(missedCallCount));
            int audioCallTypeCount = 0;
            // Starts at 1 for a video call so the current call counts even if unseenCalls lacks
            // it; in the loop both counters act as flags set to 1, not as tallies.
            int videoCallTypeCount = isVideo ? 1 : 0;
            for (RenvetoCall call : unseenCalls) {
                if (call.isVideo()) {
                    videoCallTypeCount = 1;
                } else {
                    audioCallTypeCount = 1;
                }
                nickNameSet.add(call.getNickname());
            }
            // Only all-video calls keep the video icon; any audio call, alone or mixed in, gives
            // the audio icon.
            if (videoCallTypeCount == 1 && audioCallTypeCount == 0) {
                isVideo = true;
            } else {
                isVideo = false;
            }
            if (nickNameSet.size() > 1) {
                nickName = TextUtils.join(",", nickNameSet);
                isOneCallType = false;
            }
        }
        int missedCallIconResourceId = R.drawable.notification_call_icon;
        if (isVideo) {
            missedCallIconResourceId = R.drawable.notification_video_icon;
        }

        int notificationColor = ContextCompat.getColor(context, R.color.notification_color);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wiva_channel_id")
                .setSmallIcon(R.drawable.android_status_notification)
                .setColor(notificationColor) // small icon background (circle) color
                .setContentTitle(notificationEvent)
                .setContentText(nickName)
                .setGroup(GROUP_KEY_CALL)
                .setTicker(nickName)
                .setGroupSummary(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManager notificationManager = getNotificationManager(context);
        // Makes sure the channel exists before the notification is posted.
        AlertDialogAndNotificationUtility.createNotificationChannel(context, notificationManager);

        if (nickNameSet.size() <= 1) { //One call or multiple calls from same user
            // The thumbnail belongs to chatWindow's contact, so it is only added when at most one
            // sender is involved.
            Bitmap loadedBitmap = UIUtility.loadContactThumbnailBitmap(context, chatWindow.getChatWindowId(), XmppStringUtils.parseLocalpart(chatWindow.getSourceJid()), 0);
            if (loadedBitmap != null) {
                builder.setLargeIcon(loadedBitmap);
            }
        }

        // Call-back target: CallActivity as initiator towards the window's JID, with video taken
        // from the resolved isVideo.
        Intent intentCallBack = new Intent(context, CallActivity.class);
        intentCallBack.setAction("UNREAD_MSG_NOTIFICATION");
        intentCallBack.putExtra("FORWARD_TO_JID", chatWindow.getSourceJid());
        intentCallBack.putExtra("INITIATOR", true);
        intentCallBack.putExtra("VIDEO_ENABLED", isVideo);
        intentCallBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent msgCallBack = new Intent(context, ChatActivity.class);
        msgCallBack.setAction("UNREAD_MSG_NOTIFICATION");
        msgCallBack.putExtra("JITID_VALUE", chatWindow.getSourceJid());
        msgCallBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent callToContacts = new Intent(context, CallContactsActivity.class);

        // Tapping the body opens CallContactsActivity; the call-back and message intents reuse
        // request code 0 but target other activities, so they stay separate PendingIntents.
        PendingIntent clickRecentIntent = PendingIntent.getActivity(context, 0, callToContacts,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // isOneCallType stays true unless more than one distinct nickname was seen.
        if (isOneCallType) {
            //Calls from a single user: add both call back and message actions
            PendingIntent callBack = PendingIntent.getActivity(context, 0, intentCallBack, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent message = PendingIntent.getActivity(context, 0, msgCallBack, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(missedCallIconResourceId, context.getString(R.string.call_back), callBack);
            builder.addAction(R.drawable.notification_msg_icon, context.getString(R.string.message), message);
        }
        builder.setContentIntent(clickRecentIntent);
        Notification notification = builder.build();
        if (notificationManager != null) {
            // Same id as the incoming-call notification, so it replaces a ringing call
            // notification still on screen.
            notificationManager.notify(NOTIFICATION_ID_CALL, notification);
        }

    }

    private static NotificationManager getNotificationManager(Context context) {
        // Looks the manager up when onCreate has not run in this process and caches it in the
        // static field.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static synchronized void registerConnectivityNetworkMonitor(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same manager means a callback is already registered with it; return without adding
        // another.
        if (cm == monitoredBy) {
            return;
        }
        monitoredBy = cm;
        // An empty NetworkRequest matches every network, so onAvailable fires for each network
        // that comes up.
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                LogUtility.info(TAG, "XMPPTCPCONNECTION:: onNetworkConnectionChanged: onAvailable: ");
                // Only onAvailable acts, handing the change to ConnectivityUtility; onLost just
                // logs.
                ConnectivityUtility.getInstance().onNetworkChange(context);
            }

            @Override
            public void onLost(Network network) {
                LogUtility.info(TAG, "XMPPTCPCONNECTION:: onNetworkConnectionChanged: onLost: ");
            }
        });
    }

    /**
     * Schedules BackgroundJobService on API 26 and later; on older versions this does nothing.
     */
    public static void scheduleJob(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            LogUtility.info(TAG, "XMPPTCPCONNECTION:: BackgroundJobService scheduleJob:: ");
            ComponentName componentName = new ComponentName(context, BackgroundJobService.class);
            // Fixed id 0 means each call replaces any job still pending from the previous call.
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_BACKGROUND, componentName);
            // Deadline DELAY_TIME/20 = 60000/20 = 3000 ms, so the job runs within about three
            // seconds, as no other constraints are set.
            builder.setOverrideDeadline(DELAY_TIME/20);
            jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        }
    }
}
