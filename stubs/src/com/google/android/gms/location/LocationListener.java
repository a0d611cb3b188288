// Stand-in for Google Play services' fused location listener (the Play services app is not here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
