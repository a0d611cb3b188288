/*
 * Opens the map screens under Robolectric and checks where the camera, markers, circles and info
 * windows end up. It also checks what each screen hands back: result intents, database rows,
 * stored search settings, and the geo intent a map app would receive. Before each test, setUp
 * boots the app, grants both location permissions and signs up through MediaTest. fix feeds a GPS
 * position to the shadow LocationManager. map waits for getMapAsync to deliver a GoogleMap, and
 * mapText reads the map fragment's view as text that lists markers and circles. tapInInfoWindow
 * and shownWindow reach into MapWrapperLayout's private fields to tap buttons inside an open info
 * window.
 */
package com.synozo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.synozo.android.R;
import com.synozo.android.Start;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.PostHomeLocation;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.views.custom.CustomMapDialogFragment;
import com.synozo.android.views.custom.MapWrapperLayout;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** The map screens over the maps stand-in: markers, circles and the camera follow the place chosen or shown. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * One point serves as both the device fix and the shared place, so tests compare the camera
     * target against it directly.
     */
    private static final LatLng HERE = new LatLng(48.2082, 16.3738);

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with the app booted, location allowed and a
        // signed-up user.
        Start.boot();
        // Location is granted here; searchMapAsksForTheLocationAndUsesItOnceAllowed takes it back
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MediaTest.signUp();
    }

    /** The device's position, as its GPS reports it. */
    static void fix(LatLng at, float accuracy) {
        // Both providers are switched on, so code asking about either one finds it enabled; the
        // fix itself is reported as GPS.
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at.latitude);
        l.setLongitude(at.longitude);
        l.setAccuracy(accuracy);
        // The fix is stamped with the current time, as a live reading would be.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    static GoogleMap map(android.app.FragmentManager fragments, int id) {
        // getMapAsync answers through a callback, so the map is caught in a reference and awaited;
        // map() never returns null.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) fragments.findFragmentById(id)).getMapAsync(map::set);
        MediaTest.await("the map", () -> map.get() != null);
        return map.get();
    }

    static String mapText(android.app.FragmentManager fragments, int id) {
        // In these tests the map fragment's view is a TextView whose text lists markers and
        // circles, such as "Marker Dropped pin lat/lng: (48.21,16.36)" or "1 circles".
        return ((TextView) fragments.findFragmentById(id).getView()).getText().toString();
    }

    /** The marker whose info window MapWrapperLayout passes touches to, and that window. */
    static Object[] shownWindow(MapWrapperLayout wrapper) throws ReflectiveOperationException {
        // Both fields are private in MapWrapperLayout, so reflection reads the marker and the
        // window it currently forwards touches to.
        Field marker = MapWrapperLayout.class.getDeclaredField("marker"), window = MapWrapperLayout.class.getDeclaredField("infoWindow");
        marker.setAccessible(true);
        window.setAccessible(true);
        return new Object[]{marker.get(wrapper), window.get(wrapper)};
    }

    /** A tap on a view of the info window that the map shows above its marker, where MapWrapperLayout hands it on. */
    static void tapInInfoWindow(MapWrapperLayout wrapper, GoogleMap map, int id) throws ReflectiveOperationException {
        Object[] shown = shownWindow(wrapper);
        ViewGroup window = (ViewGroup) shown[1];
        View target = window.findViewById(id);
        // Starts at the target's centre, then adds each ancestor's left and top up to the window.
        // For example, a 40-wide button at left 10 inside a row at left 20 gives x = 20 + 10 + 20
        // = 50.
        float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
        for (View v = target; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // The marker's position is projected to the screen pixel the info window hangs from.
        Point anchor = map.getProjection().toScreenLocation(((Marker) shown[0]).getPosition());
        // The window is centred over that point and sits above it by its own height plus
        // marker_bottom_offset. For example, anchor (300, 400), a 200×100 window and an offset of
        // 40 place the window's top-left corner at (200, 260).
        x += anchor.x - window.getWidth() / 2f;
        y += anchor.y - window.getHeight() - wrapper.getResources().getDimensionPixelSize(R.dimen.marker_bottom_offset);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap, which the wrapper must
        // forward into the window.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void sharesADroppedPinInAChat() throws Exception {
        fix(HERE, 20);
        // The nanoTime remainder makes the peer name very likely differ between runs; it is not
        // guaranteed to be unique.
        String peer = "friend" + System.nanoTime() % 100000 + "@" + RenvetoManager.getXmppDomain();
        // The chat window is registered first, so the screen finds a chat for CHAT_ID.
        ApplicationStateData.getInstance().getAddChatWindow(peer);
        // the chat's location button (ChatBaseActivity.shareLocation, request 41000)
        Activity share = Robolectric.buildActivity(LocationMapActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LocationMapActivity.class).putExtra("CHAT_ID", peer).setAction("ACTION_ADD_LOCATION")).setup().get();
        GoogleMap map = map(share.getFragmentManager(), R.id.map);
        // The camera moves onto the fix only after a location arrives, so the test polls for it.
        MediaTest.await("the camera on the fix", () -> HERE.equals(map.getCameraPosition().target));
        int displayed = Math.min(ImageUtility.getDeviceDisplaySize().x, ImageUtility.getDeviceDisplaySize().y);
        // The expected zoom comes from the shorter display side and the 20 m accuracy passed to
        // fix.
        assertEquals(LocationUtility.calculateZoomLevel(share, displayed, 20), map.getCameraPosition().zoom, 0);
        assertTrue(((TextView) share.findViewById(R.id.acuracyTV)).getText().toString().contains("20.0"));
        // the user pans to a place nearby and long-presses it
        LatLng place = new LatLng(48.2100, 16.3600);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 16));
        // A long press drops the pin; the next assertion shows it lands on the camera target,
        // written with two decimals.
        share.getFragmentManager().findFragmentById(R.id.map).getView().performLongClick();
        assertTrue(mapText(share.getFragmentManager(), R.id.map).contains("Marker Dropped pin lat/lng: (48.21,16.36)"));
        tapInInfoWindow(share.findViewById(R.id.mapParent), map, R.id.btnSendddd);
        // A successful send finishes the screen, so the wait ends only once the result is set.
        MediaTest.await("the pin sent", share::isFinishing);
        // what ChatBaseActivity.shareLocation receives, to send through MessageSendingIService
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        RenvetoLocation sent = (RenvetoLocation) shadowOf(share).getResultIntent().getSerializableExtra(LocationMapActivity.LOCATION_SNAPSHOT);
        assertEquals(place, sent.getLatLng());
        assertEquals(4, sent.getLocationType()); // a dropped pin
        assertEquals(20.0, sent.getAccuracy(), 0);
        // The snapshot's id must also find a database row at the same place.
        assertEquals(place, DBAdapter.getInstance().getLocation((Long) sent.getId()).getLatLng());
    }

    @Test
    public void viewsAPlaceSharedInAChatAndOpensItInAMapApp() throws Exception {
        String peer = "friend" + System.nanoTime() % 100000 + "@" + RenvetoManager.getXmppDomain();
        ApplicationStateData.getInstance().getAddChatWindow(peer).setNickname("Bob");
        RenvetoLocation place = new RenvetoLocation(); // a place Bob sent (type 2)
        place.setLatitude(HERE.latitude);
        place.setLongitude(HERE.longitude);
        place.setPlace("Cathedral");
        place.setAddress("Stephansplatz 3, Vienna");
        place.setLocationType(2);
        place.setZoomLevel(16);
        place.setTime(RenvetoManager.getCurrentTime());
        // The place is inserted first so it has its stored form; the viewer gets it through the
        // "returnedMedia" entry.
        DBAdapter.getInstance().insert(place);
        HashMap<String, Object> data = new HashMap<>();
        data.put("returnedMedia", place);
        data.put("FORWARD_TO_JID", peer);
        // ChatActivity, on a tap on the location bubble
        Activity viewer = Robolectric.buildActivity(LocationMapViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LocationMapViewerActivity.class).putExtra("id", (Serializable) data).setAction("FORWARD_MESSAGE_ACTION")).setup().get();
        GoogleMap map = map(viewer.getFragmentManager(), R.id.map);
        MediaTest.await("the place", () -> HERE.equals(map.getCameraPosition().target));
        // The zoom shown is the zoom level saved with the place, not one derived from accuracy.
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertEquals("Cathedral", ((TextView) viewer.findViewById(R.id.titleTextBar)).getText().toString());
        MapWrapperLayout wrapper = viewer.findViewById(R.id.mapParent);
        Object[] shown = shownWindow(wrapper);
        assertEquals(HERE, ((Marker) shown[0]).getPosition());
        // The viewer opens the info window by itself, so the address is visible without a tap.
        assertTrue(((Marker) shown[0]).isInfoWindowShown());
        assertEquals("Stephansplatz 3, Vienna", ((TextView) ((View) shown[1]).findViewById(R.id.tvDesc)).getText().toString());
        tapInInfoWindow(wrapper, map, R.id.btnMapView);
        MediaTest.await("the map app", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Latitude and longitude appear with six decimals, both in the URI's path and in its q
        // query.
        assertEquals("geo:48.208200,16.373800?q=48.208200,16.373800", open.getDataString());
    }

    @Test
    public void setsTheHomeLocationForPostsWhereTheDeviceIs() throws Exception {
        // The static locationManager field is read by reflection so its cached value can be
        // cleared.
        Field cached = LocationUtility.class.getDeclaredField("locationManager");
        cached.setAccessible(true);
        cached.set(null, null); // a fresh process: no manager of an earlier test's application
        LatLng home = new LatLng(48.1900, 16.3500);
        // The first fix exists before the activity does; the second one, after setup, reaches
        // whatever listener the screen registered meanwhile.
        fix(home, 30);
        // NewLocalPostActivity's home location link (request REQUEST_CODE_HOME_LOCATION)
        Activity set = Robolectric.buildActivity(HomeLocationMapViewerActivity.class).setup().get();
        GoogleMap map = map(set.getFragmentManager(), R.id.map);
        fix(home, 30);
        MediaTest.await("the marker at home", () -> mapText(set.getFragmentManager(), R.id.map).contains("lat/lng: (48.19,16.35)"));
        assertEquals(home, map.getCameraPosition().target);
        // The camera must sit on the fix at the screen's own ZOOM_LEVEL constant.
        assertEquals(HomeLocationMapViewerActivity.ZOOM_LEVEL, map.getCameraPosition().zoom, 0);
        // The right button both sets RESULT_OK and stores the home location that is read back
        // below.
        set.findViewById(R.id.rightButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        PostHomeLocation saved = DBAdapter.getInstance().getLastHomeLocation();
        assertEquals(home.latitude, saved.getLatitude(), 1e-9);
        assertEquals(home.longitude, saved.getLongitude(), 1e-9);
    }

    @Test
    public void showsAPostsApproximatePlaceAsACircle() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("LAT_LANG", HERE);
        // ACTUAL_LOCATION false tells the viewer to show an approximate area, with CIRCLE_RADIUS
        // in metres.
        data.put("ACTUAL_LOCATION", false);
        data.put("CIRCLE_RADIUS", 2000.0);
        // PostViewActivity, on a tap on the post's map
        Activity viewer = Robolectric.buildActivity(PostLocationMapViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostLocationMapViewerActivity.class).putExtra("id", (Serializable) data)).setup().get();
        GoogleMap map = map(viewer.getFragmentManager(), R.id.map);
        // The wait ends when the map text counts exactly one circle.
        MediaTest.await("the circle", () -> mapText(viewer.getFragmentManager(), R.id.map).contains("1 circles"));
        assertEquals(HERE, map.getCameraPosition().target);
        assertEquals(10, map.getCameraPosition().zoom, 0); // zoomed out for a circle over 500 m
        // An approximate place gets a circle only, with no marker.
        assertFalse(mapText(viewer.getFragmentManager(), R.id.map).contains("Marker"));
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; any lookup
     * failure fails the test as an AssertionError.
     */
    static Object field(Object of, String name) {
        try {
            Field f = of.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The posts search's map dialog, opened as its location button does. */
    static CustomMapDialogFragment searchMap(PostMasterActivity posts) {
        posts.openLocation();
        // The wait covers both the dialog being added under TAG and its view being created, since
        // later steps look up views inside it.
        MediaTest.await("the map dialog", () -> posts.getSupportFragmentManager().findFragmentByTag(posts.TAG) instanceof CustomMapDialogFragment
                && posts.getSupportFragmentManager().findFragmentByTag(posts.TAG).getView() != null);
        return (CustomMapDialogFragment) posts.getSupportFragmentManager().findFragmentByTag(posts.TAG);
    }

    /** The posts search's map: the radius circle follows the chosen distance (0.1 mile steps in the US) and the chosen place. */
    @Test
    public void drawsTheSearchRadiusAroundTheChosenPlace() throws Exception {
        for (String key : new String[]{"KEY_POST_MAP_RADIUS", "KEY_POST_DROPPED_LOCATION"}) { // none chosen yet
            KeyValuePair none = new KeyValuePair();
            none.setKey(key);
            // Deleting by key alone clears each stored search setting, so the defaults apply.
            DBAdapter.getInstance().delete(none);
        }
        fix(HERE, 20);
        PostMasterActivity posts = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        CustomMapDialogFragment dialog = searchMap(posts);
        // The map belongs to the activity's own fragment manager, not the support manager that
        // holds the dialog.
        GoogleMap map = map(posts.getFragmentManager(), R.id.mapPost);
        MediaTest.await("the circle around us", () -> HERE.equals(map.getCameraPosition().target) && field(dialog, "circle") != null);
        assertEquals(80470, ((Circle) field(dialog, "circle")).getRadius(), 0.5); // none chosen yet: 50 miles
        ((SeekBar) dialog.getView().findViewById(R.id.seekBarPostLocation)).setProgress(0);
        assertEquals(170, ((Circle) field(dialog, "circle")).getRadius(), 0.5); // 0.1 mile, rounded up to 0.17 km
        double width = dialog.getView().findViewById(R.id.mapWrapper).getWidth();
        // Under Robolectric the wrapper may not be laid out, so a width of 0 falls back to the
        // display width when the expected zoom is worked out.
        assertEquals(LocationUtility.getZoomForMetersWide(1170, width > 0 ? width : ImageUtility.getDeviceDisplaySize().x, HERE.latitude),
                map.getCameraPosition().zoom, 1e-4);
        LatLng place = new LatLng(48.2200, 16.4000);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 14));
        posts.getFragmentManager().findFragmentById(R.id.mapPost).getView().performLongClick();
        assertTrue(mapText(posts.getFragmentManager(), R.id.mapPost).contains("Marker Search here lat/lng: (48.22,16.4)"));
        // Dropping the pin also centres the camera on it.
        assertEquals(place, map.getCameraPosition().target);
        dialog.getView().findViewById(R.id.btnSend).performClick();
        // Send stores the radius in km and the dropped place, both read back through
        // RenvetoManager.
        assertEquals(0.17, RenvetoManager.getPostMapRadius(), 0);
        assertEquals(place, RenvetoManager.getDroppedLocation());
        // Waits until the map fragment is removed, so reopening builds a new map rather than
        // finding the old one.
        MediaTest.await("the map closed", () -> posts.getFragmentManager().findFragmentById(R.id.mapPost) == null);
        // opened again: the chosen place is kept
        searchMap(posts);
        GoogleMap map2 = map(posts.getFragmentManager(), R.id.mapPost);
        // On reopening, the camera goes to the stored pin instead of the device fix.
        MediaTest.await("the pin", () -> place.equals(map2.getCameraPosition().target));
        assertTrue(mapText(posts.getFragmentManager(), R.id.mapPost).contains("Marker Search here lat/lng: (48.22,16.4)"));
    }

    /** The search map opened before the app may use the location: it asks for it, and once allowed it draws the circle around us. */
    @Test
    public void searchMapAsksForTheLocationAndUsesItOnceAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both permissions are denied before the dialog opens, so it has to ask for them.
        shadowOf(app).denyPermissions(location);
        fix(HERE, 20);
        PostMasterActivity posts = Robolectric.buildActivity(MyPostsActivity.class).setup().get();
        CustomMapDialogFragment dialog = searchMap(posts);
        ShadowActivity.PermissionsRequest asked = shadowOf(posts).getLastRequestedPermission();
        assertTrue(asked != null && Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(location)));
        shadowOf(app).grantPermissions(location);
        // Robolectric only records the request, so the test grants the permissions and then calls
        // the result callback itself with the recorded request code.
        posts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        GoogleMap map = map(posts.getFragmentManager(), R.id.mapPost);
        // Once allowed, the same circle and camera must appear as in the case where permission was
        // already granted.
        MediaTest.await("the circle around us", () -> HERE.equals(map.getCameraPosition().target) && field(dialog, "circle") != null);
    }
}
