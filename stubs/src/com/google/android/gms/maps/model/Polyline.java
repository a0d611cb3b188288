// Stand-in for Google Maps' polyline (the Play services app is not here): kept by its GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions o) {
        points = new ArrayList<>(o.points);
    }
}
