/*
 * Handles incoming push payloads. When a user is logged in and the push carries both a sender JID
 * and a Jingle payload, the payload is Base64-decoded, gunzipped, parsed as a Jingle IQ and
 * dispatched by action: set up an incoming call, store an ICE candidate, or end a call. Call state
 * (offerer JID, video flag, offer SDP, pending-call flag) is copied into WivaMessageService and
 * ApplicationStateData for later steps. A push not handled as a call ends in a plain notification,
 * and so does one whose gzip or XML decoding fails. The session id and offerer JID are static and
 * are overwritten by each parsed call push.
 */
package com.synozo.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.synozo.android.activities.CallActivity;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.webrtc.meet.JingleToSdp;
import com.synozo.android.webrtc.meet.Participant;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQProvider;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;

import org.jboss.aerogear.android.unifiedpush.MessageHandler;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PushHandler implements MessageHandler
{
    private static final String TAG = PushHandler.class.getCanonicalName();

    private static final String JINGLE_KEY = "jingle";
    private static final String FROM_KEY = "from_jid";

    /**
     * Shared handler instance; the offer and video fields below carry state between pushes only
     * when every push goes through this one object.
     */
    public static final PushHandler instance = new PushHandler();

    private boolean isVideoEnabled;
    private JingleIQ offerJiq;
    private SessionDescription bridgeOfferSdp;

    /**
     * Session id of the most recent parsed Jingle push, used as the key for the stored offer SDP
     * and ICE candidates.
     */
    private static String sid;

    /**
     * Sender JID of the most recent call push; it is also attached to the end-of-call broadcast
     * and the missed-call notification.
     */
    private static String offererJid;

    /**
     * Stays true while the current push counts as a call; if it ends false, onMessage falls
     * through to the plain notification.
     */
    private boolean callPush = false;

    public PushHandler()
    {
    }

    @Override
    public void onMessage(Context context, Bundle data)
    {
        // Reset for each push, since this flag lives on the shared instance and survives between
        // messages.
        callPush=false;
        // The alert text becomes the notification body if the push is not handled as a call.
        String user = data.getString("alert");
        // With no logged-in user the push is ignored entirely, with no call handling and no
        // notification.
        if (ApplicationStateData.getInstance().getLogin()!=null)
        {
            // Only a push carrying both keys is treated as call signalling; a push with just the
            // sender key goes straight to the chat notification.
            if (data.containsKey(FROM_KEY)
                    && data.containsKey(JINGLE_KEY))
            {
                callPush = true;

                offererJid=data.getString(FROM_KEY);
                WivaMessageService.setOffererJid(offererJid);
                String jingle = data.getString(JINGLE_KEY);

                // The payload is Base64 text of gzip-compressed Jingle XML, and undoing both steps
                // gives the XML string.
                final byte[] decodedByte = Base64.decode(
                        jingle, Base64.DEFAULT);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(decodedByte);
                GZIPInputStream ungzip;
                try
                {
                    ungzip = new GZIPInputStream(in);
                    final byte[] buffer = new byte[256];
                    // Copies in 256-byte chunks until read returns -1 at end of stream; a payload
                    // that is not valid gzip throws IOException, which is caught at the bottom.
                    for (int n; ((n = ungzip.read(buffer)) >= 0);)
                    {
                        out.write(buffer, 0, n);
                    }
                    ungzip.close();

                    // Converts the bytes with the platform default charset.
                    String jingleText=out.toString();
                    try
                    {
                        LogUtility.error(TAG, "jingleText: "+jingleText);

                        // Create the XML Pull Parser
                        XmlPullParserFactory factory = XmlPullParserFactory
                                .newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();

                        xpp.setInput(new StringReader(jingleText));
                        JingleIQProvider jiQ = new JingleIQProvider();

                        // parsePushIQ builds the JingleIQ from the XML, and the session id and
                        // action are read from it.
                        JingleIQ jiqObj = jiQ.parsePushIQ(xpp);
                        LogUtility.error(TAG, "getAction: " + jiqObj.getAction());
                        LogUtility.error(TAG, "getSID: " + jiqObj.getSID());

                        sid = jiqObj.getSID();

                        JingleAction action = jiqObj.getAction();

                        // A push with no action is dropped silently: callPush is still true, so no
                        // notification is shown either.
                        if (action == null)
                        {
                            return;
                        }
                        else if (action.equals(JingleAction.SESSION_INITIATE))
                        {
                            LogUtility.error(TAG, "SESSION_INITIATE: ");

                            offerJiq = jiqObj;

                            // The video flag is kept both here and in WivaMessageService so a
                            // later terminate push can report the right kind of missed call.
                            isVideoEnabled = Participant.isVideoEnabled(jiqObj);
                            WivaMessageService.setIsVideoEnabled(isVideoEnabled);

                            bridgeOfferSdp = JingleToSdp.toSdp(jiqObj, SessionDescription.Type.OFFER);
                            WivaMessageService.setBridgeOfferSdp(bridgeOfferSdp);

                            String txtInitiateTime=jiqObj.getInitiateTime();
                            // A missing or blank initiate time skips the age check; a non-numeric
                            // one throws NumberFormatException, which is caught by the generic
                            // handler below.
                            if(txtInitiateTime!=null && !txtInitiateTime.trim().isEmpty()){
                                long initiateTime = Long.parseLong(txtInitiateTime);
                                long currentTime = RenvetoManager.getCurrentTimeMillis();

                                // An offer older than one minute is reported as a missed call
                                if(currentTime >= (initiateTime + 60000.0)){
                                    WivaMessageService.sendMissedCallNotification(context, isVideoEnabled, offererJid);
                                    return;
                                }
                            }
                            // The offer is stored under the session id and the pending flag is set
                            // before DoCall runs, so both are in place when the call starts.
                            ApplicationStateData.getInstance().
                                    setSdp(sid, bridgeOfferSdp);
                            callPush=true;
                            WivaMessageService.setPendingCall(true);
                            WivaMessageService.DoCall(context);
                        }
                        else if(jiqObj.getAction().equals(JingleAction.TRANSPORT_INFO)){
                            LogUtility.error(TAG, "TRANSPORT_INFO: ");

                            // A transport-info push carries one ICE candidate, which is stored
                            // under the session id of this push.
                            IceCandidate iceCandidate =JingleToSdp.addCandidate(jiqObj);
                            ApplicationStateData.getInstance().
                                    setIceCandidate(sid,iceCandidate);
                        }
                        else if(jiqObj.getAction().equals(JingleAction.SESSION_TERMINATE)){
                            LogUtility.error(TAG, "SESSION_TERMINATE: ");
                            // Clears the pending flag that session-initiate set.
                            WivaMessageService.setPendingCall(false);
                            // If the call screen is showing, it gets a broadcast with the end
                            // reason, or SUCCESS when the push carries none. Otherwise the call is
                            // reported as missed.
                            if (ApplicationStateData.getInstance().getCurrentActivity().equals(CallActivity.class.getSimpleName())) {
                                ReasonPacketExtension reasonPacketExtension = jiqObj.getReason();

                                Intent callIntent = new Intent("com.synozo.call");
                                callIntent.putExtra("CALL_END_REASON", reasonPacketExtension != null ? reasonPacketExtension.getReason() : Reason.SUCCESS);
                                callIntent.putExtra("FROM_JID", offererJid);
                                context.sendBroadcast(callIntent);
                            } else {
                                ApplicationStateData.getInstance().getSdpList().clear(); // its offer, unseen, is not the next call's
                                WivaMessageService.sendMissedCallNotification(context, isVideoEnabled, offererJid);
                            }
                            // Resets the video flag so a stale value does not carry into the next
                            // call's missed-call report.
                            isVideoEnabled = false;
                            WivaMessageService.setIsVideoEnabled(isVideoEnabled);
                        }
                    }
                    catch (XmlPullParserException e)
                    {
                        // A malformed XML payload is not treated as a call, so callPush is cleared
                        // and the plain notification follows.
                        LogUtility.error(TAG, "Exception ", e);
                        callPush = false;
                    }
                    catch (Exception e)
                    {
                        // Other failures are only logged; callPush stays true and no notification
                        // is shown.
                        LogUtility.error(TAG, "Exception ", e);
                    }
                }
                catch (IOException e)
                {
                    LogUtility.error(TAG, "Exception ", e);
                    callPush = false;
                }
            }

            if(!callPush){
                Intent intentNotify = null;
                // With a sender key, the notification opens ChatActivity for that JID, and
                // SINGLE_TOP reuses an instance already on top. Without the key, intentNotify
                // stays null.
                if (data.containsKey(FROM_KEY))
                {
                    String jiTid = data.getString(FROM_KEY);
                    intentNotify = new Intent(context,ChatActivity.class);
                    intentNotify.setAction("UNREAD_MSG_NOTIFICATION");
                    intentNotify.putExtra("JITID_VALUE",jiTid);
                    intentNotify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

                AlertDialogAndNotificationUtility.showNotificationOnPush(context, "Localily", user, true, intentNotify);
            }
        }
    }

}
