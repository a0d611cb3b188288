// Stand-in for Google Maps' projection (no Play services app here): Web Mercator screen points of the camera at the view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final double world;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        world = 256 * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(width / 2.0 + x(p) - x(camera.target)),
                (int) Math.round(height / 2.0 + y(p) - y(camera.target)));
    }

    private double x(LatLng p) {
        return (p.longitude + 180) / 360 * world;
    }

    private double y(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }
}
