// Stand-in for Google Maps' map-ready callback (the Play services app is not here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
