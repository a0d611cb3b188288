// Stand-in for Google Maps' marker (the Play services app is not here): kept by its GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

public final class Marker {
    private final List<?> owner;
    private final Consumer<Marker> onShowInfoWindow;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(MarkerOptions o, List<?> owner, Consumer<Marker> onShowInfoWindow) {
        this.owner = owner;
        this.onShowInfoWindow = onShowInfoWindow;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The map asks its InfoWindowAdapter for the window, and hides any other marker's window. */
    public void showInfoWindow() {
        infoWindowShown = true;
        onShowInfoWindow.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }
}
