/*
 * Gets a single device location fix and drives live location sharing over XMPP. getLocation stores
 * a callback and starts GPS and network listeners, plus a 20-second timer. The first fix, or the
 * timer's last-known-fix fallback, is handed back through that shared static state.
 * sendSharedLocation checks each shared chat with isAutoSharedValid, writes a new location record
 * through sendLocation and then sendMessage, and announces the update with an in-app broadcast
 * intent. The remaining helpers do reverse geocoding, pick a random nearby point, make a plain
 * HTTP GET, parse a places-search JSON response and compute map zoom levels.
 */
package com.synozo.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.BroadCastUser;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.GooglePlace;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.beans.Media;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.extensions.GeoLocationExtension;
import com.synozo.android.extensions.GroupMessageExtension;
import com.synozo.android.extensions.MessageTimeExtension;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.address.MultipleRecipientManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class LocationUtility {

    private static final String TAG = LocationUtility.class.getCanonicalName();
    public static final int ZOOM_LEVEL = 14;
    public static final String LOCATION_UPDATE = "LOCATION_UPDATE";

    /**
     * Shared by getLocation, both listeners and GetLastLocation, so only one request is tracked at
     * a time: a new getLocation call replaces the callback and cancels the earlier timer.
     */
    static LocationResult locationResult;
    static boolean gps_enabled = false;
    static boolean network_enabled = false;
    static LocationManager locationManager;
    static Timer timer1;

    /**
     * Returns false, and never calls back, when neither provider is enabled. Otherwise it returns
     * true. Without both location permissions it still returns true, but no listener is registered
     * and the timer task exits at once, so the callback is not invoked.
     */
    public static boolean getLocation(Activity activity, LocationResult result) {
        // The LocationResult callback passes the location value to the caller.
        locationResult = result;
        // The manager is fetched once from the first caller's activity and reused by every later
        // call.
        if (locationManager == null)
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try {
            // If a check throws, its flag keeps whatever value an earlier call left in it.
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        //don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled) return false;

        // A distance and interval of 0 ask for every update; the listeners stop themselves after
        // the first fix.
        if (checkSelfPermission(activity)) {
            if (gps_enabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            if (network_enabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        }
        // Cancelling the old timer keeps a fallback from an earlier request from firing into the
        // new callback.
        if (timer1 != null) timer1.cancel();
        timer1 = new Timer();
        // After 20000 ms the fallback runs on the timer's own thread, so a callback fired from it
        // is not on the caller's thread.
        timer1.schedule(new GetLastLocation(activity), 20000);
        return true;
    }

    /**
     * Same check as the overload, using the application context held by ApplicationStateData, for
     * listeners that have no activity.
     */
    public static boolean checkSelfPermission() {
        return checkSelfPermission(ApplicationStateData.getInstance().getAppContext());
    }

    /**
     * Both fine and coarse permission must be granted; either one alone gives false.
     */
    public static boolean checkSelfPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The first GPS fix wins: it stops the fallback timer, delivers the fix, then unregisters both
     * listeners so neither provider delivers a second result.
     */
    static LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);

            // Removal needs the permissions; if they were revoked meanwhile, the listeners stay
            // registered.
            if (checkSelfPermission()) {
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(locationListenerNetwork);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Mirror of the GPS listener: a network fix first cancels the timer, then delivers, then
     * removes both listeners.
     */
    static LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            if (checkSelfPermission()) {
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(locationListenerGps);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Fallback task for getLocation that delivers the newest last-known fix once live fixes have
     * had time to arrive.
     */
    public static class GetLastLocation extends TimerTask {
        private final Activity activity;

        public GetLastLocation(Activity activity) {
            this.activity = activity;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            // Without permission it returns before delivering anything, leaving the caller's
            // callback uncalled.
            if (!checkSelfPermission(activity)) return;

            // Live updates stop here, so a late fix cannot arrive after the fallback result.
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);

            Location net_loc = null;
            Location gps_loc = null;
            if (gps_enabled)
                gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // Compared by fix time; for example GPS at 1000 and network at 2000 gives the
                // network fix, and equal times also pick network.
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // Neither provider had a last-known fix, so the callback receives null and must handle
            // it.
            locationResult.gotLocation(null);
        }
    }

    /**
     * Callback type a caller subclasses to receive the fix; location may be null from the fallback
     * path.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * Runs over every chat currently sharing live location. Expired chats are collected and
     * dropped after the loop, so the list is not changed while it is iterated.
     */
    public static void sendSharedLocation(final Context context, final Location location) {
        ArrayList<ChatWindow> sharedLocationChats = ApplicationStateData.getInstance().getSharedLocationList();
        ArrayList<ChatWindow> toBeRemoved = new ArrayList<>();

        if (sharedLocationChats.size() > 0) {
            for (final ChatWindow ch : sharedLocationChats) {
                // Checked as the sending side (isStart true) with no record to compare, so only
                // the share flag and the expiry time matter.
                if (isAutoSharedValid(ch, true, null)) { // Shared is valid
                    RenvetoLocation oldFLocation = DBAdapter.getInstance().getLocation(ch.getParentId());
                    RenvetoMessage message = DBAdapter.getInstance().getChat(oldFLocation.getChatId());
                    // A new point is sent only once the fix time is at least 50000 past the
                    // timestamp of the stored message. Smaller gaps skip this chat until a later
                    // fix arrives.
                    if (location.getTime() - message.getTimeStamp() >= 50000) {
                        // Type 3 is the same type sendLocation gives the new record.
                        if (oldFLocation.getLocationType() == 3) {
                            oldFLocation.setAutoShareInProgress(true);
                        }
                        // The message timestamp is moved to the new record's time, which sets the
                        // baseline for the next 50000 gap check.
                        RenvetoLocation renvetoLocation = sendLocation(location, ch, oldFLocation);
                        message.setTimeStamp(renvetoLocation.getTime());
                        DBAdapter.getInstance().update(message);

                        // Update chat window with text.
                        ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(ch.getSourceJid());
                        // The window is looked up again by source JID and its summary text is set,
                        // with an empty sender, before it is stored back in application state.
                        chatWindow.setLastMessage(context.getString(R.string.LOCATION));
                        chatWindow.setLastMessageSender("");
                        ApplicationStateData.getInstance().setChatWindow(chatWindow);
                        message.setChatWindow(chatWindow);
                        message.setRenvetoLocation(oldFLocation);
                        // The message carries the stored older record, while the new record
                        // travels as the separate SHARED_LOCATION extra.
                        updateLocationBroadcast(context, message, renvetoLocation);
                    }

                } else { // Shared location is invalid
                    toBeRemoved.add(ch);
                }
            }
            // Remove all expired live location from list.
            for (ChatWindow ch : toBeRemoved) {
                ApplicationStateData.getInstance().removeSharedLocation(ch);
            }
        }
        int shLocationSize = sharedLocationChats.size();
    }

    /**
     * Sends an implicit broadcast with action ACTION_UPDATE_MESSAGE, which receivers registered
     * for that action pick up. With a null context nothing is sent.
     */
    public static void updateLocationBroadcast(Context context, RenvetoMessage message, RenvetoLocation renvetoLocation) {
        Intent intent = new Intent("ACTION_UPDATE_MESSAGE");
        intent.putExtra("wivaMessage", message);
        intent.putExtra("SHARED_LOCATION", renvetoLocation);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Builds and stores the next live-location record for a chat, advances the chat's sequence,
     * and sends it. The returned record is the one inserted.
     */
    private static RenvetoLocation sendLocation(Location location, ChatWindow chatWindow, RenvetoLocation oldLocation) {
        RenvetoLocation fLocation = new RenvetoLocation();
        fLocation.setLatitude(location.getLatitude());
        fLocation.setLongitude(location.getLongitude());
        fLocation.setAccuracy(location.getAccuracy());
        fLocation.setParentId(chatWindow.getParentId());
        // Sequence is one past the window's; for example a window at 7 yields a record at 8, and
        // the window itself is then moved to 8.
        fLocation.setSequence(chatWindow.getSequence() + 1);
        fLocation.setTime(RenvetoManager.getCurrentTime());
        fLocation.setChatWindowId(chatWindow.getChatWindowId());
        fLocation.setOutgoing(true);
        fLocation.setLocationType(3);
        fLocation.setChatId(chatWindow.getChatId());
        fLocation.setStartTime(oldLocation.getStartTime());
        fLocation.setDuration(oldLocation.getDuration());
        // The group chat window id is filled only for group chats; other chat types leave it
        // unset.
        if(chatWindow.getChatType().equals(ChatWindow.ChatType.GROUP)) fLocation.setGroupChatWindowId(chatWindow.getChatWindowId());
        DBAdapter.getInstance().insert(fLocation);

        // Update ChatWindow
        chatWindow.setSequence(chatWindow.getSequence() + 1);
        // The updated sequence goes back into application state, so the next record continues from
        // it.
        ApplicationStateData.getInstance().setChatWindow(chatWindow);

        // Send Message
        final String duration = String.valueOf(chatWindow.getDuration() / 60.0);
        final String currentMobileNumber = ApplicationStateData.getInstance().getLogin().getUserJid();

        // The body is the window duration divided by 60, so 900 becomes "15.0". sendMessage sends
        // nothing for a null or empty body, so this text is what lets the location go out.
        sendMessage(duration, currentMobileNumber, chatWindow.getSourceJid(),
                null, null, fLocation, chatWindow);
        return fLocation;
    }

    /**
     * When renvetoLocation is given, it is stale if its id is lower than the current shared
     * location's id. Times are compared in epoch seconds. For example, start 1000 with duration
     * 900 stays valid while now is below 1900 and is invalid at 1900 exactly. The receiving side
     * also requires a positive start and duration.
     */
    public static boolean isAutoSharedValid(ChatWindow chatWindow, boolean isStart, RenvetoLocation renvetoLocation) {
        if (renvetoLocation != null) {
            RenvetoLocation fLocation = DBAdapter.getInstance().getCurrentSharedLocation(chatWindow.getChatWindowId(), isStart);
            if ((Long) renvetoLocation.getId() < (Long) fLocation.getId())
                return false;
        }
        if (isStart) {
            // The sending side also needs the window's send-location flag set; an unexpired time
            // alone is not enough.
            return chatWindow.isShouldSendLocation()
                    && (chatWindow.getStartTime() + chatWindow.getDuration() > System.currentTimeMillis() / 1000);
        } else {
            return chatWindow.getRcvngStartTime() > 0
                    && chatWindow.getRcvngDuration() > 0
                    && (chatWindow.getRcvngStartTime() + chatWindow.getRcvngDuration() > System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Builds the recipient list for the chat type, attaches location data as an extension, and
     * sends. It returns true only when a send completed without an exception, and false for a null
     * or empty body.
     */
    public static boolean sendMessage(String message, String mobileNumber, String jid, Media media,
                                      String audio, RenvetoLocation renvetoLocation, ChatWindow chatWindow) {
        ChatWindow.ChatType chatType = chatWindow.getChatType();
        String owner = null;
        final List<BareJid> recipients = new ArrayList<BareJid>();
        // For groups every participant whose JID parses becomes a recipient; unparseable JIDs are
        // skipped silently. The owner is the last admin found, or this user when the window is
        // owned.
        if (chatType == ChatWindow.ChatType.GROUP) {
            List<GroupParticipants> groupParticipantsList  = DBAdapter.getInstance().getGroupParticipants(chatWindow.getChatWindowId());
            for (GroupParticipants groupParticipant : groupParticipantsList) {
                if (groupParticipant.isAdmin()) owner = groupParticipant.getParticipantJid();
                try {
                    recipients.add(JidCreate.bareFrom(groupParticipant.getParticipantJid()));
                } catch (XmppStringprepException e) {
                }
            }
            if (chatWindow.isOwned()) owner = mobileNumber;
        } else if (chatType == ChatWindow.ChatType.BROADCAST) {
            // Broadcast windows are reloaded from the database. Each member's own chat window
            // supplies the recipient JID, and members whose window is missing are skipped.
            chatWindow = DBAdapter.getInstance().getChatWindow(chatWindow.getChatWindowId());
            List<BroadCastUser> userList = DBAdapter.getInstance().getAllBroadCastUsers(chatWindow.getChatWindowId());
            for (BroadCastUser broadCastUser : userList) {
                ChatWindow userChatWindow = DBAdapter.getInstance().getChatWindow(broadCastUser.getUserChatWindowId());
                if (userChatWindow != null) {
                    try {
                        recipients.add(JidCreate.bareFrom(userChatWindow.getSourceJid()));
                    } catch (XmppStringprepException e) {
                    }
                }
            }
        }

        // Array so that the sending thread can update the result.
        final boolean[] isMessageSent = {false};

        // The check ignores case, so only an exactly empty string or null skips sending.
        if (message != null && !message.equalsIgnoreCase("")) {
            try {
                GeoLocationExtension geoLocationExtension = null;
                if (renvetoLocation != null) {
                    geoLocationExtension = new GeoLocationExtension(String.valueOf(renvetoLocation.getLongitude()),
                            String.valueOf(renvetoLocation.getLatitude()), renvetoLocation.getLocationArea(),
                            renvetoLocation.getLocationCity(), "");
                    geoLocationExtension.setType(String.valueOf(renvetoLocation.getLocationType()));
                    // Stop-sending takes precedence over stop-receiving. Full position details are
                    // sent only when neither flag is set, and their start and duration come from
                    // the chat window, not the record.
                    if (renvetoLocation.isStopSendingLocation()) {
                        geoLocationExtension.setStopSendingLocation("1");
                    } else if (renvetoLocation.isStopReceivingLocation()) {
                        geoLocationExtension.setStopReceivingLocation("1");
                    } else {
                        geoLocationExtension.setPlace(renvetoLocation.getPlace());
                        geoLocationExtension.setAddress(renvetoLocation.getAddress());
                        geoLocationExtension.setZoomlevel(String.valueOf(renvetoLocation.getZoomLevel()));
                        geoLocationExtension.setAccuracy(String.valueOf(renvetoLocation.getAccuracy()));
                        geoLocationExtension.setSequence(String.valueOf(renvetoLocation.getSequence()));
                        geoLocationExtension.setStartTime(String.valueOf(chatWindow.getStartTime()));
                        geoLocationExtension.setDuration(String.valueOf(chatWindow.getDuration()));
                    }
                }

                // Group and broadcast messages are addressed to the multicast server's bare JID
                // and fanned out to the collected recipients.
                if (chatType.equals(ChatWindow.ChatType.GROUP)) {
                    GroupMessageExtension extension = new GroupMessageExtension("chat", owner, jid);
                    BareJid mucJid = JidCreate.bareFrom(RenvetoManager.getMultiCastServer());
                    final Message packetMessage = new Message(mucJid, org.jivesoftware.smack.packet.Message.Type.chat);

                    packetMessage.setBody(message);
                    packetMessage.setFrom(mobileNumber);
                    packetMessage.addExtension(extension);
                    packetMessage.addExtension(new MessageTimeExtension(System.currentTimeMillis()));
                    if (media != null) {
                        packetMessage.addExtension(null);
                    }
                    if (geoLocationExtension != null)
                        packetMessage.addExtension(geoLocationExtension);
                    DeliveryReceiptRequest.addTo(packetMessage);
                    // The send runs on its own thread. join blocks the caller until it finishes,
                    // so the flag is settled before it is returned.
                    Thread sendThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                MultipleRecipientManager.send(XmppClient.getInstance().getXMPPConnection(),
                                        packetMessage, recipients, null, null);
                                isMessageSent[0] = true;
                            } catch (Exception e) {
                                LogUtility.error(TAG, e);
                                isMessageSent[0] = false;
                            }
                        }
                    };
                    sendThread.start();
                    sendThread.join();

                } else if (chatType.equals(ChatWindow.ChatType.BROADCAST)) {

                    BareJid mucJid = JidCreate.bareFrom(RenvetoManager.getMultiCastServer());
                    final org.jivesoftware.smack.packet.Message packetMessage = new org.jivesoftware.smack.packet.Message(mucJid, org.jivesoftware.smack.packet.Message.Type.chat);

                    packetMessage.setBody(message);
                    packetMessage.setFrom(mobileNumber);
                    // Broadcast messages are marked by the subject "broadcast" and, unlike groups,
                    // are sent on the calling thread.
                    packetMessage.setSubject("broadcast");
                    packetMessage.addExtension(new MessageTimeExtension(System.currentTimeMillis()));
                    if (media != null) {
                        packetMessage.addExtension(null);
                    }
                    if (geoLocationExtension != null)
                        packetMessage.addExtension(geoLocationExtension);
                    try {
                        DeliveryReceiptRequest.addTo(packetMessage);
                        MultipleRecipientManager.send(XmppClient.getInstance().getXMPPConnection(), packetMessage,
                                recipients, null, null);
                        isMessageSent[0] = true;
                    } catch (Exception e) {
                        LogUtility.error(TAG, e);
                    }
                } else {
                    // One-to-one messages go straight to the given JID. With no connection,
                    // nothing is sent and the result stays false.
                    BareJid recipient = JidCreate.bareFrom(jid);
                    final Message packetMessage = new Message(recipient, Message.Type.chat);

                    packetMessage.setBody(message);
                    packetMessage.setFrom(mobileNumber);
                    packetMessage.addExtension(new MessageTimeExtension(System.currentTimeMillis()));
                    if (media != null) {
                        packetMessage.addExtension(null);
                    }
                    if (geoLocationExtension != null)
                        packetMessage.addExtension(geoLocationExtension);
                    DeliveryReceiptRequest.addTo(packetMessage);
                    if (XmppClient.getInstance().getXMPPConnection() != null) {
                        XmppClient.getInstance().getXMPPConnection().sendStanza(packetMessage);
                        isMessageSent[0] = true;
                    }
                }
            } catch (SmackException.NotConnectedException e) {
                LogUtility.error(TAG, e);
                isMessageSent[0] = false;
            } catch (InterruptedException e) {
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        }
        // An interruption or a JID that fails to parse ends the attempt. The flag then keeps
        // whatever value it had, which is false unless a send already finished.
        return isMessageSent[0];
    }

    /**
     * Reverse-geocodes one point on a background thread, asking for at most one address in the
     * default locale. As an inner class, it needs an enclosing LocationUtility instance to be
     * created.
     */
    public class GeoAddressAsyncTask extends AsyncTask<String, String, List<Address>> {

        Context context;
        double latitude;
        double longitude;

        public GeoAddressAsyncTask(Context context, double latitude, double longitude) {
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected List<Address> doInBackground(String... strings) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // An IOException from the geocoder is logged, and the task yields null rather than
                // a list.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                LogUtility.debug("Addresses", "-->" + addresses);
            } catch (IOException e) {
                LogUtility.error(TAG, e);
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> address) {
            super.onPostExecute(address);
        }
    }

    /**
     * Picks a point 200 to 450 meters from current in a heading of 0 to 360 degrees.
     * SphericalUtil.computeOffset reads the distance in meters and the heading in degrees
     * clockwise from north.
     */
    public static LatLng getRandomLatLng(LatLng current) {
        double radius = RenvetoManager.random(200.0, 450.0);
        double heading = RenvetoManager.random(0.0, 360.0);
        return SphericalUtil.computeOffset(current, radius, heading);
    }

    /**
     * Performs a GET and returns the trimmed body. It returns an empty string for a bad URL, an
     * I/O failure, or a response whose body cannot be read as a stream, such as a 404.
     */
    public static String makeCall(String urlString) {
        HttpURLConnection urlConnection = null;

        String result = "";
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            BufferedInputStream stream;

            try {
                stream = new BufferedInputStream(urlConnection.getInputStream());
            } catch (FileNotFoundException fnf) {
                // HttpURLConnection raises FileNotFoundException for error statuses like 404, so
                // that case falls through to the empty result.
                stream = null;
            }
            if (stream != null) {
                result = IOUtils.toString(stream, "UTF-8");
            }

        } catch (MalformedURLException e) {
            LogUtility.error(TAG, e);
        } catch (IOException e) {
            LogUtility.error(TAG, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // The connection is disconnected in finally on both the success and failure paths.
        return result.trim();
    }

    /**
     * Turns a JSON object with a results array into GooglePlace items, one per array entry.
     */
    public static ArrayList parseGoogleParse(final String response) {
        ArrayList placeList = new ArrayList();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("results")) {
                JSONArray jsonArray = jsonObject.getJSONArray("results");

                for (int i = 0; i < jsonArray.length(); i++) {
                    GooglePlace poi = new GooglePlace();
                    // Entries without a name are still added, as empty GooglePlace objects, so the
                    // output keeps one item per result.
                    if (jsonArray.getJSONObject(i).has("name")) {
                        poi.setName(jsonArray.getJSONObject(i).optString("name"));
                        // A missing rating becomes a single space rather than an empty string.
                        poi.setRating(jsonArray.getJSONObject(i).optString("rating", " "));
                        poi.setPlaceId(jsonArray.getJSONObject(i).optString("place_id"));
                        poi.setIconUrl(jsonArray.getJSONObject(i).optString("icon"));
                        poi.setVicinity(jsonArray.getJSONObject(i).optString("vicinity"));

                        // Reading geometry.location with getJSONObject throws when it is absent.
                        // That exception discards the whole list.
                        JSONObject locationObj = jsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
                        poi.setLat(Double.valueOf(locationObj.getString("lat")));
                        poi.setLng(Double.valueOf(locationObj.getString("lng")));

                        if (jsonArray.getJSONObject(i).has("types")) {
                            JSONArray typesArray = jsonArray.getJSONObject(i).getJSONArray("types");

                            for (int j = 0; j < typesArray.length(); j++) {
                                // Each type is placed before the existing category, so types
                                // ["cafe","food"] over a starting value X give "food, cafe, X", in
                                // reverse order.
                                poi.setCategory(typesArray.getString(j) + ", " + poi.getCategory());
                            }
                        }
                    }
                    placeList.add(poi);
                }
            }
        } catch (Exception e) {
            LogUtility.error(TAG, e);
            // Any parse error returns an empty list; items already parsed are dropped.
            return new ArrayList();
        }
        return placeList;
    }

    /**
     * Starts from whole-earth meters per pixel across a 256 dp tile at zoom 1. It halves that
     * value and raises the zoom until screenWidth pixels cover no more than the requested meters,
     * then caps the result at ZOOM_LEVEL.
     */
    public static int calculateZoomLevel(Context context, int screenWidth, float meters) {
        double equatorLength = 40075004; // in meters
        // Example: if this gives 768 pixels, metersPerPixel starts near 52181. A 1080-pixel screen
        // and 100000 meters then need ten halvings, ending near 51, which gives zoom 11.
        double widthInPixels = UIUtility.dpTpPx(context, 256);
        double metersPerPixel = equatorLength / widthInPixels;
        int zoomLevel = 1;
        while ((screenWidth * metersPerPixel) > meters) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }
        // The same 1080-pixel screen asked for 1000 meters would reach zoom 17, so it is returned
        // as 14.
        return (zoomLevel > ZOOM_LEVEL) ? ZOOM_LEVEL : zoomLevel;
    }

    /**
     * Gives a fractional zoom from log2(mapWidth × earth radius × cos(latitude) / (desiredMeters ×
     * 256)), with no cap or rounding. For example, width 1024 at latitude 60 for 1000 meters gives
     * about 13.64.
     */
    public static double getZoomForMetersWide(double desiredMeters, double mapWidth, double latitude) {
        double earthRadiusMeters = 6378140; // Earth radius in meters
        // The cosine term shrinks the zoom at higher latitudes; at ±90 degrees it goes toward
        // negative infinity.
        double zoom = Math.log((mapWidth * earthRadiusMeters * Math.cos(latitude * Math.PI / 180)) / (desiredMeters * 256)) / Math.log(2);
        return zoom;
    }

    public static int calculateZoomLevel(Context context, float meters) {
        // Uses the shorter side of the device display as the screen width, so the requested
        // distance fits in either orientation.
        int minLength = Math.min(ImageUtility.getDeviceDisplaySize().x, ImageUtility.getDeviceDisplaySize().y);
        return calculateZoomLevel(context, minLength, meters);
    }
}
