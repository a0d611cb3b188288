/*
 * Shows one chat location on a Google map and, for location-sharing threads, the whole trail of
 * shared points. onCreateSub reads the chat window and location from the launch extras and picks
 * the title and marker text, and initViews requests the map asynchronously. onMapReady, or
 * onActivityResult once location permission is granted, then centres the camera, adds the marker
 * or the trail, and installs a custom info window whose button opens the point in an external map
 * app. While the activity is resumed, a broadcast receiver appends newly received points to the
 * trail. A handler counts the remaining sharing minutes down once per minute until they reach zero
 * or the user stops sharing.
 */
package com.synozo.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.synozo.android.R;
import com.synozo.android.adpaters.CustomInfoWindowAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.MapWrapperLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocationMapViewerActivity extends QuickActionBarActivity implements OnMapReadyCallback {

    /**
     * A stored zoom level must exceed this to be used; otherwise ZOOM_LEVEL applies, so a stored 8
     * or below yields 12.
     */
    public static final int MIN_ZOOM_LEVEL = 8;
    public static final int ZOOM_LEVEL = 12;
    public String sourceJid;
    private String TAG = LocationMapViewerActivity.class.getSimpleName();
    private GoogleMap googleMap;
    private String fromJid;
    private String toJid;
    private ChatWindow chatWindow;
    private String title;
    private RenvetoLocation viewedLocation;
    /**
     * One marker per trail point, in the same order as sharedRenvetoLocations; stays null until
     * placeSharedLocationsOnMap runs, and AddNewLocation ignores broadcasts until then.
     */
    private ArrayList<Marker> autoShareMarkers;
    /**
     * Trail points for a type 3 location, with viewedLocation always at index 0; the first and
     * last entries give the displayed time span.
     */
    private List<RenvetoLocation> sharedRenvetoLocations;
    /**
     * Single inflated view reused for every marker's info window; getInfoContents rewrites its
     * texts and picture each time it is shown.
     */
    private ViewGroup infoWindow;
    private TextView titleMapViewLink;
    private OnInfoWindowElemTouchListener viewMapLinkListener;
    private Button btnMapView;
    private OnInfoWindowElemTouchListener sendButtonListener;
    private String jitid;
    private View shareLocDetails;
    private TextView stopButton;
    private TextView minutesText;
    /**
     * Whole minutes of sharing left, shown by the timer and decremented once per tick; zero means
     * the countdown has ended.
     */
    private long remainingTime;

    private MapWrapperLayout mapWrapperLayout;
    private Handler mHandler;
    private Runnable mRecorderRunnable;
    private double firstLocationTime;
    private double lastLocationtime;
    private TextView sendLocTV;
    private String markerInfoTitle;
    /**
     * Marker description with parts joined by underscores; the info window splits on them and
     * shows the first part as description and the second as time.
     */
    private String markerSnippet;
    /**
     * Chat window handed to CustomInfoWindowAdapter: the user's own for outgoing locations, the
     * conversation's otherwise.
     */
    private ChatWindow infoChatWindow;
    private BroadcastReceiver newLocationReceiver;
    private ImageButton mapTypeButton;
    private View view;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (googleMap != null && LocationUtility.checkSelfPermission(LocationMapViewerActivity.this)) {
                googleMap.setMyLocationEnabled(false);
                handleNewLocation();
                if (viewedLocation.getLocationType() == 3) {
                    placeSharedLocationsOnMap(sharedRenvetoLocations);
                }
            }
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.activity_location_map_viewer);
        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent so it can be handed to the map as a free-standing info window
        // view.
        infoWindow = (ViewGroup) inflater.inflate(R.layout.custom_info_window, null);
        btnMapView = (Button) infoWindow.findViewById(R.id.btnMapView);
        // Both listeners open the viewed location externally; they receive the marker later
        // through setMarker in getInfoContents.
        sendButtonListener = new OnInfoWindowElemTouchListener(btnMapView, null, null) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                openLocationInMap();
            }
        };
        btnMapView.setOnTouchListener(sendButtonListener);

        titleMapViewLink = (TextView) infoWindow.findViewById(R.id.tvTitle);

        viewMapLinkListener = new OnInfoWindowElemTouchListener(btnMapView, null, null) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {

                openLocationInMap();
            }
        };

        btnMapView.setOnTouchListener(sendButtonListener);
        titleMapViewLink.setOnTouchListener(viewMapLinkListener);
        Intent intent = getIntent();
        // Launch arguments arrive as one serialized map under the key id rather than as separate
        // extras.
        HashMap<String, Object> extras = (HashMap<String, Object>) intent.getSerializableExtra("id");

        if (extras.containsKey("FORWARD_TO_JID")) {
            jitid = (String) extras.get("FORWARD_TO_JID");
            chatWindow = ApplicationStateData.getInstance().getChatWindow(jitid);
            toJid = chatWindow.getSourceJid();
        }
        if (extras.containsKey("returnedMedia")) {
            viewedLocation = (RenvetoLocation) extras.get("returnedMedia");
        }
        // Must precede the type 3 branch below, which uses the views it looks up; it also starts
        // the asynchronous map request.
        initViews();

        fromJid = ApplicationStateData.getInstance().getLogin().getUserJid();

        // Default snippet is just the formatted, adjusted send time; the branch below may put the
        // address before it, and handleNewLocation may later add accuracy.
        markerSnippet = DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(viewedLocation.getTime())),
                LocationMapViewerActivity.this);

        if (viewedLocation.isOutgoing()) {
            ChatWindow me = ApplicationStateData.getInstance().getChatWindow(fromJid);
            markerInfoTitle = me.getNickname();
            infoChatWindow = me;
            title = getString(R.string.title_activity_location_map);
        } else {
            markerInfoTitle = chatWindow.getNickname();
            infoChatWindow = chatWindow;
            title = String.format(getString(R.string.title_activity_location_map_viewer), chatWindow.getNickname());
        }

        // Type 2 replaces the sender name with the place name and puts the address before the
        // time, as address_time, so the info window shows the address as description and the time
        // beneath.
        if (viewedLocation.getLocationType() == 2) {
            markerInfoTitle = viewedLocation.getPlace();
            markerSnippet = viewedLocation.getAddress() + "_" + markerSnippet;
            title = markerInfoTitle;
        } else if (viewedLocation.getLocationType() == 4) {
            title = getString(R.string.shared_location);
        }


        if (viewedLocation.getLocationType() == 3) {
            if (viewedLocation.isOutgoing()) {
                title = getString(R.string.my_location_share);
            } else {
                title = String.format(getString(R.string.X_location_share), chatWindow.getNickname());
            }

            shareLocDetails.setVisibility(View.VISIBLE);
            // Stored trail points are loaded by the viewed message's id; a null result becomes an
            // empty list so the viewed location can still be inserted as the first point.
            sharedRenvetoLocations = DBAdapter.getInstance().getAllSharedLocations((Long) viewedLocation.getId());
            if (sharedRenvetoLocations == null) {
                sharedRenvetoLocations = new ArrayList<RenvetoLocation>();
            }
            sharedRenvetoLocations.add(0, viewedLocation);
            String timeStampText;

            // While sharing is still valid, the stop button appears only for individual chats and
            // the countdown starts; otherwise the label shows the span from first to last stored
            // point.
            if (LocationUtility.isAutoSharedValid(chatWindow, viewedLocation.isOutgoing(), viewedLocation)) {
                if (chatWindow.getChatType().equals(ChatWindow.ChatType.INDIVIDUAL)) {
                    stopButton.setVisibility(View.VISIBLE);
                }
                // Start time and duration are in seconds, matching currentTimeMillis divided by
                // 1000; rounding up counts a partial minute as whole, e.g. duration 3600 started
                // 1000 s ago gives ceil(2600 / 60.0) = 44 minutes.
                remainingTime = (long) Math.ceil((viewedLocation.getDuration() - (((System.currentTimeMillis()) / 1000) - viewedLocation.getStartTime())) / 60.0);
                timeStampText = String.format(getString(R.string.auto_share_remining_time), String.valueOf(remainingTime));
                startTimer();
            } else {
                sendLocTV.setText(getString(R.string.shared_location));
                firstLocationTime = sharedRenvetoLocations.get(0).getTime();
                lastLocationtime = sharedRenvetoLocations.get(sharedRenvetoLocations.size() - 1).getTime();
                timeStampText = DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(firstLocationTime)),
                        LocationMapViewerActivity.this) +
                        " - " +
                        DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(lastLocationtime)),
                                LocationMapViewerActivity.this);
            }
            minutesText.setText(timeStampText);
            minutesText.setVisibility(View.VISIBLE);
        }
        setActionBarTitle(title);
    }

    /**
     * Puts the point in both the centre and the query of a geo URI so external map apps drop a pin
     * there; Locale.ENGLISH keeps dots as decimal separators, giving e.g.
     * geo:12.500000,77.600000?q=12.500000,77.600000.
     */
    private void openLocationInMap() {
        double latitude = viewedLocation.getLatitude();
        double longitude = viewedLocation.getLongitude();
        String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f%s", latitude,
                longitude, latitude, longitude, "");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(geoUri));
        startActivity(intent);
    }

    /**
     * Hides the sharing panel pieces until onCreateSub decides to show them, wires the stop and
     * map type buttons, creates the broadcast receiver and finally requests the map.
     */
    private void initViews() {
        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.mapParent);
        shareLocDetails = findViewById(R.id.shareLocDetails);
        shareLocDetails.setVisibility(View.GONE);
        sendLocTV = (TextView) findViewById(R.id.sendLocTV);
        stopButton = (TextView) findViewById(R.id.btnStop);
        stopButton.setVisibility(View.GONE);
        minutesText = (TextView) findViewById(R.id.tvMinutes);
        minutesText.setVisibility(View.GONE);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping cancels the pending countdown tick; mHandler exists here because the
                // button is only made visible in the branch that calls startTimer.
                stopButton.setVisibility(View.GONE);
                remainingTime = 0;
                mHandler.removeCallbacks(mRecorderRunnable);

                // Outgoing shares are switched off and removed from the app-wide sharing state;
                // incoming ones zero the receive start time and duration, and either way the
                // updated chat window is stored back.
                if (viewedLocation.isOutgoing()) {
                    chatWindow.setShouldSendLocation(false);
                    ApplicationStateData.getInstance().setChatWindow(chatWindow);
                    ApplicationStateData.getInstance().removeSharedLocation(chatWindow);
                } else {
                    chatWindow.setRcvngStartTime(0);
                    chatWindow.setRcvngDuration(0);
                    ApplicationStateData.getInstance().setChatWindow(chatWindow);
                }

                // Notifies the other side, then replaces the countdown with the time span of the
                // trail as it stands now, including points added by broadcasts.
                sendLocaionStopMessage(viewedLocation.isOutgoing());
                firstLocationTime = sharedRenvetoLocations.get(0).getTime();
                lastLocationtime = sharedRenvetoLocations.get(sharedRenvetoLocations.size() - 1).getTime();
                String timeStampText = DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(firstLocationTime)),
                        LocationMapViewerActivity.this) +
                        " - " +
                        DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(lastLocationtime)),
                                LocationMapViewerActivity.this);
                minutesText.setText(timeStampText);
                // markers exist only once the map has placed the shared locations
                if (autoShareMarkers != null && autoShareMarkers.size() > 1) {
                    Marker lastMarker = autoShareMarkers.get(autoShareMarkers.size() - 1);
                    lastMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.red_dot));
                }
            }
        });
        mapTypeButton = (ImageButton) findViewById(R.id.btnMapType);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between normal and hybrid imagery; the button icon then shows the type
                // the next press switches to.
                if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapTypeButton.setImageResource(R.drawable.map_map);
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeButton.setImageResource(R.drawable.map_satallite);
                }
            }
        });
        // Created here but registered only between onResumeSub and onPauseSub, so points broadcast
        // while paused are not drawn.
        newLocationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                AddNewLocation(intent);
            }
        };
        setUpMapIfNeeded();
    }

    /**
     * The flags are mirrored: stopping an outgoing share sets the stop-receiving flag and stopping
     * an incoming one sets stop-sending, sent as a type 3 location message with body Stop from the
     * user to toJid.
     */
    private void sendLocaionStopMessage(boolean outgoing) {
        RenvetoLocation renvetoLocation = new RenvetoLocation();
        renvetoLocation.setLocationType(3);
        if (outgoing) {
            renvetoLocation.setStopReceivingLocation(true);
        } else {
            renvetoLocation.setStopSendingLocation(true);
        }
        LocationUtility.sendMessage("Stop", fromJid, toJid, null, null, renvetoLocation, chatWindow);
    }

    /**
     * Requests the map asynchronously if it has not been set up yet.
     */
    private void setUpMapIfNeeded() {

        // The request is asynchronous: onMapReady receives the map later, so nothing here may use
        // googleMap yet.
        if (googleMap == null) {
            view = findViewById(R.id.map);
            view.setDrawingCacheEnabled(true);
            MapFragment mapFragment =
                    (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Adds accuracy to the snippet, installs the info window adapter, centres the camera and,
     * except for type 3 trails, adds and opens a single marker.
     */
    private void handleNewLocation() {
        LatLng latLng = new LatLng(viewedLocation.getLatitude(), viewedLocation.getLongitude());
        // For example, a stored zoom of 15 is kept, while 0 or 8 falls back to 12.
        int currentZoomLevel = viewedLocation.getZoomLevel() > MIN_ZOOM_LEVEL ? viewedLocation.getZoomLevel() : ZOOM_LEVEL;

        String accuracyText = "";
        // Accuracy is rounded up before display; a value of 0 or less adds nothing.
        if (viewedLocation.getAccuracy() > 0) {
            accuracyText = String.format(getString(R.string.accuracy), String.valueOf(Math.ceil(viewedLocation.getAccuracy())));
        }
        // Type 4 never shows accuracy; for other types it becomes the first underscore part, so a
        // type 2 snippet turns into accuracy_address_time and the info window shows only accuracy
        // and address.
        if (!accuracyText.trim().isEmpty() && viewedLocation.getLocationType() != 4) {
            markerSnippet = accuracyText + "_" + markerSnippet;
        }

        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(LocationMapViewerActivity.this,
                infoChatWindow));

        // Returning null here keeps the map's default window frame and makes it ask
        // getInfoContents for the inner view.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            public View getInfoWindow(Marker marker) {
                return null;
            }

            public View getInfoContents(Marker marker) {
                // Listeners are rebound to the marker being shown, since the same infoWindow
                // serves every marker.
                btnMapView.setOnTouchListener(sendButtonListener);
                sendButtonListener.setMarker(marker);
                viewMapLinkListener.setMarker(marker);
                titleMapViewLink.setMovementMethod(LinkMovementMethod.getInstance());
                titleMapViewLink.setOnTouchListener(viewMapLinkListener);
                TextView tvDesc = ((TextView) infoWindow.findViewById(R.id.tvDesc));
                TextView tvTime = ((TextView) infoWindow.findViewById(R.id.tvTime));
                tvTime.setVisibility(View.GONE);
                RoundedImageView tvPic = ((RoundedImageView) infoWindow.findViewById(R.id.thumbContact));
                titleMapViewLink.setText(String.format(getString(R.string.marker_title), marker.getTitle()));
                String snippet = marker.getSnippet();
                // The time row stays hidden when the snippet has no second part.
                if (snippet != null) {
                    String snippetParts[] = snippet.split("_");
                    if (snippetParts.length > 0) {
                        tvDesc.setText(snippetParts[0]);
                        tvDesc.setVisibility(View.VISIBLE);
                    }
                    if (snippetParts.length > 1) {
                        tvTime.setText(snippetParts[1]);
                        tvTime.setVisibility(View.VISIBLE);
                    }
                }
                // The avatar falls back to a group, broadcast or contact icon by chat type, and
                // only individual chats pass a nickname for the placeholder; with no chatWindow
                // the previous picture stays.
                if (chatWindow != null) {
                    int defReource = chatWindow.isGroupChat() ? R.drawable.group_chat_list_icon : chatWindow.isBroadCastChat() ? R.drawable.broadcast_chat_list_icon : R.drawable.contact_avatar;
                    String text = chatWindow.isIndividualChat() ? chatWindow.getNickname() : null;
                    Drawable drawable = UIUtility.loadContactPhotoThumbnail(LocationMapViewerActivity.this, chatWindow.getChatWindowId(), defReource, text, chatWindow.getColor());
                    tvPic.setImageDrawable(drawable);
                }
                // Hands the shown marker and its view to mapWrapperLayout, which onMapReady
                // initialised with the marker bottom offset.
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

                return infoWindow;
            }
        });

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, currentZoomLevel));

        // Type 3 gets no single marker here; its trail markers are added afterwards by
        // placeSharedLocationsOnMap.
        if (viewedLocation.getLocationType() != 3) {
            MarkerOptions options = new MarkerOptions()
                    .position(latLng)
                    .snippet(markerSnippet)
                    .title(markerInfoTitle);

            Marker marker = googleMap.addMarker(options);
            // Opens the info window right away so the details and map button are visible without a
            // tap.
            marker.showInfoWindow();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setActionBarTitle(final String title) {

        TextView tvTitle = (TextView) findViewById(R.id.titleTextBar);
        tvTitle.setText(title);
        Button ivFromTo = (Button) findViewById(R.id.rightButtonTextBar);
        ivFromTo.setVisibility(View.INVISIBLE);
        Button btnBack = (Button) findViewById(R.id.leftButtonTextBar);
        btnBack.setBackgroundResource(R.drawable.nav_backbtn);
    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();
        // Registered as not exported, so other apps cannot deliver ACTION_UPDATE_MESSAGE to it.
        ContextCompat.registerReceiver(this, newLocationReceiver, new IntentFilter(
                "ACTION_UPDATE_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onPauseSub() {
        super.onPauseSub();
        if (newLocationReceiver != null) {
            unregisterReceiver(newLocationReceiver);
        }
    }

    /**
     * Extracts the point sent under SHARED_LOCATION; intents without extras or without that entry
     * are ignored.
     */
    private void AddNewLocation(Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            RenvetoLocation newRenvetoLocation = (RenvetoLocation) data.getSerializable("SHARED_LOCATION");
            if (newRenvetoLocation != null) {
                AddNewLocation(newRenvetoLocation);
            }
        }
    }

    /**
     * Appends a live point, but only once the map and trail markers exist. The new marker is red;
     * with three or more markers the previous end turns blue, while with exactly two the previous
     * one is the green start and keeps its color.
     */
    private void AddNewLocation(RenvetoLocation newRenvetoLocation) {
        if (newRenvetoLocation != null && autoShareMarkers != null &&
                googleMap != null) {

            // Accuracy is shown unrounded here, unlike the rounded value in handleNewLocation.
            String snippet = String.format(getString(R.string.accuracy), String.valueOf(newRenvetoLocation.getAccuracy())) + "_" + DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(newRenvetoLocation
                    .getTime())),
                    LocationMapViewerActivity.this);

            Marker lastMarker = googleMap.addMarker(new MarkerOptions()
                    .position(newRenvetoLocation.getLatLng())
                    .snippet(snippet)
                    .title(markerInfoTitle).icon(BitmapDescriptorFactory.
                            fromResource(R.drawable.red_dot))
                    .anchor
                            (0.5f,
                                    0.5f));

            autoShareMarkers.add(lastMarker);

            // A single segment joins the previous marker to the new point, so the trail grows
            // without redrawing earlier lines.
            if (autoShareMarkers.size() > 1) {
                final PolylineOptions rectOptions = new PolylineOptions()
                        .width(10)
                        .color(ContextCompat.getColor
                                (this, R.color.renveto_primary_color))
                        .geodesic(false);
                final Marker oldTrueStartLocation = autoShareMarkers.get(autoShareMarkers.size() - 2);
                if (autoShareMarkers.size() > 2) {
                    oldTrueStartLocation.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot));
                }
                rectOptions.add(oldTrueStartLocation.getPosition());
                rectOptions.add(newRenvetoLocation.getLatLng());
                googleMap.addPolyline(rectOptions);
            }
            // Appending the point makes later time spans, such as the one shown on stop or at
            // countdown end, end at it.
            sharedRenvetoLocations.add(newRenvetoLocation);
        }
    }

    /**
     * Draws the whole trail: each point becomes a centred blue dot, then the first is recoloured
     * green and, with at least two, the last red. Lines are drawn only for two or more points, and
     * creating autoShareMarkers here is what lets AddNewLocation accept broadcasts.
     */
    private void placeSharedLocationsOnMap(List<RenvetoLocation> locations) {

        if (locations != null) {
            autoShareMarkers = new ArrayList<>();
            for (RenvetoLocation location : locations) {
                String snippet = String.format(getString(R.string.accuracy), String.valueOf(location.getAccuracy())) + "_" + DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime((location
                        .getTime()))),
                        LocationMapViewerActivity.this);

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(location.getLatLng())
                        .snippet(snippet)
                        .title(markerInfoTitle).icon(BitmapDescriptorFactory.
                                fromResource(R.drawable.blue_dot))
                        .anchor
                                (0.5f,
                                        0.5f));

                autoShareMarkers.add(marker);

            }
            if (autoShareMarkers.size() > 0) {
                Marker marker = autoShareMarkers.get(0);
                marker.setIcon(BitmapDescriptorFactory.
                        fromResource(R.drawable.green_dot));
            }
            if (autoShareMarkers.size() > 1) {
                Marker lastMarker = autoShareMarkers.get(autoShareMarkers.size() - 1);
                lastMarker.setIcon(BitmapDescriptorFactory.
                        fromResource(R.drawable.red_dot));
            }
            if (locations.size() > 1) {
                drawPolyLines(locations);
            }
        }
    }

    /**
     * One polyline through all points in list order, flat rather than geodesic, 10 px wide in the
     * primary color.
     */
    private void drawPolyLines(List<RenvetoLocation> locations) {
        PolylineOptions polylineOptions = new PolylineOptions()
                .width(10)
                .color(getResources().getColor(R.color.renveto_primary_color)).geodesic(false);
        for (RenvetoLocation location : locations) {
            polylineOptions.add(location.getLatLng());
        }
        googleMap.addPolyline(polylineOptions);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The wrapper is initialised before the null check, with the marker bottom offset in
        // pixels.
        mapWrapperLayout.init(googleMap, getResources().getDimensionPixelSize(R.dimen.marker_bottom_offset));
        if (googleMap != null) {
            this.googleMap = googleMap;
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            // Without location permission the setup stops here after showing the permission
            // prompt; onActivityResult finishes it later.
            if (!LocationUtility.checkSelfPermission(this)) {
                setRequestCode(PermissionJustificationActivity.REQUEST_CODE_LOCATION);
                RenvetoManager.showLocationPermissions(LocationMapViewerActivity.this, 115, settingsOnClickListener);
                return;
            }
            // Called only after the permission check, since the map's location layer needs it; the
            // layer stays off and only stored points are drawn.
            this.googleMap.setMyLocationEnabled(false);
            handleNewLocation();
            if (viewedLocation.getLocationType() == 3) {
                placeSharedLocationsOnMap(sharedRenvetoLocations);
            }

        }

    }

    /**
     * Each tick shows the current remainingTime, then decrements it and schedules the next tick 60
     * s later, so 44 is shown now and 43 a minute later. A tick that finds 0 hides the stop
     * button, shows the first-to-last time span instead and schedules nothing more.
     */
    private void startTimer() {
        mHandler = new Handler();
        mRecorderRunnable = new Runnable() {
            public void run() {
                String minuteText = String.format(getString(R.string.auto_share_remining_time), String.valueOf(remainingTime));
                if (remainingTime > 0) {
                    remainingTime--;
                    mHandler.postDelayed(mRecorderRunnable, 60000);
                } else {
                    stopButton.setVisibility(View.GONE);
                    String timeStampText = DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(sharedRenvetoLocations.get(0).getTime())),
                            LocationMapViewerActivity.this) +
                            " - " +
                            DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(sharedRenvetoLocations.get(sharedRenvetoLocations.size
                                            () - 1)
                                    .getTime())),
                                    LocationMapViewerActivity.this);
                    minuteText = timeStampText;
                }
                minutesText.setText(minuteText);
            }
        };
        // The first tick runs immediately on the UI thread, and the Handler created on this thread
        // runs the later ones there too.
        runOnUiThread(mRecorderRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so the runnable does not touch views after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

}
