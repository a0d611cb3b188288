/*
 * Shows a bottom-anchored map dialog where the user picks a search point and a radius, and hands
 * them to the host activity. onCreateView inflates the layout, sets the seek bar from the saved
 * radius, asks for the map asynchronously and connects a Play Services location client once
 * permission is held. onMapReady and handleNewLocation move the search point to the device fix,
 * and a long press drops a pin that overrides the fix. A radius circle is redrawn each time the
 * point or radius changes. Send persists the pin and radius, reports them to the MapDialogListener
 * and dismisses.
 */
package com.synozo.android.views.custom;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.OnInfoWindowElemTouchListener;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.UnitUtil;
import com.synozo.android.views.custom.TextThumbSeekBar.OnSeekBarHintProgressChangeListener;

import java.math.BigDecimal;

public class CustomMapDialogFragment extends DialogFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    /**
     * Highest seek bar step for kilometres: steps 0..799 cover 0.1 to 80.0 km in 0.1 km steps.
     */
    private static final int MAX_PROGRES_KM = 799;
    /**
     * Highest seek bar step for miles: steps 0..499 cover 0.1 to 50.0 mi.
     */
    private static final int MAX_PROGRES_MILES = 499;
    /**
     * Kilometres per mile, used both to show a saved km radius in miles and to turn a mile step
     * back into km.
     */
    private static final double KM_IN_MILE = 1.60934400000000000000;
    /**
     * Metres added to the circle radius before picking a zoom, so the circle edge is not flush
     * with the map edge.
     */
    private static final int RADIUS_OFFSET = 1000;
    /**
     * Token inside the map_location_note string that onCreateView covers with the long-tap icon.
     */
    private static final String ICON_PLACE_HOLDER = "IMAGESPAN";
    /**
     * Static, so it is shared by every instance of this dialog; onCreateView resets it to false
     * and only updateMarkerLocation sets it to true.
     */
    private static boolean droppedPin = false;
    private View rootView;
    private GoogleMap googleMap;
    /**
     * onCreateView sets this in the displayed unit to pick the seek bar step, and
     * onProgressChanged sets it in km; setDroppedLocation stores whatever value it holds at send
     * time.
     */
    private double radius;
    private TextThumbSeekBar seekBar;
    private TextView noteText;
    MapDialogListener mListener;
    private ImageButton mapTypeButton;
    private ImageButton myLocationButton;
    private ImageButton cancelButton;
    private ImageButton sendButtton;
    private TextView maxRadiusText;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private View view;
    private Location mLocation;
    /**
     * Zoom derived from the accuracy of the latest fix; only the custom my-location button uses
     * it.
     */
    private int zoomLevel;
    private OnInfoWindowElemTouchListener cancelButtonListener;
    private Marker dropMarker;
    /**
     * Point that is centred, circled and sent to the listener; null until a fix arrives or a pin
     * is dropped.
     */
    private LatLng locationToSearch;
    private Circle circle;
    private MapWrapperLayout mapWrapperLayout;
    private ViewGroup dropPinInfoWindow;
    private TextView dropTitle;
    private TextView dropSnippetText;
    private ImageButton cancelDropButton;
    private View cancelDropButtonParent;
    private UnitUtil.UnitLocale distanceUnit;
    private boolean locationPermissionShown;

    /**
     * Implemented by the host activity, which onAttach enforces by casting.
     */
    public interface MapDialogListener {
        /**
         * The radius argument is the radius field as it stands when Send is pressed, and dropPin
         * tells whether the point came from a pin rather than the device fix.
         */
        void onSetLocation(LatLng newLocation, double radius, boolean dropPin);

        /**
         * Also reached after onSetLocation, because onDismiss calls it on every dismissal.
         */
        void onMapCancel();
    }

    /**
     * Builds the views, converts the saved radius to a seek bar step, starts loading the map, and
     * starts the location client or the permission request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation happens once per instance; a repeat call reuses the same root view.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.post_location_dialog_layout, container, false);
            } catch (final InflateException ignored) {
            }
        }
        mapWrapperLayout = (MapWrapperLayout) rootView.findViewById(R.id.mapWrapper);
        seekBar = (TextThumbSeekBar) rootView.findViewById(R.id.seekBarPostLocation);
        cancelButton = (ImageButton) rootView.findViewById(R.id.btnCancel);
        sendButtton = (ImageButton) rootView.findViewById(R.id.btnSend);
        maxRadiusText = (TextView) rootView.findViewById(R.id.tvMaxRadius);
        noteText = (TextView) rootView.findViewById(R.id.tvNote);

        // Replace the placeholder in the note text with the long tap icon
        ImageSpan i = new ImageSpan(getContext(), R.drawable.long_tap);
        // The ImageSpan covers exactly the placeholder's characters, so the token text is drawn as
        // the icon.
        Spannable span = new SpannableString(getString(R.string.map_location_note));
        int indexofIcon = span.toString().indexOf(ICON_PLACE_HOLDER);
        span.setSpan(i, indexofIcon, indexofIcon + ICON_PLACE_HOLDER.length(), 0);
        noteText.setText(span);
        cancelButton.setOnClickListener(new OnCancelClickListener());
        sendButtton.setOnClickListener(new OnSendClickListener());
        seekBar.setListener(new OnSeekBarChange());

        // Toggles between normal and hybrid map types; the button image shows the type the next
        // tap will switch to.
        mapTypeButton = (ImageButton) rootView.findViewById(R.id.btnMapType);
        mapTypeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (googleMap != null) {
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mapTypeButton.setImageResource(R.drawable.map_map);
                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mapTypeButton.setImageResource(R.drawable.map_satallite);
                    }
                }

            }
        });

        myLocationButton = (ImageButton) rootView.findViewById(R.id.btnMyLocation);
        myLocationButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Recentring is refused with a toast when the GPS provider is off, even if a fix
                // is already known.
                LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialogAndNotificationUtility.showToastMessageShortCentre(getActivity(), getText(R.string.location_gps_disabled).toString());
                    return;
                }

                if (mLocation != null && googleMap != null) {

                    double lat = mLocation.getLatitude();
                    double lng = mLocation.getLongitude();

                    LatLng myPosition = new LatLng(lat, lng);
                    // Uses the accuracy-based zoomLevel, not the fixed 14 used when the map first
                    // opens.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(myPosition, zoomLevel);
                    googleMap.animateCamera(cu);
                }

            }
        });

        // Set the radius and position the dialog accordingly
        double radius = RenvetoManager.getPostMapRadius();

        // The locale decides both the seek bar range and how the saved km radius is converted. For
        // example, with no saved radius an imperial locale gets 50 mi, which becomes step 499, the
        // top of the bar.
        distanceUnit = UnitUtil.getFrom(DeviceInfoUtil.getCurrentLocale(getActivity()));
        if (distanceUnit.equals(UnitUtil.UnitLocale.Imperial)) {
            seekBar.setMax(MAX_PROGRES_MILES);
            maxRadiusText.setText("50mi");
            if (radius > 0) {
                this.radius = radius / KM_IN_MILE;
            } else {
                this.radius = 50.00000;
            }

        } else {
            seekBar.setMax(MAX_PROGRES_KM);
            maxRadiusText.setText("80KM");
            if (radius > 0) {
                this.radius = radius;
            } else {
                this.radius = 80.0000000;
            }
        }

        // Each seek bar step is 0.1 unit from 0.1 at step 0, so 12.3 km becomes step 122.
        int progress = (int) (this.radius * 10) - 1;

        // Pins the smallest radius to step 0.
        if (this.radius == 0.1) {
            progress = 0;
        }

        // Whether this triggers onProgressChanged depends on TextThumbSeekBar; only that listener
        // converts the radius to km.
        seekBar.setProgress(progress);
        // getDialog() already exists here because DialogFragment creates the dialog from
        // onCreateDialog before it asks for the view.
        setDialogPosition();
        initializeViews();
        droppedPin = false;

        // Balanced accuracy with hourly updates, but updates are accepted as often as once a
        // minute; these updates are only requested when the client has no last known location.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(3600000) //set to 1 hr
                .setFastestInterval(60000); //set to 60 sec

        // The builder registers this fragment for connection callbacks, so onConnected runs after
        // connect() succeeds.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // The client connects only when permission is already held. The request is made at most
        // once per fragment instance.
        if (!LocationUtility.checkSelfPermission(getContext())) {
            if (!locationPermissionShown) {
                locationPermissionShown = true;
                String[] loactionPermission = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

                // Request code 115 is matched in onRequestPermissionsResult.
                requestPermissions(loactionPermission, 115);
            }

        } else {
            mGoogleApiClient.connect();
        }

        // The settings check runs whether or not permission was granted, and its result decides
        // whether to prompt the user to enable location.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                builder.build());

/**
 * Result returned from checkLocationSettings(GoogleApiClient).
 */

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates states = result.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED acts: it shows a dialog whose positive button opens the
                // system location settings. Success and unavailable settings are left alone.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        SettingsOnClickListener settings = new SettingsOnClickListener();
                        AlertDialogAndNotificationUtility.showDialogSettings(getActivity(), getString(R.string.open_location_settings), settings, settings);

                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the answer to the request made in onCreateView; other request codes are ignored.
        switch (requestCode) {
            case 115: {
                // Only the first result, coarse location, is checked. A grant connects the client
                // and enables the my-location layer, and a denial shows the deny message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGoogleApiClient.connect();
                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                    }
                } else {
                    RenvetoManager.ShowOnDenyMessage(getActivity(), rootView);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Inflates the pin's info window view once, so every marker reuses the same view and touch
     * listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Inflated with no parent because the map adapter returns it, and it never joins this
        // dialog's layout.
        dropPinInfoWindow = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.post_drop_pin, null);
        dropTitle = ((TextView) dropPinInfoWindow.findViewById(R.id.tvTitle));
        dropSnippetText = ((TextView) dropPinInfoWindow.findViewById(R.id.tvDesc));
        cancelDropButton = ((ImageButton) dropPinInfoWindow.findViewById(R.id.btnCancelddd));
        cancelDropButtonParent = dropPinInfoWindow.findViewById(R.id.btnCancelParent);

        // A touch on the cancel button inside the pin's info window removes the pin and returns
        // the search point and circle to the last device fix. If there is no fix, only the pin and
        // circle are removed.
        cancelButtonListener = new OnInfoWindowElemTouchListener(cancelDropButton, null, null) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Remove the dropped pin and go back to the current location
                dropMarker.remove();
                droppedPin = false;
                if (circle != null) {
                    circle.remove();
                }
                if (mLocation != null) {
                    locationToSearch = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationToSearch, 14));
                    updateRadiusCircle(locationToSearch);
                }

            }
        };
        cancelDropButton.setOnTouchListener(cancelButtonListener);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The wrapper needs the map and the marker offset so that touches on the info window can
        // reach cancelDropButton.
        mapWrapperLayout.init(map, getResources().getDimensionPixelSize(R.dimen.marker_bottom_offset));

        // Listeners and the info window adapter are installed only for a non-null map; a null map
        // ends setup here.
        if (map != null) {
            googleMap = map;
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // A long press is the only way to drop a pin, and each new press replaces the previous
            // pin.
            googleMap.setOnMapLongClickListener(new OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng latLng) {
                    updateMarkerLocation(latLng);
                }
            });

            googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                }
            });
            googleMap.setOnMapClickListener(new OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {
                }
            });
            // The built-in my-location button is hidden; the layout's own button recentres
            // instead.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {

                }
            });

            googleMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                }
            });

            googleMap.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        AlertDialogAndNotificationUtility.showToastMessageShortCentre(getActivity(), getText(R.string.location_gps_disabled).toString());
                    }
                    // Returning false lets the map run its default move to the user's location
                    // after the GPS warning.
                    return false;
                }
            });

            googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null from getInfoWindow makes the map call getInfoContents and use
                    // the default window frame.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {

                    // Each time the window is built, the cancel button is shown, the snippet is
                    // hidden, and the touch listener is bound to the marker being shown.
                    cancelDropButton.setVisibility(View.VISIBLE);
                    dropSnippetText.setVisibility(View.GONE);

                    // Setting up the infoWindow with current's marker info
                    dropTitle.setText(marker.getTitle());
                    cancelButtonListener.setMarker(marker);

                    // We must call this to set the current marker and infoWindow references
                    // to the MapWrapperLayout
                    mapWrapperLayout.setMarkerWithInfoWindow(marker, dropPinInfoWindow);
                    return dropPinInfoWindow;
                }
            });
        } else {
            return;
        }

        // Without location permission the map stays at its default camera and no saved pin is
        // restored here; onRequestPermissionsResult enables the layer later.
        if (!LocationUtility.checkSelfPermission(getActivity()))
            return;

        googleMap.setMyLocationEnabled(true);


        // Starts from the fix cached app-wide by handleNewLocation, so the map can centre before
        // the client connects.
        Location location = ApplicationStateData.getInstance().getLastLocation();

        if (location != null) {

            mLocation = location;
            zoomLevel = LocationUtility.calculateZoomLevel(getActivity(), location.getAccuracy());
            if (!droppedPin) {
                LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());
                // A dropped pin keeps its own camera position, so the map only recentres on the
                // fix when no pin exists.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLocation, 14));
                locationToSearch = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        // Restores a saved pin last, so it overrides the search point set from the fix.
        getDroppedLocation();
    }


    /**
     * Builds a title-less, full-screen, grey-backed dialog; DialogFragment then puts the view
     * returned from onCreateView into it as its content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content
        final RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.GRAY));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
    }

    /**
     * Set the dialog gravity
     */
    private void setDialogPosition() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);

        // The attributes are written back unchanged; only the bottom gravity set above has an
        // effect.
        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
    }

    /**
     * Called once from onCreateView after the seek bar is set.
     */
    private void initializeViews() {
        setUpMapIfNeeded();
    }

    /**
     * Requests the map asynchronously from the map fragment if it has not
     * been obtained yet.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (googleMap == null) {
            // The map lives in a platform MapFragment from the layout, so it is found through the
            // activity's platform fragment manager rather than this fragment's child manager.
            view = (View) rootView.findViewById(R.id.mapPost);
            view.setDrawingCacheEnabled(true);
            MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapPost);
            // onMapReady is the callback, so map setup waits until the map is ready.
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Order matters: the pin and radius are written to the database before the listener receives
     * them and the dialog closes.
     */
    private class OnSendClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            setDroppedLocation();
            sendLocaiton();
        }
    }

    private void sendLocaiton() {
        if (mListener != null) {
            // Sends the current search point, which may still be null if there is no fix and no
            // pin.
            mListener.onSetLocation(locationToSearch, radius, droppedPin);
        }
        // Dismissing also fires onDismiss, so the listener receives onMapCancel right after
        // onSetLocation.
        dismiss();
    }

    /**
     * Checks by package lookup: a missing package throws NameNotFoundException and gives false.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Dismissing is the only action here.
     */
    private class OnCancelClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // dismiss() leads to onDismiss, which delivers onMapCancel to the listener.
            dismiss();
        }
    }

    /**
     * Turns the seek bar step into a radius in km and redraws the circle at the current search
     * point.
     */
    private class OnSeekBarChange implements OnSeekBarHintProgressChangeListener {

        @Override
        public void onStop() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public String onProgressChanged(TextThumbSeekBar seekBar, int progress) {
            // Each step is 0.1 of the displayed unit; the radius is kept in km
            radius = progress + 1;
            radius = radius * 0.1;
            if (distanceUnit.equals(UnitUtil.UnitLocale.Imperial)) {
                radius = radius * KM_IN_MILE;
            }
            // Rounds up to two decimals. For example, step 499 in miles gives 50.0 mi, which is
            // 80.4672 km and is stored as 80.47.
            BigDecimal mb = new BigDecimal(radius);
            mb = mb.setScale(2, BigDecimal.ROUND_CEILING);
            radius = mb.doubleValue();

            // A zero radius is raised to 0.1.
            if (radius == 0) {
                radius = 0.1;
            }

            // The circle is only drawn once the map and a search point both exist.
            if (googleMap != null && locationToSearch != null)
                updateRadiusCircle(locationToSearch);
            // Returning null leaves the thumb hint to TextThumbSeekBar.
            return null;
        }
    }

    /**
     * Listens to the buttons of the location settings prompt; only the positive button acts.
     */
    private class SettingsOnClickListener implements Dialog.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case Dialog.BUTTON_POSITIVE:
                    Intent callGPSSettingIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                    break;
                default:
                    break;
            }
        }
    }

    //----------------------------------------------------------Google Map------------------------------------------

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // The client can connect after the fragment has detached, so a null context ends the
        // handling.
        Context context = getContext();

        if (context != null) {
            if (!LocationUtility.checkSelfPermission(context)) {
                return;
            }

            // Uses the fused last location when there is one; otherwise it subscribes this
            // fragment for updates, which reach handleNewLocation through onLocationChanged.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (location == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } else {
                handleNewLocation(location);
            }
        }
    }

    /**
     * Used both for the first fix on connect and for every later update.
     */
    private void handleNewLocation(Location location) {
        // Caches the fix app-wide, which onMapReady reads when the dialog next opens.
        ApplicationStateData.getInstance().setLastLocation(location);

        this.mLocation = location;

        zoomLevel = LocationUtility.calculateZoomLevel(getActivity(), location.getAccuracy());

        // A dropped pin keeps the search point and circle; the fix still updates mLocation and
        // zoomLevel.
        if (!droppedPin) {
            double lati = location.getLatitude();
            double longi = location.getLongitude();

            locationToSearch = new LatLng(lati, longi);
            updateRadiusCircle(locationToSearch);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    @Override
    public void onLocationChanged(Location location) {
        // Each update is handled like a new fix. The search point and circle follow it unless a
        // pin has been dropped.
        handleNewLocation(location);
    }

    /**
     * Throws if the host activity does not implement MapDialogListener, so mListener is never of
     * the wrong type.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (MapDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MapDialogListener");
        }
    }

    /**
     * Stops updates and disconnects only when connected, then removes the map fragment from the
     * activity's manager. commitAllowingStateLoss lets the removal go through even after state is
     * saved, and any exception from the removal is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        if (getActivity() != null) {
            try {
                Fragment fragment = getActivity().getFragmentManager().findFragmentById(R.id.mapPost);
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on every dismissal, including Send and Cancel.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mListener != null) {
            mListener.onMapCancel();
        }
    }

    /**
     * Drops a single pin: any old marker is removed before the new one is added. The new marker
     * becomes the search point, and its info window is opened at once.
     */
    private void updateMarkerLocation(LatLng latLng) {
        if (dropMarker != null) {
            dropMarker.remove();
        }

        LatLng newLatLng = new LatLng(latLng.latitude, latLng.longitude);
        MarkerOptions markerOptions = new MarkerOptions().position(newLatLng).title(getString(R.string.search_here));
        dropMarker = googleMap.addMarker(markerOptions);
        droppedPin = true;
        dropMarker.showInfoWindow();
        locationToSearch = dropMarker.getPosition();
        updateRadiusCircle(latLng);
    }

    /**
     * Redraws the circle for the current radius and zooms the camera to fit it. For example, 80 km
     * gives a 80000 m circle and a zoom chosen for 81000 m across the map width at
     * locationToSearch's latitude.
     */
    private void updateRadiusCircle(LatLng latLng) {
        if (googleMap != null) {
            if (circle != null) {
                circle.remove();
            }

            // The radius field is used as km here, whatever unit onCreateView last left in it.
            double newRadius = radius * 1000; //Converting from km to m
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(newRadius)
                    .strokeWidth(2)
                    .strokeColor(Color.BLUE)
                    .fillColor(Color.parseColor("#500084d3"));


            circle = googleMap.addCircle(circleOptions);

            // Before layout the wrapper's width is 0, so the display width is used instead.
            double deviceWidhh = mapWrapperLayout.getWidth();
            if (deviceWidhh <= 0) {
                deviceWidhh = ImageUtility.getDeviceDisplaySize().x;
            }

            double radiusPlusOffset = newRadius + RADIUS_OFFSET;
            double zoom = LocationUtility.getZoomForMetersWide(radiusPlusOffset, deviceWidhh, locationToSearch.latitude);
            // The camera centres on locationToSearch, not on latLng; every caller has set the two
            // to the same point first.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationToSearch, (float) zoom));

        }
    }

    /**
     * Restores the pin saved by setDroppedLocation, if RenvetoManager returns one, by dropping it
     * again.
     */
    public LatLng getDroppedLocation() {
        LatLng latLng = RenvetoManager.getDroppedLocation();
        if (latLng != null)
            updateMarkerLocation(latLng);
        return latLng;
    }

    /**
     * A dropped pin is saved as a "lat,lng" string; when no pin is dropped the saved key is
     * deleted, so the next open starts at the device fix. The radius is always saved.
     */
    public void setDroppedLocation() {
        if (droppedPin) {
            KeyValuePair kp = new KeyValuePair();
            kp.setKey("KEY_POST_DROPPED_LOCATION");
            String locationToDb = locationToSearch.latitude + "," + locationToSearch.longitude;
            kp.setValue(locationToDb);

            DBAdapter.getInstance().replace(kp);
        } else {
            KeyValuePair kp = new KeyValuePair();
            kp.setKey("KEY_POST_DROPPED_LOCATION");
            DBAdapter.getInstance().delete(kp);
        }
        // Saved as the decimal text of the field, so 80.47 is stored as "80.47".
        KeyValuePair radiusKeyValue = new KeyValuePair();
        radiusKeyValue.setKey("KEY_POST_MAP_RADIUS");
        radiusKeyValue.setValue(String.valueOf(radius));

        DBAdapter.getInstance().replace(radiusKeyValue);
    }
}
