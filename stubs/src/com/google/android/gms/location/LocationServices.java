// Stand-in for Google Play services' location services (no Play services app here): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api(false);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> requested = new HashMap<>();

        /**
         * Picks the newest last-known fix among the enabled platform providers, where Play
         * services returns the fused provider's last fix.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }

        /** High accuracy asks GPS, else the network provider, else any enabled one. */
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            LocationManager lm = manager(client);
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    && lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                    : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                    : lm.getProviders(true).isEmpty() ? null : lm.getProviders(true).get(0);
            if (provider == null) return new PendingResult<>(() -> new Status(Status.INTERNAL_ERROR));
            android.location.LocationListener own = listener::onLocationChanged;
            removeLocationUpdates(client, listener);
            requested.put(listener, own);
            lm.requestLocationUpdates(provider, request.interval, 0, own, Looper.getMainLooper());
            return new PendingResult<>(() -> new Status(Status.SUCCESS));
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener own = requested.remove(listener);
            if (own != null) manager(client).removeUpdates(own);
            return new PendingResult<>(() -> new Status(Status.SUCCESS));
        }
    }

    public static final class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            return new PendingResult<>(() -> {
                LocationManager lm = manager(client);
                boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean ok = lm.isLocationEnabled() && (gps || network);
                for (LocationRequest r : request.requests)
                    ok &= gps || r.priority != LocationRequest.PRIORITY_HIGH_ACCURACY;
                int code = ok ? LocationSettingsStatusCodes.SUCCESS : lm.getAllProviders().isEmpty()
                        ? LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE
                        : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
                // The states are empty here, while Play services fills them with which location
                // providers are present and usable.
                return new LocationSettingsResult(new Status(code), new LocationSettingsStates());
            });
        }
    }
}
