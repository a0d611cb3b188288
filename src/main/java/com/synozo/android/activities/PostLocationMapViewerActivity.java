/*
 * Shows a post's location on a Google Map, either as an exact marker or as a shaded circle around
 * a point. onCreateSub reads a HashMap extra with optional LAT_LANG, ACTUAL_LOCATION and
 * CIRCLE_RADIUS entries, then initViews wires the map-type toggle and requests the map
 * asynchronously. onMapReady configures the map and draws the location only when location
 * permission is held. Otherwise it shows the permission prompt, and drawing waits until
 * onActivityResult sees request code 2 with the permission granted. handleNewLocation therefore
 * runs only after the map exists and the intent data has been read.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.views.custom.MapWrapperLayout;

import java.util.HashMap;

public class PostLocationMapViewerActivity extends
		QuickActionBarActivity implements OnMapReadyCallback {

	private String TAG = PostLocationMapViewerActivity.class.getSimpleName();

	private String title;
	private View view;

	private MapWrapperLayout mapWrapperLayout;

	public String sourceJid;

	private GoogleMap googleMap;
	private String fromJid;

	private ImageButton mapTypeButton;
	private Button btnMapView;

	/**
	 * Camera zoom for the location; handleNewLocation lowers it to 10 for circles wider than 500.
	 */
	private int zoomLevel = 14;

	/**
	 * Stays null when the intent data has no LAT_LANG entry.
	 */
	private LatLng randomLatLng;
	/**
	 * Circle radius passed to CircleOptions, which takes metres; it defaults to 0 when no
	 * CIRCLE_RADIUS entry is given.
	 */
	private double circleRadius;
	private boolean showActualLocation;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == 2) {
			// The permission is checked again because returning from the other screen does not
			// mean it was granted, and the map's location calls require it.
			if (googleMap != null && LocationUtility.checkSelfPermission(this)) {
				googleMap.setMyLocationEnabled(false);
				handleNewLocation();
			}
		}
	}

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.post_location_map_viewer_layout);
		showActualLocation = false;
		// The "id" extra must be present; a missing extra leaves lData null and the containsKey
		// call fails.
		HashMap <String,Object> lData = (HashMap<String,Object>)getIntent().getSerializableExtra("id");
		if(lData.containsKey("LAT_LANG")){
			randomLatLng = (LatLng) lData.get("LAT_LANG");
		}
		if(lData.containsKey("ACTUAL_LOCATION")) {
			// A present key holding null would fail on unboxing.
			showActualLocation = (Boolean) lData.get("ACTUAL_LOCATION");
		}
		if(lData.containsKey("CIRCLE_RADIUS")) {
			circleRadius = (Double) lData.get("CIRCLE_RADIUS");
		}
		initViews();
		fromJid = ApplicationStateData.getInstance().getLogin().getUserJid();

		title = getString(R.string.post_location);

		setActionBarTitle(title);

	}

	private void initViews() {

		mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.mapParent);

		mapTypeButton = (ImageButton) findViewById(R.id.btnMapType);
		// Toggles between normal and hybrid views; the icon switches to show the type the next tap
		// leads to, and any type other than normal goes back to normal.
		mapTypeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map may not be ready yet
				if (googleMap != null) {
					if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
						googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
						mapTypeButton.setImageResource(R.drawable.map_map);

					} else {
						googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						mapTypeButton
								.setImageResource(R.drawable.map_satallite);
					}
				}
			}
		});
		setUpMapIfNeeded();

	}

	/**
	 * Setting up Google Map
	 */
	private void setUpMapIfNeeded() {
		// Guarded so the map is requested only once; the result arrives in onMapReady, which
		// stores googleMap.
		if (googleMap == null) {

			view = (View) findViewById(R.id.map);

			view.setDrawingCacheEnabled(true);

			// Try to obtain the map from the MapFragment.
			((MapFragment) getFragmentManager().findFragmentById(R.id.map))
					.getMapAsync(this);

		}
	}

	/**
	 * Draws either a marker or a circle, then centres the camera. For example, a radius of -1
	 * becomes 500 and keeps zoom 14, a radius of 800 drops zoom to 10, and exactly 500 stays at
	 * 14. The corrected radius and zoom are written back to the fields, so later calls keep them.
	 */
	private void handleNewLocation() {
		if (showActualLocation) {
			MarkerOptions options = new MarkerOptions().position(randomLatLng);
			googleMap.addMarker(options);
		} else {
			if (circleRadius < 0) {
				// send detault value if circleRadius has minus value
				circleRadius = 500.0;
			}
			if(circleRadius>500.0){
				zoomLevel =  10;
			}
			CircleOptions options = new CircleOptions().center(randomLatLng)
					.radius(circleRadius).strokeWidth(3f)
					.strokeColor(ContextCompat.getColor(this,R.color.post_circle_color_border))
					.fillColor(ContextCompat.getColor(this,R.color.post_circle_color));
			googleMap.addCircle(options);
		}

		// Jumps without animation to the post's point at the chosen zoom.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(randomLatLng,
				zoomLevel));

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}



	@Override
	public void setActionBarTitle(String titleText) {
		TextView titleTextView = (TextView) findViewById(R.id.titleText);

		Button rightButton = (Button) findViewById(R.id.rightButton);

		// INVISIBLE hides the button but keeps its space, so the title's position does not move.
		rightButton.setVisibility(View.INVISIBLE);

		Button backButton = (Button) findViewById(R.id.leftButton);
		backButton.setBackgroundResource(R.drawable.arrow_back_black);
		titleTextView.setText(titleText);
	}

	@Override
	public void onResumeSub() {
		super.onResumeSub();
	}

	@Override
	protected void onPauseSub() {
		super.onPauseSub();
		
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		mapWrapperLayout.init(googleMap, getResources().getDimensionPixelSize(R.dimen.marker_bottom_offset));


		if (googleMap != null) {

			// The map is stored before any drawing, since handleNewLocation and the toggle button
			// read the field.
			this.googleMap = googleMap;

			// Changing map type
			this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Enable / Disable zooming controls
			this.googleMap.getUiSettings().setZoomControlsEnabled(false);

			this.googleMap.getUiSettings().setMapToolbarEnabled(false);


			// Without permission, nothing is drawn now; the prompt uses request code 115.
			if (!LocationUtility.checkSelfPermission(this)) {

				setRequestCode(PermissionJustificationActivity.REQUEST_CODE_LOCATION);

				RenvetoManager.showLocationPermissions(this, 115, settingsOnClickListener);
			} else {
				this.googleMap.setMyLocationEnabled(false);
				handleNewLocation();
			}

		}
	}


}
