/*
 * A sticky, unbound service that listens for location fixes from the network and GPS providers and
 * forwards each fix to LocationUtility.sendSharedLocation. onCreate gets the LocationManager and
 * registers one listener per provider; a provider that is missing or not permitted is skipped with
 * a log. Each fix also calls WivaMessageService.updateBackgroundTimer. The service stops itself
 * once the shared location list in ApplicationStateData is empty, and onDestroy removes both
 * listeners.
 */
package com.synozo.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.xmppservice.WivaMessageService;

public class MyLocationService extends Service {

    private static final String TAG = MyLocationService.class.getCanonicalName();
    /**
     * Minimum time between updates in milliseconds, so 50000 is 50 seconds; it is public, so other
     * code can read it.
     */
    public static final int LOCATION_INTERVAL = 50000;
    /**
     * Minimum movement in metres before a new update is delivered.
     */
    private static final float LOCATION_DISTANCE = 1f;

    private LocationManager mLocationManager = null;
    /**
     * Index 0 listens to GPS and index 1 to the network provider; onCreate relies on this order
     * when registering.
     */
    RenvetoLocationListener mLocationListeners[] = new RenvetoLocationListener[]{
            new RenvetoLocationListener(LocationManager.GPS_PROVIDER),
            new RenvetoLocationListener(LocationManager.NETWORK_PROVIDER)
    };

    public MyLocationService() {
    }

    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtility.info(TAG, "onStartCommand");
        // START_STICKY has the system restart the service after its process is killed, and
        // onCreate then registers the listeners again.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        LogUtility.info(TAG, "onCreate");
        // Must run before the requests below, which use mLocationManager directly.
        initializeLocationManager();
        try {
            // Network is requested before GPS, each in its own try, so a failure with one provider
            // does not stop the other.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            LogUtility.info(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            LogUtility.debug(TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            LogUtility.info(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            LogUtility.debug(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        LogUtility.info(TAG, "onDestroy");
        super.onDestroy();
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    // removeUpdates is called only when permission is held, and each listener has
                    // its own try so one failure does not skip the other.
                    if (LocationUtility.checkSelfPermission(getApplicationContext())) {
                        mLocationManager.removeUpdates(mLocationListeners[i]);
                    }
                } catch (Exception ex) {
                    LogUtility.info(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }
    }

    private void initializeLocationManager() {
        LogUtility.info(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public class RenvetoLocationListener implements LocationListener {
        /**
         * Starts as an empty Location for its provider and is overwritten by every fix.
         */
        Location mLastLocation;

        public RenvetoLocationListener(String provider) {
            LogUtility.error(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            LogUtility.error(TAG, "onLocationChanged: " + location);
            // Copies the fix into mLastLocation, which is the object that is then sent.
            mLastLocation.set(location);
            LocationUtility.sendSharedLocation(getApplicationContext(), mLastLocation);
            WivaMessageService.updateBackgroundTimer();
            // Checked after sending, so even with an empty list the current fix is still sent
            // before stopSelf ends the service and onDestroy removes the listeners.
            if (ApplicationStateData.getInstance().getSharedLocationList().size() <= 0) {
                LogUtility.error(TAG, "shared location queue is empty. stop self");
                stopSelf();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogUtility.error(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogUtility.error(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtility.error(TAG, "onStatusChanged: " + provider);
        }
    }

}
