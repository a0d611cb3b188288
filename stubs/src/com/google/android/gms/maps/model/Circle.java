// Stand-in for Google Maps' circle (the Play services app is not here): kept by its GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<?> owner;
    private LatLng center;
    private double radius;

    public Circle(CircleOptions o, List<?> owner) {
        this.owner = owner;
        center = o.center;
        radius = o.radius;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
