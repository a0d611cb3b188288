// Stand-in for Google Maps' map (no Play services app here): keeps markers, circles, lines, camera, listeners, settings; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable onChange;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    InfoWindowAdapter infoWindowAdapter;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;
    /**
     * This listener, the marker-click listener and the my-location-button listener are only
     * stored; nothing in this stub or its fragment calls them, while Google Maps calls them on
     * taps.
     */
    OnInfoWindowClickListener infoWindowClickListener;
    OnCameraChangeListener cameraChangeListener;
    OnMyLocationButtonClickListener myLocationButtonClickListener;
    OnMarkerClickListener markerClickListener;
    View view;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        onChange.run();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only records the flag: no location dot or button appears and no permission is checked, while
     * Google Maps throws a SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::showInfoWindow);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    private void showInfoWindow(Marker marker) {
        for (Marker m : markers) if (m != marker) m.hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) window = infoWindowAdapter.getInfoContents(marker);
        if (window != null) { // measured and laid out as the map renders it
            window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        onChange.run();
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        onChange.run();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        onChange.run();
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(),
                view == null ? 1 : view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        onChange.run();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /**
     * Jumps at once, with the same listener call as moveCamera, where Google Maps animates the
     * move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** Nothing is drawn, so the map counts as loaded on the next turn of the main thread. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }
}
