/*
 * Lets the user pick a location on a Google map and return it to the calling chat screen as an
 * activity result. onCreateSub inflates the two info-window layouts, resolves the target chat
 * window from the CHAT_ID extra, builds the Play services client and checks location settings.
 * onResumeSub connects the client and registers a receiver for incoming shared points. onConnected
 * and onLocationChanged feed handleNewLocation, which stores the fix in mLocation and installs the
 * marker info-window adapter. Each send path writes a RenvetoLocation through DBAdapter, stamped
 * with the shared zoomLevel and locationType, then finishes with the result intent.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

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
import com.google.android.gms.location.LocationSettingsStatusCodes;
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
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.GooglePlace;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.fragments.LocationAutoShareFragment;
import com.synozo.android.fragments.LocationFragment;
import com.synozo.android.fragments.LocationMapListener;
import com.synozo.android.fragments.OnLocationFragment;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LocationBottomBar;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.MapWrapperLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the bottom-bar, Play services connection, location listener, fragment and map-ready
 * callbacks, so this one object receives every event the screen reacts to.
 */
public class LocationMapActivity extends QuickActionBarActivity implements LocationBottomBar, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		OnLocationFragment, OnMapReadyCallback {

	public final static String ACTION_ADD_LOCATION = "ACTION_ADD_LOCATION";
	public final static String ACTION_UPDATE_LOCATION = "ACTION_UPDATE_LOCATION";
	public static final String LOCATION_DATA = "LOCATION_DATA";
	public static final String LOCATION_SNAPSHOT = "LOCATION_SNAPSHOT";
	public final static String CHAT_ID = "CHAT_ID";
	public final static String FROM_JID = "FROM_JID";
	public final static String CHAT_WINDOW = "CHAT_WINDOW";
	public final static String SHARED_LOCATION = "SHARED_LOCATION";
	/**
	 * Joins the accuracy text and the timestamp in AddNewLocation's marker snippet;
	 * getInfoContents splits on it to fill the description and time lines.
	 */
	public final static String MARKER_SNIPPET_SPLIT_CHAR = "_";
	public final static int REQUEST_CODE_ADD_LOCATION = 41000;

	public String sourceJid;

	private LocationFragment locationFragment;
	private LocationAutoShareFragment locationAutoShareFragment;
	private LocationMapListener locationMapListener;
	private ImageButton currentLocationBtn, autoShareBtn;
	private ImageButton[] bottomOptions;
	private FragmentManager fragmentManager;
	private View fragmentParent;
	private View view;
	private ViewGroup infoWindow, dropPinInfoWindow;
	private TextView dropTitle, dropSnippetText;
	private Button cancelDropButton, sendDropButton;
	private OnInfoWindowElemTouchListener cancelButtonListener, sendButtonListener, sendPlaceButtonListener;
	private GoogleApiClient mGoogleApiClient;
	protected Location mLocation;
	private Marker dropMarker;
	private ProgressDialog dialog;
	private BroadcastReceiver newLocationReceiver;
	/**
	 * Captured once by resetMap from the fragment container's layout height.
	 */
	private int firstHeight;
	private int searchRadius;
	private String toJid;
	private ChatWindow chatWindow;
	private ChatWindow sourceChatWindow;
	private String markerInfoTitle;
	/**
	 * Kept in insertion order: index 0 is drawn green by placeSharedLocationsOnMap, and
	 * AddNewLocation joins the last two entries with a line.
	 */
	private ArrayList<Marker> autoShareMarkers;
	private MapWrapperLayout mapWrapperLayout;

	// map components ---- //
	private GoogleMap googleMap;
	private ImageButton mapTypeButton;
	// map objects
	private LocationRequest mLocationRequest;
	/**
	 * Derived in handleNewLocation from fix accuracy and screen size, and stored in every saved
	 * location.
	 */
	private int zoomLevel;
	/**
	 * Set in onPauseSub from the camera zoom; while it is 0 or less, handleNewLocation recentres
	 * the camera on each fix.
	 */
	private int lastZoom;
	private String locArea;
	private String locCity;
	private String TAG = LocationMapActivity.class.getSimpleName();
	private final int REQUEST_CHECK_SETTINGS = 124;

	/**
	 * 1 for the current-location tab, 3 for auto share, 4 just before a dropped pin is sent; the
	 * value is copied into each saved location, and the value 2 routes every marker to the
	 * drop-pin info window.
	 */
	private int locationType = 1;

	public LocationMapActivity() {
		// define default fragment manager
		fragmentManager = getSupportFragmentManager();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	}

	/**
	 * Both info-window layouts must be inflated before initViews, because initViews looks up the
	 * drop-pin buttons inside dropPinInfoWindow.
	 */
	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.activity_location_map);
		infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_info_window, null);
		dropPinInfoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.popup_drop_pin, null);
		String title = getString(R.string.title_activity_location_map);
		markerInfoTitle = ApplicationStateData.getInstance().getLogin().getUserName();
		String userJid = ApplicationStateData.getInstance().getLogin().getUserJid();
		sourceChatWindow = ApplicationStateData.getInstance().getChatWindow(userJid);

		// chatWindow stays null when CHAT_ID is absent or blank; openAutoShare, sendLocation(int)
		// and updateShareDuration all need it set.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(CHAT_ID)) {
			toJid = (String) getIntent().getSerializableExtra(CHAT_ID);
		}
		if (toJid != null && !toJid.trim().isEmpty()) {
			chatWindow = ApplicationStateData.getInstance().getChatWindow(toJid);
		}
		initViews();

		setActionBarTitle(title);

		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		// Balanced accuracy, with a normal interval of 60 * 60 * 1000 = 3,600,000 ms (one hour)
		// and a fastest interval of 1000 * 60 = 60,000 ms (one minute).
		mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(60 * 60 * 1000).setFastestInterval(1000 * 60);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

		// The settings check completes asynchronously; only RESOLUTION_REQUIRED leads to any UI, a
		// dialog offering the system location settings.
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult result) {
				final Status status = result.getStatus();

				switch (status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
					break;
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					// ask the user to enable location in the system settings
					final String message = getString(R.string.open_location_settings);

					final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

					final SettingsOnClickListener listener = new SettingsOnClickListener();

					// The same listener handles both dialog buttons; it reacts only to the
					// positive one.
					AlertDialogAndNotificationUtility.showDialogSettings(LocationMapActivity.this, message, listener, listener);
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					// Location settings are not satisfied. However, we have no way to fix the
					// settings so we won't show the dialog.
					break;
				}
			}
		});

	}

	/**
	 * Opens the system location source settings on the positive button and does nothing for any
	 * other button.
	 */
	private class SettingsOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Order matters here: bottomOptions and fragmentParent must be assigned before the closing
	 * openCurrentLocation call, which reads both.
	 */
	private void initViews() {
		currentLocationBtn = (ImageButton) findViewById(R.id.currentLocationRadioBtn);

		autoShareBtn = (ImageButton) findViewById(R.id.autoShareRadioBtn);

		bottomOptions = new ImageButton[] { currentLocationBtn, autoShareBtn };

		locationFragment = new LocationFragment();
		locationAutoShareFragment = new LocationAutoShareFragment();

		// map buttons
		mapTypeButton = (ImageButton) findViewById(R.id.btnMapType);

		// Toggles between normal and hybrid map types and swaps the button icon to match; taps are
		// ignored until onMapReady has set googleMap.
		mapTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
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

		// map ----- //
		mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.mapParent);
		dropTitle = (TextView) dropPinInfoWindow.findViewById(R.id.tvTitle);
		dropSnippetText = (TextView) dropPinInfoWindow.findViewById(R.id.tvDesc);
		cancelDropButton = (Button) dropPinInfoWindow.findViewById(R.id.btnCancelddd);
		sendDropButton = (Button) dropPinInfoWindow.findViewById(R.id.btnSendddd);
		// The marker passed to onClickConfirmed is the one bound with setMarker in
		// getInfoContents.
		cancelButtonListener = new OnInfoWindowElemTouchListener(cancelDropButton, null, null) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				dropMarker.remove();
			}
		};
		sendButtonListener = new OnInfoWindowElemTouchListener(sendDropButton, null, null) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				// Set before sending so SaveLocation records the point as a dropped pin.
				locationType = 4;
				sendLocation(marker);
			}
		};

		// Shares sendDropButton with sendButtonListener; getInfoContents attaches whichever of the
		// two fits the marker being shown.
		sendPlaceButtonListener = new OnInfoWindowElemTouchListener(sendDropButton, null, null) {
			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				// Rebuilds a place from the marker, so SaveLocation(GooglePlace) stores the title
				// as the place name and the snippet as the address.
				GooglePlace place = new GooglePlace();
				place.setLat(marker.getPosition().latitude);
				place.setLng(marker.getPosition().longitude);
				place.setName(marker.getTitle());
				place.setVicinity(marker.getSnippet());
				sendLocation(place);
			}
		};

		cancelDropButton.setOnTouchListener(cancelButtonListener);
		// Initial binding only; getInfoContents rebinds the send button each time a window is
		// built.
		sendDropButton.setOnTouchListener(sendButtonListener);

		fragmentParent = findViewById(R.id.fragmentParent);
		// Registered in onResumeSub and unregistered in onPauseSub, so broadcast points are drawn
		// only while the screen is in the foreground.
		newLocationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AddNewLocation(intent);
			}

		};
		// Created here so AddNewLocation can append markers even if the auto-share tab has never
		// been opened.
		autoShareMarkers = new ArrayList<Marker>();

		setUpMapIfNeeded();
		openCurrentLocation(currentLocationBtn);
	}

	/**
	 * Compares by identity with the fragment under the tag, so reopening the tab while it is
	 * already shown neither replaces it nor reassigns locationMapListener.
	 */
	private void loadLocationFragment() {

		if (fragmentManager.findFragmentByTag("locationFragment") != locationFragment) {
			locationMapListener = locationFragment;

			// add new fragment dynamically
			fragmentManager.beginTransaction().replace(R.id.fragmentParent, locationFragment, "locationFragment").commit();

		}

	}

	/**
	 * Same identity check as loadLocationFragment; the bundle carries the user's own jid, the
	 * target chat window and the currently shared location, which may be null.
	 */
	private void loadAutoShareFragment(RenvetoLocation location) {

		if (fragmentManager.findFragmentByTag("locationAutoShareFragment") != locationAutoShareFragment) {
			// add new fragment dynamically
			locationMapListener = locationAutoShareFragment;
			fragmentManager.beginTransaction().replace(R.id.fragmentParent, locationAutoShareFragment, "locationAutoShareFragment").commit();
			Bundle data = new Bundle();
			data.putString(FROM_JID, sourceChatWindow.getSourceJid());
			data.putSerializable(CHAT_WINDOW, chatWindow);
			data.putSerializable(SHARED_LOCATION, location);

			locationAutoShareFragment.setArguments(data);

		}

	}

	/**
	 * Clears locationMapListener first, then removes whichever of the two bottom fragments is
	 * found under its tag.
	 */
	private void removeFragments() {
		locationMapListener = null;
		if (fragmentManager.findFragmentByTag("locationFragment") == locationFragment) {

			fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("locationFragment")).commit();

		}
		if (fragmentManager.findFragmentByTag("locationAutoShareFragment") == locationAutoShareFragment) {

			fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("locationAutoShareFragment")).commit();

		}

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Pairs with the connect call in onResumeSub.
	 */
	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	/**
	 * Uses the platform fragment manager because the map is a framework MapFragment; getMapAsync
	 * answers through onMapReady, which sets googleMap, so until then each resume requests the map
	 * again.
	 */
	@SuppressWarnings({ "deprecation" })
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (googleMap == null) {
			// Request the map from the MapFragment.
			view = findViewById(R.id.map);
			view.setDrawingCacheEnabled(true);
			((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		}
	}

	/**
	 * view is the tapped bottom button; initViews passes currentLocationBtn so this tab is open
	 * when the screen appears.
	 */
	@Override
	public void openCurrentLocation(View view) {
		setActionBarTitle(getString(R.string.title_activity_location_map));
		setOptionSelected(view);
		locationType = 1;
		fragmentParent.setVisibility(View.VISIBLE);
		loadLocationFragment();
		ViewGroup.LayoutParams params = fragmentParent.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		fragmentParent.setLayoutParams(params);

	}

	/**
	 * Loads the stored shared location for this chat, and draws the stored track only while
	 * LocationUtility reports the auto share as still valid.
	 */
	@Override
	public void openAutoShare(View view) {
		setActionBarTitle(getString(R.string.title_activity_location_share_map));

		setOptionSelected(view);

		locationType = 3;
		fragmentParent.setVisibility(View.VISIBLE);
		RenvetoLocation sharedLocation = DBAdapter.getInstance().getCurrentSharedLocation(chatWindow.getChatWindowId(), true);
		loadAutoShareFragment(sharedLocation);
		if (LocationUtility.isAutoSharedValid(chatWindow, true, null)) {
			List<RenvetoLocation> list = DBAdapter.getInstance().getAllCurrentSharedLocations(chatWindow.getChatWindowId(), true);
			placeSharedLocationsOnMap(list);
		}
		ViewGroup.LayoutParams params = fragmentParent.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		fragmentParent.setLayoutParams(params);

	}

	/**
	 * Replaces the marker list with one blue marker per stored point, recolours the first green,
	 * and joins every point in list order; a null list leaves the new list empty and draws
	 * nothing.
	 */
	private void placeSharedLocationsOnMap(List<RenvetoLocation> list) {
		autoShareMarkers = new ArrayList<Marker>();
		if (list != null) {
			Marker m;
			for (RenvetoLocation location : list) {
				m = googleMap.addMarker(new MarkerOptions().position(location.getLatLng()).snippet(location.getAddress()).title(location.getPlace())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
				autoShareMarkers.add(m);

			}
			if (autoShareMarkers.size() > 0)
				autoShareMarkers.get(0).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.green_dot));
			drawPolyLines(list);

		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	/**
	 * Without location permission nothing happens; a cached fix is used at once, otherwise updates
	 * are requested and arrive through onLocationChanged.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if (LocationUtility.checkSelfPermission(this)) {
			Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (location == null) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			} else {
				handleNewLocation(location);
			}
		}
	}

	/**
	 * Stores the fix globally and in mLocation, derives zoomLevel from the smaller display side
	 * and the fix accuracy, and forwards the fix to the fragment only while the current-location
	 * tab is selected.
	 */
	private void handleNewLocation(Location location) {
		ApplicationStateData.getInstance().setLastLocation(location);
		mLocation = location;
		zoomLevel = LocationUtility.calculateZoomLevel(this, Math.min(ImageUtility.getDeviceDisplaySize().x, ImageUtility.getDeviceDisplaySize().y), location.getAccuracy());
		if (currentLocationBtn.isSelected()) {
			locationMapListener.setLocation(location);
		}
		double currentLatitude = location.getLatitude();
		double currentLongitude = location.getLongitude();
		final LatLng latLng = new LatLng(currentLatitude, currentLongitude);

		if (googleMap != null) {
			googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoContents(Marker marker) {
					// Regular markers use the contact info window, dropped pins and places the drop pin window
					if (!marker.getTitle().equals(getString(R.string.drop_marker_title)) && locationType != 2) {
						TextView title = (TextView) infoWindow.findViewById(R.id.tvTitle);
						TextView desc = (TextView) infoWindow.findViewById(R.id.tvDesc);
						TextView time = (TextView) infoWindow.findViewById(R.id.tvTime);
						RoundedImageView imgView = (RoundedImageView) infoWindow.findViewById(R.id.thumbContact);

						title.setText(marker.getTitle());
						String snippet = marker.getSnippet();
						if (snippet != null) {
							// A snippet "a_b" shows "a" as description and "b" as time; a snippet
							// without the split character fills only the description.
							String[] array = snippet.split(MARKER_SNIPPET_SPLIT_CHAR);

							if (array.length > 0) {
								desc.setText(array[0]);
								desc.setVisibility(View.VISIBLE);
							}
							if (array.length > 1) {
								time.setText(array[1]);
								time.setVisibility(View.VISIBLE);
							}

						}

						// Fallback avatar depends on the user's own chat window type, and a
						// nickname is passed only for individual chats.
						int defResId = R.drawable.contact_avatar;
						if (sourceChatWindow.isGroupChat())
							defResId = R.drawable.group_chat_list_icon;
						else if (sourceChatWindow.isBroadCastChat())
							defResId = R.drawable.broadcast_chat_list_icon;
						String name = null;
						if (sourceChatWindow.isIndividualChat())
							name = sourceChatWindow.getNickname();
						imgView.setImageDrawable(UIUtility.loadContactPhotoThumbnail(LocationMapActivity.this, sourceChatWindow.getChatWindowId(), defResId, name, sourceChatWindow.getColor()));

						return infoWindow;
					} else {
						// A dropped pin shows the cancel button and hides the snippet; any other
						// marker here hides cancel, shows its snippet and sends it as a place.
						if (marker.getTitle().equals(getString(R.string.drop_marker_title))) {
							cancelDropButton.setVisibility(View.VISIBLE);
							dropSnippetText.setVisibility(View.GONE);
							dropTitle.setText(marker.getTitle());
							cancelButtonListener.setMarker(marker);
							sendDropButton.setOnTouchListener(sendButtonListener);
							sendButtonListener.setMarker(marker);

						} else {
							cancelDropButton.setVisibility(View.GONE);
							dropTitle.setText(marker.getTitle());
							dropSnippetText.setText(marker.getSnippet());
							dropSnippetText.setVisibility(View.VISIBLE);
							sendDropButton.setOnTouchListener(sendPlaceButtonListener);
							sendPlaceButtonListener.setMarker(marker);
						}
						// Registers the marker and the returned view with mapWrapperLayout, which
						// onMapReady initialised with the marker bottom offset.
						mapWrapperLayout.setMarkerWithInfoWindow(marker, dropPinInfoWindow);
						return dropPinInfoWindow;

					}

				}

				// Returning null makes the map wrap getInfoContents in its default window frame.
				@Override
				public View getInfoWindow(Marker marker) {

					return null;

				}
			});
			// Only recentres before the first pause, so a camera the user has moved is left alone
			// after returning.
			if (lastZoom <= 0) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));

			}
		}

	}

	@Override
	public void onLocationChanged(Location location) {

		handleNewLocation(location);

	}

	/**
	 * Both extras go back to the caller; a null location is ignored and the activity stays open.
	 */
	private void sendLocation(RenvetoLocation location) {
		if (location != null) {
			Intent intent = new Intent();
			// LOCATION_DATA carries the raw fix and LOCATION_SNAPSHOT carries the saved
			// RenvetoLocation.
			intent.putExtra(LOCATION_DATA, mLocation);
			intent.putExtra(LOCATION_SNAPSHOT, location);
			setResult(RESULT_OK, intent);
			ApplicationStateManagementUtility.finishActivity(this);

		}

	}

	/**
	 * One-off send of the current fix: start time 0 and duration 0.0 mark it as not an auto share.
	 */
	@Override
	public void sendLocation() {
		if (mLocation != null) {
			RenvetoLocation location = SaveLocation(mLocation, 0, 0.0);
			sendLocation(location);

		}
	}

	/**
	 * With a fix, the pin coordinates overwrite mLocation itself, so the LOCATION_DATA extra then
	 * carries the pin position with the original accuracy; without a fix, the row is built by hand
	 * with no accuracy, start time or duration.
	 */
	public void sendLocation(Marker marker) {
		RenvetoLocation location;
		if (mLocation != null) {

			mLocation.setLongitude(marker.getPosition().longitude);
			mLocation.setLatitude(marker.getPosition().latitude);
			location = SaveLocation(mLocation, 0, 0.0);

		} else {
			location = new RenvetoLocation();

			location.setLongitude(marker.getPosition().longitude);
			location.setLatitude(marker.getPosition().latitude);
			location.setOutgoing(true);
			location.setTime(RenvetoManager.getCurrentTime());
			location.setLocationArea(locArea);
			location.setLocationCity(locCity);
			location.setZoomLevel(zoomLevel);
			location.setLocationType(locationType);

			DBAdapter.getInstance().insert(location);
		}

		sendLocation(location);
	}

	/**
	 * Starts a timed share, or only changes the duration if one is still valid. Start time is in
	 * seconds and duration is minutes * 60, so 15 minutes gives 900.0.
	 */
	@Override
	public void sendLocation(int minutes) {
		if (mLocation != null) {
			if (LocationUtility.isAutoSharedValid(chatWindow, true, null)) {
				updateShareDuration(minutes);
			} else {
				long startTime = System.currentTimeMillis() / 1000;
				double duration = minutes * 60;
				RenvetoLocation location = SaveLocation(mLocation, startTime, duration);

				// Links the chat window to the saved row through its id and resets the sequence
				// before the window is stored and registered as sharing.
				chatWindow.setParentId((long) location.getId());
				chatWindow.setSequence(0);
				chatWindow.setStartTime(startTime);
				chatWindow.setDuration(duration);
				chatWindow.setShouldSendLocation(false);
				ApplicationStateData.getInstance().setChatWindow(chatWindow);
				ApplicationStateData.getInstance().addSharedLocation(chatWindow);
				sendLocation(location);
			}

		}
	}

	/**
	 * Changes only the duration (minutes * 60) and leaves the start time as is; the result has
	 * action ACTION_UPDATE_LOCATION and no location extras.
	 */
	private void updateShareDuration(int minutes) {

		chatWindow.setDuration(minutes * 60);
		chatWindow.setShouldSendLocation(true);
		ApplicationStateData.getInstance().setChatWindow(chatWindow);

		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATE_LOCATION);
		setResult(RESULT_OK, intent);

		ApplicationStateManagementUtility.finishActivity(this);
	}

	@Override
	public void sendLocation(GooglePlace place) {
		if (place != null) {
			RenvetoLocation location = SaveLocation(place);
			sendLocation(location);

		}

	}

	/**
	 * The parameter shadows the mLocation field; locationType and zoomLevel are read from the
	 * activity, and the inserted object itself is returned.
	 */
	public RenvetoLocation SaveLocation(Location mLocation, long startTime, double duration) {
		RenvetoLocation location = new RenvetoLocation();
		location.setLongitude(mLocation.getLongitude());
		location.setLatitude(mLocation.getLatitude());
		location.setOutgoing(true);
		location.setTime(RenvetoManager.getCurrentTime());
		location.setLocationArea(locArea);
		location.setLocationCity(locCity);
		location.setAccuracy(mLocation.getAccuracy());
		location.setZoomLevel(zoomLevel);
		location.setLocationType(locationType);
		location.setStartTime(startTime);
		location.setDuration(duration);

		DBAdapter.getInstance().insert(location);
		return location;
	}

	/**
	 * Places carry accuracy 0.0, the vicinity as address and the name as place; start time and
	 * duration are not set.
	 */
	public RenvetoLocation SaveLocation(GooglePlace place) {
		RenvetoLocation location = new RenvetoLocation();
		location.setLongitude(place.getLng());
		location.setLatitude(place.getLat());
		location.setOutgoing(true);
		location.setTime(RenvetoManager.getCurrentTime());
		location.setAddress(place.getVicinity());
		location.setLocationArea(locArea);
		location.setLocationCity(locCity);
		location.setAccuracy(0.0);
		location.setPlace(place.getName());
		location.setZoomLevel(zoomLevel);
		location.setLocationType(locationType);

		DBAdapter.getInstance().insert(location);
		return location;
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	@Override
	public void setActionBarTitle(String title) {
		((TextView) findViewById(R.id.titleTextBar)).setText(title);
		((Button) findViewById(R.id.rightButtonTextBar)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears every bottom option before selecting the given view; that selection state gates
	 * handleNewLocation forwarding and long-press dropping.
	 */
	public void setOptionSelected(View view) {

		for (ImageButton button : bottomOptions)
			button.setSelected(false);
		view.setSelected(true);

	}

	/**
	 * The receiver is not exported, so it gets only broadcasts sent from within this app; the
	 * client connects on every resume.
	 */
	@Override
	public void onResumeSub() {
		super.onResumeSub();
		ContextCompat.registerReceiver(this, newLocationReceiver, new IntentFilter("ACTION_UPDATE_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		setUpMapIfNeeded();
		mGoogleApiClient.connect();
	}

	/**
	 * Zoom is truncated to int, for example 14.7 becomes 14; any value above 0 stops later fixes
	 * from recentring the camera.
	 */
	@Override
	public void onPauseSub() {
		super.onPauseSub();
		if (googleMap != null)
			lastZoom = (int) googleMap.getCameraPosition().zoom;
		if (newLocationReceiver != null)
			unregisterReceiver(newLocationReceiver);

	}

	@Override
	public void removePath() {

	}

	/**
	 * Records the container's height only the first time, while firstHeight is still 0 or less.
	 */
	@Override
	public void resetMap() {
		if (firstHeight <= 0)
			firstHeight = fragmentParent.getLayoutParams().height;

	}

	/**
	 * Without permission this shows the permission prompt and returns early, so no map listeners
	 * are installed and the camera is not moved.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mapWrapperLayout.init(map, getResources().getDimensionPixelSize(R.dimen.marker_bottom_offset));
		if (map != null) {
			googleMap = map;

			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			if (LocationUtility.checkSelfPermission(this)) {
				googleMap.setMyLocationEnabled(true);
			} else {
				RenvetoManager.showLocationPermissions(this, 115, settingsOnClickListener);
				return;
			}
			googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

				@Override
				public void onMapLongClick(LatLng point) {
					// Long press drops a pin only outside the auto-share tab; any previous pin is
					// removed first, so at most one exists, and its title is what getInfoContents
					// compares against.
					if (!autoShareBtn.isSelected()) {
						// Drop marker.
						if (dropMarker != null)
							dropMarker.remove();
						dropMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(point.latitude, point.longitude)).title(getString(R.string.drop_marker_title)));
						dropMarker.showInfoWindow();
					}
				}
			});
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
				}
			});

			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker clickedMarker) {
					// Returning false keeps the map's default behaviour of centring on the marker
					// and opening its info window.
					return false;
				}
			});

			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					LogUtility.debug(TAG, "Map Loaded !!! so WHAT !!!!");

				}
			});
			googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

				@Override
				public boolean onMyLocationButtonClick() {
					// Shows a toast when the network provider is off, then returns false so the
					// map still performs its own my-location move.
					disabledGPS();
					return false;
				}
			});

			// Places the camera at zoom 14 from the cached fix before any new fix arrives, and
			// keeps that fix as mLocation.
			Location location = ApplicationStateData.getInstance().getLastLocation();
			if (location != null) {
				LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
				mLocation = location;

			}
		}
	}

	/**
	 * Checks only the network provider and reports true when it is disabled.
	 */
	private boolean disabledGPS() {
		boolean disabled = false;
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			AlertDialogAndNotificationUtility.showToastMessageShortCentre(LocationMapActivity.this, getString(R.string.location_gps_disabled));
			disabled = true;
		}

		return disabled;

	}

	/**
	 * Draws a 10-pixel line in the primary colour with straight segments, through the points in
	 * list order.
	 */
	private void drawPolyLines(List<RenvetoLocation> list) {
		PolylineOptions options = new PolylineOptions();
		options.width(10);
		options.color(ContextCompat.getColor(this, R.color.primary_color));
		options.geodesic(false);

		for (RenvetoLocation location : list) {
			options.add(location.getLatLng());
		}

		googleMap.addPolyline(options);

	}

	/**
	 * Adds a broadcast point titled with the user's name and a snippet of accuracy text, the split
	 * character and a formatted time, then joins it to the previous marker once at least two
	 * exist.
	 */
	private void AddNewLocation(Intent intent) {
		Bundle data = intent.getExtras();
		if (data != null) {

			RenvetoLocation location = (RenvetoLocation) data.getSerializable(SHARED_LOCATION);
			if (location != null) {
				StringBuilder builder = new StringBuilder();
				builder.append(String.format(getString(R.string.accuracy), String.valueOf(location.getAccuracy())));
				builder.append(MARKER_SNIPPET_SPLIT_CHAR);
				builder.append(DateTimeUtility.formatCustomDateMap(new Date(RenvetoManager.getAdjustedTime(location.getTime())), this));
				Marker marker;
				marker = googleMap.addMarker(new MarkerOptions().position(location.getLatLng()).snippet(builder.toString()).title(markerInfoTitle)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)).anchor(0.5f, 0.5f));
				autoShareMarkers.add(marker);

				if (autoShareMarkers.size() > 1) {
					PolylineOptions options = new PolylineOptions();
					options.width(10);
					options.color(ContextCompat.getColor(this, R.color.renveto_primary_color));
					options.geodesic(false);
					options.add(autoShareMarkers.get(autoShareMarkers.size() - 2).getPosition());
					options.add(location.getLatLng());
					googleMap.addPolyline(options);
				}

			}

		}

	}

}
