/*
 * Shows a home location on a Google Map, either to view one already stored or to capture and save
 * the device's current position. The "returnedMedia" entry of the "id" extra picks the mode. When
 * present, that location is shown with the save button hidden. When absent, the current location
 * is requested if permission is granted. The map arrives asynchronously in onMapReady, and the
 * location may arrive before or after it. Each side checks for the other, so the marker is drawn
 * through handleNewLocation once both exist. Saving writes the location through DBAdapter and
 * returns RESULT_OK. A missing permission leads to a dialog, and its settings route comes back
 * through onActivityResult.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synozo.android.R;
import com.synozo.android.beans.PostHomeLocation;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.views.custom.MapWrapperLayout;

import java.io.Serializable;
import java.util.HashMap;

public class HomeLocationMapViewerActivity extends QuickActionBarActivity implements OnMapReadyCallback
{
    /**
     * Camera zoom used each time the location is plotted.
     */
    public static final int ZOOM_LEVEL = 12;
    public String sourceJid;
    private String title;

    private String TAG = HomeLocationMapViewerActivity.class.getSimpleName();
    private GoogleMap googleMap;

    private MapWrapperLayout mapWrapperLayout;

    private View view;

    private ImageButton mapTypeButton;
    private View noteParent;

    private Button btnMapView;
    private TextView titleMapViewLink;
    private ViewGroup infoWindow;
    private String markerSnippet;

    private OnInfoWindowElemTouchListener viewMapLinkListener;
    private OnInfoWindowElemTouchListener sendButtonListener;
    /**
     * Stays null until a location is passed in or found; rightButtonEvent ignores taps while it is
     * null.
     */
    private PostHomeLocation postHomeLocation;

    private String jitid;
    private LocationUtility.LocationResult locationResult;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Work
     * queued from gotLocation therefore touches the map on that thread.
     */
    Handler handler = new Handler();

    // Centres the map on the home location and marks it
    Runnable updateLocation = new Runnable()
    {
        @Override
        public void run()
        {
            // Needs both googleMap and postHomeLocation; the callers of handleNewLocation check
            // for them first. Each run adds another marker without removing earlier ones.
            LatLng ll = new LatLng(postHomeLocation.getLatitude(), postHomeLocation.getLongitude());

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, HomeLocationMapViewerActivity.ZOOM_LEVEL));
            MarkerOptions options = new MarkerOptions().position(ll).snippet(markerSnippet).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.location_current_icon));

            googleMap.addMarker(options);
        }
    };
    private Button leftButton;
    private Button rightButton;
    private DialogInterface.OnClickListener settingsOnClickListener;

    @Override
    public void onCreateSub(Bundle savedInstanceState)
    {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.post_location_map_viewer_layout);

        // setup custom windows
        infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_info_window, null);
        btnMapView = ((Button) infoWindow.findViewById(R.id.btnMapView));
        sendButtonListener = new OnInfoWindowElemTouchListener(btnMapView,
                null,
                null)
        {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {

                // Open location in map
                openLocationInMap();
            }
        };
        btnMapView.setOnTouchListener(sendButtonListener);

        titleMapViewLink = ((TextView) infoWindow.findViewById(R.id.tvTitle));

        // A tap on the title does the same thing as a tap on the button: it opens the location in
        // an external map app.
        viewMapLinkListener = new OnInfoWindowElemTouchListener(btnMapView,
                null,
                null)
        {
            @Override
            protected void onClickConfirmed(View v, Marker marker)
            {

                // Open location in map
                openLocationInMap();
            }
        };
        btnMapView.setOnTouchListener(sendButtonListener);
        titleMapViewLink.setOnTouchListener(viewMapLinkListener);

        initViews();

        title = getString(R.string.set_home_location);
        // Must run before the mode branch below, because it looks up rightButton and leftButton,
        // which that branch changes.
        setActionBarTitle(title);
        // Read the extras from the intent that was created
        Intent intent = getIntent();

        // A null map or a missing key both lead to capture mode.
        HashMap<String,Serializable> map =(HashMap<String,Serializable>)intent.getSerializableExtra("id");

        if(map!=null && map.containsKey("returnedMedia"))
        {

            // View mode uses the location passed in, so no location request is made.
            postHomeLocation = (PostHomeLocation) map.get("returnedMedia");

            rightButton.setVisibility(View.INVISIBLE);
            leftButton.setBackgroundResource(R.drawable.nav_backbtn);
            noteParent.setVisibility(View.GONE);

            title = getString(R.string.home_location);
        }
        else
        {
            noteParent.setVisibility(View.VISIBLE);


            // Kept in a field so that onActivityResult can request the location again once
            // permission is granted.
            locationResult = new LocationUtility.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    //Got the location!

                    if (location != null) {
                        PostHomeLocation postHomeLocation = new PostHomeLocation();
                        postHomeLocation.setLatitude(location.getLatitude());
                        postHomeLocation.setLongitude(location.getLongitude());
                        postHomeLocation.setCity("");
                        postHomeLocation.setState("");
                        postHomeLocation.setCountry("");

                        HomeLocationMapViewerActivity.this.postHomeLocation = postHomeLocation;
                        // If the map is not ready yet, onMapReady plots this location when it
                        // arrives.
                        if (googleMap != null)
                            handleNewLocation();
                    }
                }
            };


            // Without permission, nothing is requested here; onMapReady shows the permission
            // prompt instead.
            if (LocationUtility.checkSelfPermission(HomeLocationMapViewerActivity.this)) {
                LocationUtility.getLocation(HomeLocationMapViewerActivity.this, locationResult);
            }

        }
        // This applies the title for the mode chosen above.
        ((TextView) findViewById(R.id.titleText)).setText(title);
    }

    private void openLocationInMap() {

        // Example: latitude 12.5 and longitude 77.25 give "geo:12.5,77.25", which ACTION_VIEW
        // opens in a map app.
        String locationUri= "geo:"+postHomeLocation.getLatitude()+","+postHomeLocation.getLongitude();
        Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(locationUri));
        startActivity(intent);

    }

    private void initViews() {

        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.mapParent);
        noteParent = (View) findViewById(R.id.noteParent);

        mapTypeButton = (ImageButton) findViewById(R.id.btnMapType);

        mapTypeButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (googleMap == null)
                    return;
                // Normal switches to hybrid, and any other type switches back to normal. The icon
                // is swapped each time to show the other choice.
                if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
                {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapTypeButton.setImageResource(R.drawable.map_map);
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeButton.setImageResource(R.drawable.map_satallite);
                }
            }
        });

        // The map is not ready when this returns; it arrives later through onMapReady.
        setUpMapIfNeeded();
    }

    /**
     * Set up the map if it hasn't already been done and listen for callbacks.
     */
    private void setUpMapIfNeeded()
    {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null)
        {
            // Try to obtain the map from the MapFragment.
            view = findViewById(R.id.map);
            // Drawing cache is turned on for the map view.
            view.setDrawingCacheEnabled(true);

            MapFragment mapFragment= (MapFragment)getFragmentManager().findFragmentById(R.id.map);
            // getMapAsync calls onMapReady later with the map.
            mapFragment.getMapAsync(this);

        }
    }

    private void handleNewLocation()
    {
        // Posting defers the drawing to the main thread instead of running it inline.
        handler.post(updateLocation);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setActionBarTitle(String title)
    {
        ((TextView) findViewById(R.id.titleText)).setText(title);
        rightButton = ((Button) findViewById(R.id.rightButton));
        rightButton.setBackgroundResource(R.drawable.done_black);
        leftButton = ((Button) findViewById(R.id.leftButton));
        leftButton.setBackgroundResource(R.drawable.arrow_back_black);

    }

    @Override
    public void rightButtonEvent( View v)
    {
        // This saves the location currently held, if any, and reports RESULT_OK.
        if (postHomeLocation == null)
            return;
        // Nothing is saved when no location is held. Otherwise the location is stored before
        // RESULT_OK is set and the screen closes.
        DBAdapter.getInstance().setLastHomeLocation(postHomeLocation);
        setResult(Activity.RESULT_OK);
        finish();
    }



    @Override
    public void leftButtonEvent(View v)
    {
        // Leaving through the back button reports RESULT_CANCELED and saves nothing.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        if (googleMap != null)
        {
            this.googleMap = googleMap;
            // Gives the wrapper the map and the marker bottom offset in pixels.
            this.mapWrapperLayout.init(this.googleMap, getResources().getDimensionPixelSize(R.dimen.marker_bottom_offset));


            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);

            // Without permission, the prompt is shown with request code 115 and plotting is
            // skipped. It resumes in onActivityResult after the user grants access in settings.
            if(!LocationUtility.checkSelfPermission(this))
            {

                settingsOnClickListener = new SettingsOnClickListener();
                RenvetoManager.showLocationPermissions(this, 115, this.settingsOnClickListener);
                return;
            }

            // The built-in my-location layer stays off; only the custom marker marks the position.
            this.googleMap.setMyLocationEnabled(false);

            // Handle any already added locations, if we're updating this after already having had locations added.
            if(postHomeLocation!=null)
                handleNewLocation();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // In the shown code, this request code is started from the settings dialog, and that
        // dialog is created in onMapReady only after googleMap has been set.
        if(requestCode == PermissionJustificationActivity.REQUEST_CODE_LOCATION && LocationUtility.checkSelfPermission(this))
        {
            googleMap.setMyLocationEnabled(false);

            // Handle any already added locations, if we're updating this after already having had locations added.
            if(postHomeLocation!=null)
                handleNewLocation();
            else if(locationResult!=null)
                LocationUtility.getLocation(this, locationResult);
        }
    }

    /**
     * On the positive button, opens this app's system settings page and waits for the result under
     * REQUEST_CODE_LOCATION. On the negative button, cancels the dialog and closes the screen with
     * RESULT_CANCELED.
     */
    private class SettingsOnClickListener implements DialogInterface.OnClickListener{

        SettingsOnClickListener(){}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == dialog.BUTTON_POSITIVE){
                //goto settings
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a "package:" URI from this app's package name so the settings screen
                // opens on this app.
                Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, PermissionJustificationActivity.REQUEST_CODE_LOCATION);
            }else if(which == dialog.BUTTON_NEGATIVE){
                //dimiss dialog
                setResult(Activity.RESULT_CANCELED);
                dialog.cancel();
                finish();
            }
        }
    }
}
